/*
 * Callbacks a VerticalSeekBar sends when a touch starts or ends and when its progress changes.
 */
package net.torlelix.note.customseekbar;

public interface VerticalSeekBarChangeListener {
	void onStartTrackingTouch(VerticalSeekBar seekView);
	void onProgressChanged(VerticalSeekBar seekView, int progress, boolean fromUser);
	void onStopTrackingTouch(VerticalSeekBar seekView);
}
