/*
 * Renders the three server choices as two-line rows: the title above and the matching app server
 * address in light grey below. The title of the row matching the stored debug mode is coloured
 * red.
 */
package net.torlelix.note;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class ServerListAdapter extends ArrayAdapter<String> {
	private ArrayList serverList;
	private LayoutInflater inflater;
	private Context context;

	ServerListAdapter(Context context, int resourceId, List<String> serverTitleList, 
			ArrayList serverURLList, LayoutInflater mInflater, Context app) {
		super(context, resourceId, serverTitleList);
		serverList = serverURLList;
		inflater = mInflater;
		this.context = app;
	}

	@Override
	public int getCount() {
		// The count comes from serverList, not the titles given to super, so both lists must be
		// the same length.
		return serverList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        TextView subTv = (TextView) v.findViewById(android.R.id.text2);   
        tv.setText(getItem(position));
        subTv.setTextColor(Color.LTGRAY);
        
        // Row positions 0, 1 and 2 match modes 0, 1 and 2 in ServerConfig.applyServerConfig; any
        // higher position shows the development address.
        if (position == 0) {
        	subTv.setText("http://app.service.example");        	
        } else if (position == 1) {
        	subTv.setText("http://stg-app.service.example");        
        } else {
        	subTv.setText("http://dev-app.service.example");        	
        }
        
        // The stored mode is read from preferences for every row drawn.
        if(position == ServerConfig.getDebugMode(context))
        {
        	tv.setTextColor(Color.RED);
        }
        
		return v;
	}
}
