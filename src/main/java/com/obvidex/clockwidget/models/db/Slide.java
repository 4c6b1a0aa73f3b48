package com.obvidex.clockwidget.models.db;

/**
 * One slideshow background (greenDAO entity, table SLIDE). It is also written to and read from the
 * share JSON by Gson, so image64 (the picture as base64, only used when sharing) is a plain field
 * that SlideDao does not store.
 */
public class Slide {

	private Long id;
	private String image;
	private String image64;
	private String user;
	private String filename;
	private int index;
	private boolean large;
	private int width;
	private int height;

	public Slide() {
	}

	public Slide(Long id, String image, String user, String filename, int index, boolean large, int width, int height) {
		this.id = id;
		this.image = image;
		this.user = user;
		this.filename = filename;
		this.index = index;
		this.large = large;
		this.width = width;
		this.height = height;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage64() {
		return image64;
	}

	public void setImage64(String image64) {
		this.image64 = image64;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean getLarge() {
		return large;
	}

	public void setLarge(boolean large) {
		this.large = large;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
