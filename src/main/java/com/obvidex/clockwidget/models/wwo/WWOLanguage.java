package com.obvidex.clockwidget.models.wwo;

/**
 * One translated WWO condition text, assets/wwo_lang.json: lang_iso is the country the text is
 * for (matched with Locale.getCountry()), overhead_code the weather code.
 */
public class WWOLanguage
{
	private String lang_iso;
	private String overhead_code;
	private String day_text;
	private String night_text;

	public String getLang_iso() { return lang_iso; }
	public String getOverhead_code() { return overhead_code; }
	public String getDay_text() { return day_text; }
	public String getNight_text() { return night_text; }
}
