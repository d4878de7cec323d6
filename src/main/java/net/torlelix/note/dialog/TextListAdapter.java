/*
 * Adapter for ListDialog that shows the entries of a string array resource as text rows. Instead
 * of using the list's own item clicks, it sets itself as the click listener of each row's label.
 * onClick then turns the clicked text back into an index for the dialog's ItemClickListener.
 */
package net.torlelix.note.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.torlelix.note.R;

class TextListAdapter extends BaseAdapter implements android.view.View.OnClickListener {
	
	final ListDialog dialog;	
	
	private final String tag = "ListAdapter";
	private List<CharSequence> items;
	private LayoutInflater inflater;
	
	
	public TextListAdapter(ListDialog dialog, Context context, int entryID) {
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
		return items.size(); 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position).toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextItemHolder holder = null;		
		
		if (convertView == null) {
			 convertView = inflater.inflate(R.layout.dialog_list_item, parent, false);
			 holder = new TextItemHolder(this.dialog);
			 holder.label = (TextView) convertView .findViewById(R.id.list_item_text);
			 // The click listener is attached once per inflated row. Recycled rows keep it, and
			 // their text is updated below.
			 holder.label.setOnClickListener(this);
			 convertView.setTag(holder);
			
		} else {
			
			holder = (TextItemHolder) convertView.getTag();
		}

		holder.label.setText(items.get(position));

		return convertView;
	}


	@Override
	public void onClick(View view) {
		
		 if(view.getId() == R.id.list_item_text) {
			 
			 if(dialog.listener != null) {
				 TextView tv = (TextView)view;
				 // The index is found by matching the shown text against the items. With duplicate
				 // entries the first one's index is reported, and -1 if no item equals the string.
				 int i = items.indexOf(tv.getText().toString());
				 dialog.listener.onItemClick(view, i);
			 }		 
		 }

	}

}
