/*
 * Adapter for RadioListDialog rows, each a label from a string array resource plus a radio button.
 * getView checks the row whose 1-based number equals the dialog's selected value. Rows scrolled
 * back into view therefore show the choice that onItemClick recorded.
 */
package net.torlelix.note.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.torlelix.note.R;

class RadioListAdapter extends BaseAdapter {
	
	final RadioListDialog dialog;	
	
	private final String tag = "ListAdapter";
	private List<CharSequence> items;
	private LayoutInflater inflater;
	
	
	public RadioListAdapter(RadioListDialog dialog, Context context, int entryID) {
		this.dialog = dialog;
		Log.i(tag, "ListAdapter() is created");
				
		// Overwrites the dialog's context field with the one passed in.
		this.dialog.context = context;
		// Arrays.asList gives a fixed-size list backed by the resource array.
		this.items = Arrays.asList(this.dialog.context
					.getResources().getTextArray(entryID));
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}

	@Override
	public int getCount() {
		Log.i(tag, "getCount");
		return items.size(); 
	}

	@Override
	public long getItemId(int position) {
		Log.i(tag, "getItemId position : " + position);
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position).toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioItemHolder holder = null;		
		
		// Inflate each new row once and cache its views in a holder; recycled rows reuse that
		// holder.
		if (convertView == null) {
			 convertView = inflater.inflate(R.layout.dialog_radio_list_item, parent, false);
			 holder = new RadioItemHolder(this.dialog);
			 holder.label = (TextView) convertView .findViewById(R.id.list_item_text);
			 holder.radioButton = (RadioButton) convertView.findViewById(R.id.list_item_radio_btn);
			 convertView.setTag(holder);
		} else {
			holder = (RadioItemHolder) convertView.getTag();
		}
		holder.label.setText(items.get(position));
		// Only the chosen row is checked, a recycled row too; the default value 1.0 is the first.
		holder.radioButton.setChecked(position + 1 == dialog.getSelectedValue());

		return convertView;
	}
	
}
