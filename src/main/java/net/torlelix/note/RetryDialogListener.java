/*
 * Drives the retry and finish buttons of the update error dialog: retry starts a new copy task
 * unless one is still unfinished, and finish closes the hosting activity.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class RetryDialogListener implements ConfirmClickListener {

	final UpdateAppFragment fragment;
	private final ConfirmDialog dialog;

	RetryDialogListener(UpdateAppFragment f, ConfirmDialog dialog) {
		this.fragment = f;
		this.dialog = dialog;
	}

	@Override
	public void onPositive() {
		if (fragment.copyTask != null
				&& (fragment.copyTask.getStatus() != AsyncTask.Status.FINISHED)) {
			Log.d("UpdateAppFragment", "mExternalNoteCopyTask is running");
		} else {
			fragment.infoText.setText(R.string.update_notice_process);
			// A fresh task is created because an AsyncTask instance can be executed only once;
			// while an earlier task is unfinished, the branch above only logs and the dialog stays
			// open.
			fragment.copyTask = new ExternalNoteCopyTask(fragment,
					fragment.getActivity());
			fragment.copyTask.execute();
			dialog.dismiss();
		}
	}

	@Override
	public void onNegative() {
		dialog.dismiss();
		fragment.getActivity().finish();
	}

}
