package net.torlelix.note;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one setting row's views and the row index it was built for.
 */
class SettingViewHolder {

	TextView titleView;
	TextView selectedView;
	TextView detailView;
	ImageView arrowView;
	int position;
    final SettingFragment owner;

    SettingViewHolder(SettingFragment settingFragment) {
        owner = settingFragment;
    }

}
