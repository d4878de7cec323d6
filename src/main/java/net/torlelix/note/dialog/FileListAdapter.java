/*
 * Adapter that feeds FileListDialog's list with plain text labels, one per row. FileListDialog
 * passes it a new label list through setItems each time it lists a folder. getView shows those
 * labels in reused row views, with each row's text view cached in a FileItemHolder tag.
 */
package net.torlelix.note.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.note.R;

class FileListAdapter extends BaseAdapter {
	
	final FileListDialog dialog;
	
	private final String tag = "ListAdapter";
	private ArrayList<String> items;
	private LayoutInflater inflater;
	

	public FileListAdapter(FileListDialog dialog, Context context) {
		super();
		this.dialog = dialog;
		Log.i(tag, "ListAdapter(Context context, CharSequence[] items) is created");
		
		// Also overwrites the dialog's package-private context field with the one passed in.
		// FileListDialog passes its own context, so the value stays the same there.
		this.dialog.context = context;
		items = new ArrayList<String>();
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The previous list is emptied in place before it is replaced, so a caller must pass a new
	 * list each time, not one it handed in earlier. notifyDataSetChanged makes the list view ask
	 * for the count and the rows again.
	 */
	public void setItems(ArrayList<String> items) {
		if(this.items != null) {
			this.items.clear();
			this.items = null;
		}
		
		this.items = items;
		notifyDataSetChanged();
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
		Log.i(tag, "getItem position : " + position);
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileItemHolder holder = null;
		
		// On first use of a row, inflate it and cache its text view in a holder on the view's tag.
		// A recycled row skips the lookup and reuses its holder.
		if (convertView == null) {
			holder = new FileItemHolder(this.dialog);
			convertView = inflater
					.inflate(R.layout.dialog_list_item, parent, false);
			holder.label = (TextView) convertView
					.findViewById(R.id.list_item_text);
			convertView.setTag(holder);
		} else {
			holder = (FileItemHolder) convertView.getTag();
		}

		holder.label.setText(items.get(position));

		return convertView;
	}



}
