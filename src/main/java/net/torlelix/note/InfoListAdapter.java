/*
 * Backs the info ListView with its own copy of a string array. It uses each position as the item
 * id and reuses row views through an InfoViewHolder stored in each row's tag.
 */
package net.torlelix.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class InfoListAdapter extends BaseAdapter {
	final InfoFragment fragment;
	private LayoutInflater inflater;
	private ArrayList<String> items = new ArrayList<String>();

	public InfoListAdapter(InfoFragment infoFragment, String[] stringArr) {
		fragment = infoFragment;
		// Entries are copied into this adapter's list, so later writes to the array do not change
		// the rows.
		int size = stringArr.length;
		for (int i = 0; i < size; i++) {
			items.add(stringArr[i]);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoViewHolder holder;
		
		// A row is inflated only when no recycled view is passed in. Its holder is stored as a
		// tag, so recycled rows skip findViewById.
		if(null == convertView) {
			holder = new InfoViewHolder(fragment);
			// Inflating needs the fragment to be attached, because the inflater comes from its
			// activity.
			inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_info_list_item, parent, false);
			
			if(null != convertView) {
				holder.titleView = (TextView) convertView.findViewById(R.id.info_list_item_title);
				convertView.setTag(holder);
			}
		} else {
			holder = (InfoViewHolder) convertView.getTag();
		}
		
		if(null != holder) {
			holder.titleView.setText(items.get(position));
		}

		return convertView;
	}
}
