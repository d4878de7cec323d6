/*
 * Declares four callbacks, each carrying the changed value, for brush menu events.
 */
package net.torlelix.note.menu;

public interface BrushMenuListener {
  public void onBrushValueChanged(int target, int value);
  public void onFloatingToolBoxToggled(boolean enabled);
  public void onDrawingModeChanged(boolean penMode);
  public void onBrushTypeChanged(int type);
}
