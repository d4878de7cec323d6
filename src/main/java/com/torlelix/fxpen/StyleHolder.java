/*
 * Mutable holder for a text style: font name, size, colour and bold, italic and underline flags,
 * set and read without any checks. Until set, fields keep Java defaults: null name, zero size and
 * colour, all flags false.
 */
package com.torlelix.fxpen;

class StyleHolder {
	private String name;
	private int size;
	private int color;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	
	void setName(final String name) {
		this.name = name;
	}
	void setSize(final int size) {
		this.size = size;
	}
	
	void setColor(final int color) {
		this.color = color;
	}
	void setBold(final boolean isBold) {
		this.bold = isBold;
	}
	
	void setItalic(final boolean isItalic) {
		this.italic = isItalic;
	}
	
	void setUnderline(final boolean isUnderline) {
		this.underline = isUnderline;
	}
	
	String getName() {
		return name;
	}
	
	int getSize() {
		return size;
	}
	
	int getColor() {
		return color;
	}
	
	boolean isBold() {
		return bold;
	}
	
	boolean isItalic() {
		return italic;
	}
	
	boolean isUnderline() {
		return underline;
	}
}
