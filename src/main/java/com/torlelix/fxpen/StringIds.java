package com.torlelix.fxpen;

public final class StringIds {
	public static final int app_name = 2131034184;
	public static final int error_not_support_snote = 2131034185;
	public static final int warning_limit_image = 2131034186;
	public static final int warning_limit_text = 2131034187;
}
