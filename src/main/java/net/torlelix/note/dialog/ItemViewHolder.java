/*
 * Holds a list row's name text, description text and radio button, together with the
 * SelectModeDialog given at construction.
 */
package net.torlelix.note.dialog;

import android.widget.RadioButton;
import android.widget.TextView;

public class ItemViewHolder	// 데이터를 모두 불러오기 위한 뷰 홀더
{
	public final SelectModeDialog adapter;

	public TextView nameText;
	public TextView descText;
	public RadioButton radioButton;

	public ItemViewHolder(SelectModeDialog adapter)
	{
		super();
		this.adapter = adapter;
	}
}
