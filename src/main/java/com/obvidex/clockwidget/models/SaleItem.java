package com.obvidex.clockwidget.models;

/**
 * Tag of a catalog cell: the shown image, the item name, its category code and the full
 * background to download.
 */
public class SaleItem {
	public String path;
	public String name;
	public String code;
	public String path_purchase;

	public SaleItem(String path, String name, String code, String path_purchase) {
		this.path = path;
		this.name = name;
		this.code = code;
		this.path_purchase = path_purchase;
	}
}
