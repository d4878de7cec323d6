package com.samsung.android.penup;

/**
 * String resource IDs. Look texts up through these constants, for example with Context.getString,
 * rather than by raw number.
 */
public final class R$string
{
  public static final int collection_list_add_collection_hint = 2131034116;
  public static final int collection_list_add_collection_title = 2131034115;
  public static final int dialog_cancel = 2131034112;
  public static final int dialog_confirm = 2131034113;
  public static final int dialog_submit = 2131034114;
  public static final int post_artwork_add_tags_in_your_description = 2131034119;
  public static final int post_artwork_collection_ = 2131034120;
  public static final int post_artwork_edit_description = 2131034118;
  public static final int post_artwork_edit_title = 2131034117;
  public static final int post_artwork_wallpaper = 2131034121;
  public static final int post_dialog_main_title = 2131034122;
}
