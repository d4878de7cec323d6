package com.torlelix.fxpen;

public final class LayoutIds {

	/* layout editText */
	public static final int layout_edittext = 2130903085;
}
