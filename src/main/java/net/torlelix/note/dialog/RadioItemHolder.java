/*
 * Caches the label and radio button of one RadioListAdapter row in the row view's tag, so recycled
 * rows skip the view lookups.
 */
package net.torlelix.note.dialog;

import android.widget.RadioButton;
import android.widget.TextView;

public class RadioItemHolder {
	final RadioListDialog dialog;
	
	public RadioItemHolder(RadioListDialog dialog) {
		this.dialog = dialog;
	}
	public TextView label;
	public RadioButton radioButton;

	
}
