package net.torlelix.note.menu;

public interface FloatingToolBoxListener {
  /**
   * target values for onSeekValueChanged and setSeekValue. An unknown seek bar reaches the
   * listener as 0.
   */
  public static final int SEEK_THICKNESS = 1;
  public static final int SEEK_TRANSPARENCY = 2;

  /** 
   * Called when a brush in {@code brushPager} is selected.
   * 
   * @param type  A value representing currently selected brush item.
   */
  public void onBrushSelected(int type);

  /**
   * Called when {@code thicknessBar} or {@code transparencyBar}'s progress changed.
   * 
   * @param target A value what indicates the target seekBar whether to be
   *                {@code SEEK_THICKNESS} or {@code SEEK_TRANSPARENCY}.
   * @param value  The changed progress value.
   */
  public void onSeekValueChanged(int target, int value);
  public void onSeekTrackingStart();
  public void onSeekTrackingStop();
  public void onCloseRequested();
  /**
   * True while a tool view or the drag area is pressed, false on release or cancel.
   */
  public void onToolTouchChanged(boolean value);
}
