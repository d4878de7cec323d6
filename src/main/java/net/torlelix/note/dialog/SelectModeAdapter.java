/*
 * Adapter for SelectModeDialog rows, each made of a mode name from a string array resource, a
 * description and a radio button. When a row view is first inflated, it checks the row of the
 * current drawing mode reported by NoteUtils: position 0 for pen, 1 for finger. It also stores
 * that position in the dialog's selectedMode.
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

import net.torlelix.note.NoteUtils;
import net.torlelix.note.R;

class SelectModeAdapter extends BaseAdapter {
	final SelectModeDialog dialog;	
	
	private final String tag = "ListAdapter";
	private List<CharSequence> items;
	private LayoutInflater inflater;
	
	
	public SelectModeAdapter(SelectModeDialog dialog, Context context, int entryID) {
		this.dialog = dialog;
		Log.i(tag, "ListAdapter(Context context, int resourceID) is created");
				
		// Overwrites the dialog's context field with the one passed in.
		this.dialog.context = context;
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
		ItemViewHolder holder = null;		
		
		if (convertView == null) {
			 convertView = inflater.inflate(R.layout.dialog_left_side_radio_list_item, parent, false);
			 holder = new ItemViewHolder(this.dialog);
			 holder.nameText = (TextView) convertView .findViewById(R.id.list_item_mode_type);
			 holder.descText = (TextView) convertView .findViewById(R.id.list_item_details);
			 holder.radioButton = (RadioButton) convertView.findViewById(R.id.list_item_radio_btn);
			 // The initial check is applied only to freshly inflated rows. Recycled rows keep
			 // their radio state, which the dialog's onItemClick updates.
			 if(NoteUtils.isPenDrawingMode(this.dialog.context)) { // PEN 모드
				 if (position == 0) {
					 holder.radioButton.setChecked(true);	
					 dialog.selectedMode = position;
				 }
			 } else { // finger 모드
				 if (position == 1) {
					 holder.radioButton.setChecked(true);	
					 dialog.selectedMode = position;
				 }
			 } 
			 convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		holder.nameText.setText(items.get(position));
		
		// Descriptions are set for positions 0 and 1 only; any other row keeps whatever
		// description its view showed before.
		if (position == 0) { // DETAILS FOR PEN
			holder.descText.setText(this.dialog.context.getResources().getString(R.string.touch_mode_type_pen_details));
		} else if (position == 1) { // DETAILS FOR FINGER
			holder.descText.setText(this.dialog.context.getResources().getString(R.string.touch_mode_type_finger_details));
		}
		

		return convertView;
	}
}
