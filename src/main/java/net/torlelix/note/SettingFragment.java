/*
 * Shows the settings list with three rows (drawing mode, note backup and note restore) and routes
 * taps to a mode dialog or to MainActivity's backup/restore layout. SettingListAdapter builds each
 * row and calls back into updateDetailText and updateModeText. The restore row's text comes from
 * scanning the public Backup folder, and that scan also sets hasBackup. The adapter reads
 * hasBackup to enable or grey out the restore row, so refreshAdapter, called on resume and after a
 * mode change, both re-scans the folder and updates the row.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.torlelix.note.dialog.SelectModeDialog;

public class SettingFragment extends Fragment implements
		AdapterView.OnItemClickListener, ActionBarListener {

	private String TAG = "SettingFragment";

	private ListView listView;
	private ListAdapter adapter;
	private ActionBarLayout actionBar;

	private MainActivity mainActivity;

	/**
	 * Row positions in the string array; the adapter uses the same numbering, showing the mode on
	 * row 0 and tying row 2 to hasBackup.
	 */
	private final int ITEM_MODE = 0;
	private final int ITEM_BACKUP = 1;
	private final int ITEM_RESTORE = 2;

	public SettingFragment() {
		Log.i(TAG, "SettingFragment()");
	}

	public static String getTagName() {
		return SettingFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");

		mainActivity = (MainActivity)getActivity();

		View view = null;

		if (inflater != null) {
			view = inflater.inflate(R.layout.fragment_setting, container,
					false);
			if (view != null) {
				listView = (ListView) view.findViewById(R.id.listView_setting);
				actionBar = (ActionBarLayout) view.findViewById(R.id.actionbar);
				actionBar.setListener(this);
				// Action bar type 1 here matches onLeftButtonClick, where type 1 opens the side
				// menu.
				actionBar.initActionBar(1, getResources().getString(R.string.side_menu_setting), 0);
			}

			listView.setOnItemClickListener(this);
			adapter = new SettingListAdapter(this, getResources()
					.getStringArray(R.array.array_side_menu_setting));
			listView.setAdapter(adapter);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");

		if (adapter != null) {
			adapter = null;
		}

		if (listView != null) {
			listView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// Rebinding every row re-reads the drawing mode and re-scans the Backup folder, so changes
		// made while the fragment was paused show up.
		refreshAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemClick - selected position : " + position);

		View selectedView = parent.getChildAt(position);
		SettingViewHolder holder = (SettingViewHolder) selectedView.getTag();

		// The ListView does not report taps on rows the adapter marks disabled, so ITEM_RESTORE
		// arrives here only when hasBackup was true at the last bind.
		switch (position) {
		case ITEM_MODE:
			SelectModeDialog backgroundDialog = new SelectModeDialog(getActivity());
			backgroundDialog.setButtonListener(new SettingDialogListener(this, backgroundDialog));
			backgroundDialog.showModeDialog();
			break;
		case ITEM_BACKUP:
			if(mainActivity != null)
				mainActivity.showBackUpRestoreLayout(true, 0);
			break;
		case ITEM_RESTORE:
			if(mainActivity != null)
				mainActivity.showBackUpRestoreLayout(true, 1);
			break;
		default:
			break;
		}
	}

	public void refreshAdapter() {
		if (adapter != null)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}

	void updateModeText(SettingViewHolder holder) {
		if (NoteUtils.isPenDrawingMode(getActivity())) {
			holder.selectedView.setText(getResources().getString(
					R.string.setting_mode_pen));
		} else {
			holder.selectedView.setText(getResources().getString(
					R.string.setting_mode_finger));
		}
	}

	/**
	 * Set on every bind of the restore row and read by SettingListAdapter.isEnabled; it stays
	 * false until the first scan.
	 */
	boolean hasBackup = false;

	/**
	 * Takes the first regular file, in listFiles order, whose name contains Backup_. The text
	 * between the last underscore and the last dot of its path is read as epoch milliseconds, so
	 * Backup_12345.zip gives 12345, and it is shown in yyyy.MM.dd a hh:mm form. The loop stops at
	 * that file even when parsing fails, which leaves the no-backup text and hasBackup false.
	 */
	private void updateBackupInfo(SettingViewHolder holder) {

		String lastBackUpTime = null;
		File backupFolder = new File(NoteUtils.getPublicPensoulDir()
				+ "/Backup");
		if (backupFolder.exists()) {
			for (File file : backupFolder.listFiles()) {
				if (file.isFile()) {
					if (file.getName().contains("Backup_")) {
						try {
							String fileName = file.getAbsolutePath();
							String timeStampString = fileName.substring(
									fileName.lastIndexOf("_") + 1,
									fileName.lastIndexOf("."));
							Log.e("", "last backup time: " + timeStampString);
							Date lastDate = new Date(
									Long.parseLong(timeStampString));
							SimpleDateFormat dayTime = new SimpleDateFormat(
									"yyyy.MM.dd a hh:mm");
							lastBackUpTime = String.format(getResources()
									.getString(
											R.string.setting_last_restore_time),
									dayTime.format(lastDate));
						} catch (Exception e) {
							Log.e(TAG, "last note back up time is wrong.");
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
		if (lastBackUpTime != null) {
			holder.detailView.setText(lastBackUpTime);
			hasBackup = true;
		} else {
			holder.detailView.setText(getResources().getString(
					R.string.setting_none_back_up_note));
			hasBackup = false;
		}
	}

	/**
	 * The mode and backup rows get fixed text; only the restore row does file work.
	 */
	final void updateDetailText(SettingViewHolder holder) {
		final Resources res = getResources();
		final int holderPosition = holder.position; 
		if (holderPosition == ITEM_MODE) {
			holder.detailView
					.setText(res.getString(R.string.setting_detail_select_mode));
		} else if (holderPosition == ITEM_BACKUP) {
			holder.detailView.setText(res
					.getString(R.string.setting_detail_note_back_up));
		} else if (holderPosition == ITEM_RESTORE) {
			updateBackupInfo(holder);
		}
	}

	@Override
	public void onLeftButtonClick(int type) {
		if (type == 1) {
			Log.d(TAG, "ActionBar menu button - onClick()");
            if(mainActivity != null) mainActivity.showSideMenu();
		}
	}

	@Override
	public void onRightButtonClick(int type) {
	}
}
