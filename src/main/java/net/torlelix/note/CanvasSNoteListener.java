/*
 * Handles the file-list dialog opened from the canvas: selecting a file prepares a temp folder for
 * the current page, removes that folder's previous output file and starts SNoteActivity for a
 * result, while confirming closes the dialog and re-enables the canvas UI.
 */
package net.torlelix.note;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.dialog.FileListDialog;
import net.torlelix.note.dialog.FileSelectListener;
import net.torlelix.note.snoteviewer.SNoteActivity;

class CanvasSNoteListener implements FileSelectListener {
	final CanvasActivity activity;
	private final FileListDialog dialog;

	CanvasSNoteListener(CanvasActivity canvasActivity, FileListDialog dialog2) {
		this.activity = canvasActivity;
		this.dialog = dialog2;
	}

	@Override
	public void onFileSelected(File selected) {
		String pageDir = NoteUtils.getPensoulDir(activity.context) 
				+ "/temp" + File.separator + "Page_" + activity.canvasView.getCurrentPageIndex();

		if (!StorageManager.directoryExists(pageDir)) {
			File f = new File(pageDir);
			f.mkdirs();
		}
		String fileUrl = pageDir + File.separator + "snote_page_";

		// Any earlier output file is removed before this path goes to SNoteActivity as its output;
		// for page index 2 the path ends in temp/Page_2/snote_page_.
		if (StorageManager.fileExists(fileUrl)) {
			File f = new File(fileUrl);
			f.delete();
		}

		if (selected != null) {
			Intent i = new Intent(activity, SNoteActivity.class);
			i.setData(Uri.parse(selected.getPath()));
			i.putExtra("KEY_SNOTE_OUTPUT_FILE", fileUrl);
			activity.startActivityForResult(i, 100);
			dialog.dismiss();
		}
	}

	@Override
	public void onConfirm() {
		dialog.dismiss();
		Log.i("CanvasActivity", "UI Unlock - ShowSNoteFileLists(), onCancel()");
		activity.setUiEnabled(true);
	}
}
