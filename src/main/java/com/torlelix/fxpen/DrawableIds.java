package com.torlelix.fxpen;

public final class DrawableIds {
	public static final int edittext_empty = 2130837743;
	public static final int edittext_background = 2130837742;
	public static final int hover_text = 2130837753;
	public static final int hover_select = 2130837752;
}
