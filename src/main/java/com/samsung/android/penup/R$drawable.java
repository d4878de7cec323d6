package com.samsung.android.penup;

/**
 * Drawable resource IDs. Each value must match the packaged resource of that name.
 */
public final class R$drawable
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
