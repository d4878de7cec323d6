/*
 * Hosts the update screen that starts an ExternalNoteCopyTask. On resume it compares free internal
 * space with the uncompressed size of the .pen archives in the public Data folder. If space is
 * short, it shows the shortfall and an OK button that closes the activity; otherwise the start
 * button launches the task. The task field is shared with the start and retry listeners, which
 * both refuse to launch a second task while one is unfinished, and onDestroy cancels an unfinished
 * task.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.ui.FXProgressCircle;

public class UpdateAppFragment extends Fragment {

	TextView infoText;
	Button startButton;
	Button confirmButton;

	LinearLayout progressLayout;
	FXProgressCircle progressCircle;
	TextView progressText;

	/**
	 * Shared with UpdateStartClickListener and RetryDialogListener; it is null until the first
	 * start and is replaced on each new run.
	 */
	ExternalNoteCopyTask copyTask;

	private final String TAG = "UpdateAppFragment";
	private final int ITEM_PEN = 0;
	private final int ITEM_OK = 1;

	/**
	 * When this is still false in onDestroy, NoteUtils.setFirstRun is called with 1 and true.
	 */
	boolean copyDone = false;

	public UpdateAppFragment() {
		Log.e(TAG, "[c] UpdateAppFragment()+");
	}

	public static String getTagName() {
		return UpdateAppFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "[c] onCreateView");

		View view = inflater.inflate(R.layout.fragment_update_app, container,
				false);

		infoText = (TextView) view.findViewById(R.id.tv_update_info);
		startButton = (Button) view.findViewById(R.id.btn_update_start);
		confirmButton = (Button) view.findViewById(R.id.btn_update_confirm);

		progressLayout = (LinearLayout) view
				.findViewById(R.id.circle_progress_layout);
		progressCircle = (FXProgressCircle) view
				.findViewById(R.id.circle_progress);
		progressCircle.setTrackColor(NoteUtils.overlayColor);
		progressCircle.setProgressColor(NoteUtils.accentColor);
		progressCircle.setProgressWidth((int) getResources().getDimension(
				R.dimen.note_data_progress_circle_rim_width));
		progressCircle.setBackgroundWidth((int) getResources().getDimension(
				R.dimen.note_data_progress_circle_rim_width));
		progressText = (TextView) view.findViewById(R.id.tv_circle_progress);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "[c] onResume");

		// A new listener is attached on every resume and replaces the previous one.
		startButton.setOnClickListener(new UpdateStartClickListener(this));

		long internalMemorySize = StorageManager.getDataAvailableSpace();
		long externalPensoulDataSize = computeFolderSize(NoteUtils
				.getPublicPensoulDir() + "/Data");

		Log.e(TAG, "[c] onResume - internalMemorySize: " + internalMemorySize
				+ ", externalPensoulDataSize: " + externalPensoulDataSize);
		// For example, 300 MB free against 500 MB unpacked gives a 200 MB shortfall, which is
		// passed through formatFileSize into the error text; the start button is then hidden, so
		// no copy can begin from this screen.
		if (internalMemorySize < externalPensoulDataSize) {
			String memorySize = NoteUtils
					.formatFileSize(externalPensoulDataSize
							- internalMemorySize);
			if (infoText != null) {
				infoText.setText(String.format(getResources().getString(
						R.string.note_back_up_restore_error), memorySize));
			}
			startButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			updateButtonState(ITEM_OK);
			confirmButton.setOnClickListener(new UpdateFinishClickListener(this));
		} else {
			infoText.setText(R.string.update_notice_process);
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "[c] onPause");

		super.onPause();

	}

	@Override
	public void onStop() {
		Log.i(TAG, "[c] onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "[c] onDestroy");
		super.onDestroy();

		// This stops an unfinished copy from outliving the fragment; a finished task is left as it
		// is.
		if (copyTask != null) {
			if (copyTask.getStatus() != AsyncTask.Status.FINISHED) {
				copyTask.cancelTask();
			}
		}
		// The circle is stopped before it is released, and the field is then nulled so later code
		// sees no circle.
		if (progressCircle != null) {
			progressCircle.stop();
			progressCircle.release();
			progressCircle = null;
		}
		if (!copyDone) {
			NoteUtils.setFirstRun(getActivity(), 1, true);
		}
	}

	/**
	 * Offers retry or finish: RetryDialogListener starts a new task or closes the activity, and
	 * the key listener passes keys on to the dialog's default handling.
	 */
	final void showErrorDialog() {
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);
		dialog.setDialogTitle(getResources().getString(
				R.string.dialog_alert_title));
		dialog.setMessage(getResources().getString(
				R.string.note_back_up_restore_unknown_error));
		dialog.setPositiveText(getResources().getString(
				R.string.dialog_retry));
		dialog.setNegativeText(getResources().getString(
				R.string.dialog_finish));
		dialog.setButtonListener(new RetryDialogListener(this, dialog));
		dialog.setOnKeyListener(new UpdateDialogKeyListener(this));
		dialog.setOnShowListener(new UpdateDialogShowListener(this));
		dialog.show();
	}

	/**
	 * Only top-level files whose name contains .pen are opened as zips; subfolders are not
	 * entered. For example, archives holding entries of 100 and 200 bytes and of 50 bytes give
	 * 350. When listFiles returns null the result is 0, and a ZipException keeps whatever was
	 * summed before it.
	 */
	private long computeFolderSize(String path) {

		net.lingala.zip4j.core.ZipFile zipfile = null;
		File dir = new File(path);
		long size = 0;
		File[] file = dir.listFiles();
		if (file == null) {
			Log.e(TAG, "[c] FolderUnZipFileSize - return null!");
		} else {
			for (File temp : file) {
				// file type is file
				if (temp.isFile()) {
					if (temp.getName().contains(".pen")) {
						try {
							zipfile = new net.lingala.zip4j.core.ZipFile(temp);
							// get zipped file list
							List fileHeaderList = zipfile.getFileHeaders();

							// Adds getUncompressedSize() of each entry into the running total, so the result covers
							// all .pen files together.
							for (int i = 0; i < fileHeaderList.size(); i++) {
								// fileHeader is located in zipped file list
								net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) fileHeaderList
										.get(i);
								// add uncompressedSize
								size += fileHeader
										.getUncompressedSize();
							}
						} catch (net.lingala.zip4j.exception.ZipException e) {
							e.printStackTrace();
						}
						Log.e(TAG, "[c] FolderUnZipFileSize - " + size);
					}
				}
			}
		}

		return size;
	}

	/**
	 * ITEM_PEN gives the main colour and the new-function text, and ITEM_OK gives the grey OK
	 * look; any other value changes nothing.
	 */
	void updateButtonState(int type) {
		Resources res = getResources();
		if (type == ITEM_PEN) {
			confirmButton.setBackgroundColor(res
					.getColor(R.color.main_color_value));
			confirmButton.setText(R.string.guide_new_function);
		} else if (type == ITEM_OK) {
			confirmButton.setBackgroundColor(res
					.getColor(R.color.color_gray_bg_btn));
			confirmButton.setText(R.string.ok);
		}
	}
}
