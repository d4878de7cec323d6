/*
 * Supplies list rows that pair an icon and a label, backed by three parallel lists that share one
 * position index. addItem appends to all three and starts each row as enabled. getView inflates a
 * row or reuses a recycled one and fills it in. getItem and getItemId carry no data, so callers
 * work with positions.
 */
package net.torlelix.note.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.note.R;

public class IconTextAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context mContext;

	/**
	 * Only hold the views of the row most recently bound in getView.
	 */
	private TextView mText;
	private ImageView mIcon;
	
	private ArrayList<String> mTextData;
	private ArrayList<Integer> mIconData;
	/**
	 * Must have an entry for every position in the other two lists, since isEnabled and getView
	 * read it by the same index.
	 */
	private ArrayList<Boolean> mEnabledList;

	public IconTextAdapter(Context c)
	{
		mContext = c;
		mIconData = new ArrayList<Integer>();
		mTextData = new ArrayList<String>();
		mEnabledList = new ArrayList<Boolean>();
	}

	public void addItem(String name, int icon)
	{
		mIconData.add(icon);
		mTextData.add(name);
		mEnabledList.add(true);
	}
	
	@Override
	public int getCount()
	{
		return mTextData.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// The list uses this to decide whether a row can be tapped, so it must return the same
		// value for as long as the data is unchanged.
		return mEnabledList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused as it is. Every field is then rebound below, so no value from
		// its old position stays visible.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.layout_listview_item, null);
		}

		mIcon = (ImageView) view.findViewById(R.id.listview_icon);
		mText = (TextView) view.findViewById(R.id.listview_text);
		
		if (mIconData != null && mTextData != null && mEnabledList != null)
		{
			mText.setText(mTextData.get(position));
			mIcon.setBackgroundResource(mIconData.get(position));
			
			// Both child views get the flag, so a disabled row looks disabled in its icon as well
			// as its text.
			mText.setEnabled(mEnabledList.get(position));
			mIcon.setEnabled(mEnabledList.get(position));
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * The old list is emptied unless it is the caller's list, then the caller's list itself
	 * becomes the enabled list, so later changes to it show up here.
	 */
	public void setEnabledStates(ArrayList<Boolean> states)
	{
		if (mEnabledList != null && mEnabledList != states)
		{
			mEnabledList.clear();
		}
		
		mEnabledList = states;
	}
}
