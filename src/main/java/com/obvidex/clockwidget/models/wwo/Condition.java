package com.obvidex.clockwidget.models.wwo;

/**
 * One WWO weather code with the mipmap names of its day and night icons. The resource ids are
 * resolved from those names at run time (Utils.getWWOCondition) and are not part of the JSON.
 */
public class Condition
{
	private String code;
	private String day_icon;
	private String night_icon;
	private transient int iconRessourceDay;
	private transient int iconRessourceNight;

	public String getCode() { return code; }
	public String getDay_icon() { return day_icon; }
	public String getNight_icon() { return night_icon; }

	public int getIconRessourceDay() { return iconRessourceDay; }
	public void setIconRessourceDay(int iconRessourceDay) { this.iconRessourceDay = iconRessourceDay; }
	public int getIconRessourceNight() { return iconRessourceNight; }
	public void setIconRessourceNight(int iconRessourceNight) { this.iconRessourceNight = iconRessourceNight; }
}
