package com.obvidex.clockwidget.utils;

import java.util.Date;

public class DateUtil {

	/**
	 * Whole minutes from "from" to "to"; negative when "to" is earlier.
	 */
	public static long minutesDiff(Date from, Date to) {
		return (to.getTime() - from.getTime()) / (60 * 1000);
	}
}
