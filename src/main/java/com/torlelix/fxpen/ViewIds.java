package com.torlelix.fxpen;

public final class ViewIds {
	/**
	 * LayoutIds declares the same name with a different value; the two aren't interchangeable.
	 */
	public static final int layout_edittext = 2131558613;
	
	/* view editText */
	public static final int edit_attach_text = 2131558614;
}
