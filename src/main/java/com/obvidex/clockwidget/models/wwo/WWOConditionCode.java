/*
 * Gson model of the condition list, reached through getCodes().getCondition(); either call returns
 * null when its key is absent.
 */
package com.obvidex.clockwidget.models.wwo;

import java.util.List;

/**
 * World Weather Online's condition list, assets/wwo_cond.json: {"codes":{"condition":[...]}}.
 */
public class WWOConditionCode
{
	private Codes codes;

	public Codes getCodes() { return codes; }

	public static class Codes
	{
		private List<Condition> condition;

		public List<Condition> getCondition() { return condition; }
	}
}
