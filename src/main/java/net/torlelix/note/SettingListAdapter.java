/*
 * Adapts the settings string array to list rows, reusing recycled row views through a
 * SettingViewHolder stored as the view tag. Each bind asks SettingFragment for the row's detail
 * text, and for row 0 also its mode text. It then colours the row by isEnabled, which is false
 * only for row 2 while the fragment's hasBackup is false.
 */
package net.torlelix.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class SettingListAdapter extends BaseAdapter {

    private ArrayList<String> items = new ArrayList<String>();
    private LayoutInflater inflater;
    final SettingFragment fragment;

    public SettingListAdapter(SettingFragment settingFragment, String[] strings) {
        super();
        fragment = settingFragment;
        // Strings are copied in array order, so position n shows element n.
        int size = strings.length;
        for (int i = 0; i < size; i++) {
            items.add(strings[i]);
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

        SettingViewHolder holder;

        // Inflation happens only for a new row, and the inflater is fetched from the fragment's
        // activity each time.
        if (convertView == null) {
            holder = new SettingViewHolder(fragment);

            inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_setting_list_item, parent, false);

            if (convertView != null) {
                holder.titleView = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                holder.selectedView = (TextView) convertView.findViewById(R.id.setting_list_item_selected);
                holder.detailView = (TextView) convertView.findViewById(R.id.setting_list_item_last_details);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.setting_list_item_arrow);
                // Recorded when the row view is first inflated and again on every bind below,
                // since recycled views may be reused for another row.
                holder.position = position;
                convertView.setTag(holder);
            }
        } else {
            // A recycled row keeps its holder and views, so only text, visibility and colours are
            // reset below.
            holder = (SettingViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.position = position;
            holder.titleView.setText(items.get(position));
            // This must run before isEnabled below: for the restore row it re-scans the Backup
            // folder and sets hasBackup, which isEnabled then reads.
            fragment.updateDetailText(holder);

            // Only the mode row shows the selected-value text; other rows hide it so a recycled
            // mode row does not carry it over.
            if (holder.position == 0) {
                holder.selectedView.setVisibility(View.VISIBLE);

                if (holder.position == 0)
                    fragment.updateModeText(holder);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }

            // Disabled rows are greyed with the divider colour and lose their arrow, and the
            // ListView also ignores taps on them.
            if (isEnabled(holder.position)) {
                holder.titleView.setTextColor(fragment.getResources().getColor(R.color.description_color));
                holder.detailView.setTextColor(fragment.getResources().getColor(R.color.details_text_color));
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setTextColor(fragment.getResources().getColor(R.color.divider_color));
                holder.detailView.setTextColor(fragment.getResources().getColor(R.color.divider_color));
                holder.arrowView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 2 && fragment.hasBackup == false)
            return false;

        return true;
    }

}
