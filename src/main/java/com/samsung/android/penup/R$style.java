package com.samsung.android.penup;

/**
 * Style resource IDs for the themes and the progress dialog.
 */
public final class R$style
{
  public static final int AppBaseTheme = 2131099648;
  public static final int AppTheme = 2131099649;
  public static final int ProgressDialog = 2131099650;
}
