package com.samsung.android.penup;

public final class R
{
  public R()
  {
  }

  /**
   * Drawable resource IDs. Each value must match the packaged resource of that name.
   */
  public static final class drawable
  {
    public static final int btn_post_download_default = 2130837575;
    public static final int btn_post_download_off = 2130837576;
    public static final int btn_tag_normal = 2130837578;
    public static final int dropdown_add_icon_nor = 2130837661;
    public static final int edit_text = 2130837741;
    public static final int ic_post_wallpaper = 2130837758;
    public static final int textfield_activate = 2130837826;
    public static final int textfield_default = 2130837827;
  }

  /**
   * String resource IDs. Look texts up through these constants, for example with Context.getString,
   * rather than by raw number.
   */
  public static final class string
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

  /**
   * Style resource IDs for the themes and the progress dialog.
   */
  public static final class style
  {
    public static final int AppBaseTheme = 2131099648;
    public static final int AppTheme = 2131099649;
    public static final int ProgressDialog = 2131099650;
  }
}
