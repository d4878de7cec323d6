/*
 * Shows the info screen: a list built from a string array, a footer with the installed version
 * name and an update button, and an action bar with menu and refresh buttons. Each resume and each
 * refresh tap calls fetchInfo, which starts an InfoCheckTask with the logged-in uuid and the
 * version code. Its InfoResultListener then calls updateUpdateButton, which shows the button only
 * when InfoCheckTask.getInfo() reports an update. onDestroy cancels the stored task if it is still
 * unfinished.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class InfoFragment extends Fragment implements AdapterView.OnItemClickListener, ActionBarListener {
	String tag = "InfoFragment";
	
	private ListView infoList;
	private TextView versionDetailView;
	private Button updateButton;
	ListAdapter adapter;
	private InfoCheckTask infoTask;
	
	private MainActivity mainActivity;
	private ActionBarLayout actionBar;
	
	/**
	 * These constants are the list positions of the array_info entries that onItemClick acts on.
	 */
	private final int itemAgreement = 0;
	private final int itemPrivacy = 1;
	private final int itemLicense = 2;
	private final int itemSupport = 3;
	private final int itemOther = 4;
	
	private final String supportMailto = "mailto:support@company.example";
	
	public InfoFragment() {
		Log.i(this.tag, "InfoFragment()");
	}
	
	public static String getFragmentName() {
		return InfoFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(this.tag, "onCreateView()");
		
		// The host activity must be a MainActivity, or this cast throws.
		mainActivity = (MainActivity) getActivity();
		
		View view = null;
		if(null != inflater) {
			view = inflater.inflate(R.layout.fragment_info, container, false);
			
			if(null != view) {
				this.infoList = (ListView) view.findViewById(R.id.listView_info);
				actionBar = (ActionBarLayout) view.findViewById(R.id.actionbar);
				actionBar.setListener(this);
				actionBar.setItems(1, getResources().getString(R.string.side_menu_info), 1);
			}
			
			// The footer is inflated without a root, so the ListView supplies its layout params
			// when it is added.
			View footerView = inflater.inflate(R.layout.layout_info_footer_item, null);
			if(null != footerView) {
				String version = null;
				// The version stays null when no package info is found, and that null is what gets
				// formatted into the text.
				PackageInfo pi = this.findPackageInfo(getActivity());
				if(null != pi) {
					version = pi.versionName;
				}
				
				this.versionDetailView = (TextView) footerView.findViewById(R.id.info_list_item_version_detail);
				versionDetailView.setText(String.format(getResources().getString(R.string.info_version_detail), version));
				
				this.updateButton = (Button) footerView.findViewById(R.id.info_list_item_update);
				updateButton.setOnClickListener(new UpdateButtonClickListener(this));
				
				// Sets visibility from whatever InfoCheckTask.getInfo() holds at this moment,
				// before the fetch in onResume completes.
				updateUpdateButton();
				// The footer is added before setAdapter, which older ListView versions require.
				infoList.addFooterView(footerView);
			}
			
			this.infoList.setOnItemClickListener(this);
			
			this.adapter = new InfoListAdapter(this, this.getResources().getStringArray(R.array.array_info));
			this.infoList.setAdapter(this.adapter);
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy()");
		
		if (adapter != null){
			adapter = null;
		}
		if (infoList != null){
			infoList  = null;
		}
		
		// A task that is still running is cancelled with interruption; a finished task is left
		// alone.
		if(null != infoTask) {
			if(infoTask.getStatus() != AsyncTask.Status.FINISHED) {
				infoTask.cancel(true);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(this.tag, "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(this.tag, "onResume()");
		// Info is fetched on every resume, so the update check repeats each time the screen
		// returns to the foreground.
		fetchInfo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(this.tag, "onItemClick - selected position : " + position);
		
		String title = null;
		
		// Positions 0 to 2 open InfoWebActivity with a title extra, and 3 opens an email composer.
		// Position 4, and any other position, does nothing.
		switch(position) {
		case itemAgreement:
			title = "Agreement";
			break;
		case itemPrivacy:
			title = "Privacy";
			break;
		case itemLicense:
			title = "License";
			break;
		case itemSupport:
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a mailto URI targets apps that handle email composition.
			emailIntent.setData(Uri.parse(supportMailto));
			startActivity(emailIntent);
			break;
		case itemOther:
			break;
		}
		
		if(null != title) {
			Intent intent = new Intent(getActivity(), InfoWebActivity.class);
			intent.putExtra("Title", title);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns null when the context is null or the package name is not found.
	 */
	private PackageInfo findPackageInfo(Context context) {
		PackageInfo packageInfo = null;
		if(null != context) {
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(this.tag, "NameNotFoundException");
			}
		}
		
		return packageInfo;
	}
	
	/**
	 * Called when the view is created and again on each successful info result. It does nothing
	 * until the footer button exists.
	 */
	final void updateUpdateButton() {
		InfoResult infoResult = InfoCheckTask.getInfo();

		if(null != updateButton) {
			if(null != infoResult && infoResult.hasUpdate == true){
				updateButton.setVisibility(View.VISIBLE);
			} else {
				updateButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLeftButtonClick(int menuType) {
		// Only menu type 1 is handled; it opens the side menu if the activity reference is set.
		switch (menuType){
		case 1: {
			Log.d(tag, "ActionBar menu button - onClick()");
			
			if(null != mainActivity){
				mainActivity.showSideMenu();
			}
		}
		break;
		}
	}

	@Override
	public void onRightButtonClick(int menuType) {
		switch (menuType){
		case 1 : {
			Log.d(tag, "ActionBar refresh button - onClick()");
			
			fetchInfo();
		}
		break;
		}
	}
	
	/**
	 * Each call builds a new InfoCheckTask and stores it in infoTask, replacing any earlier
	 * reference. No task is started if package info is null or the lookup throws.
	 */
	private void fetchInfo() {
		try {
			PackageInfo info = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			int versionCode;

			if (info != null) {
				versionCode = info.versionCode;
				Log.d(tag, "InfoHttpConnection().execute()");

				String uuid = NoteUtils.getLoggedInUuid(getActivity());
				infoTask = new InfoCheckTask(getActivity(), true, new InfoResultListener(this));
				// The task parameters are, in order, the uuid and the version code as a decimal
				// string.
				infoTask.execute(new String[] {uuid, String.valueOf(versionCode) });
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(tag, "NameNotFoundException");
		}
	}
}
