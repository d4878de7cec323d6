package net.torlelix.note.menu;

/**
 * A class to hold settings of brush.
 */
public class BrushData {
  /**
   * Codes are not contiguous. Each one is mapped to a pager position in FloatingToolBox and back
   * in ToolBoxPageListener, so a new type needs entries in both.
   */
  public static final int TYPE_HIGHLIGHTER = 0;
  public static final int TYPE_PEN = 1;
  public static final int TYPE_BRUSH = 2;
  public static final int TYPE_ERASER = 4;
  public static final int TYPE_SPRAY = 6;
  public static final int TYPE_COLORPENCIL = 7;

  /** The type of this brush. */
  public int type;
  public int variant;
  /**
   * The thickness seek bar's progress plus one.
   */
  public int thickness;
  /**
   * The transparency seek bar's progress.
   */
  public int transparency;
  /** The brush colour: the picked colour with this brush's transparency as alpha. */
  public int color;
}
