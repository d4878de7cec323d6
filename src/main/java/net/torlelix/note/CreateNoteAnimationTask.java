/*
 * Creates a note in the background while the guide screen shows a spinning progress circle and its
 * pager is locked. The constructor changes views, so it must run on the UI thread before execute.
 * doInBackground takes one of two paths: it copies and unpacks a bundled sample note when the
 * example-note flag check returns true, or otherwise asks BookController for a blank note.
 * showResult stops the circle, unlocks the pager and, when the task was not cancelled and the
 * fragment still has an activity, replaces the fragment with one chosen by whether pen files
 * exist.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CreateNoteAnimationTask extends AsyncTask<Void, Void, Boolean> {
	private final Context context;
	final GuideFragment fragment;

	public CreateNoteAnimationTask(GuideFragment guideFragment, Context context) {
		fragment = guideFragment;
		this.context = context;
		
		// The circle is set to full progress and shown before it starts; showResult stops and
		// hides it again.
		fragment.progressCircle.setProgress(100);
		fragment.progressCircle.setVisibility(View.VISIBLE);
		fragment.progressCircle.start();
		// Swiping is disabled while the note is created and is re-enabled in showResult.
		fragment.pager.setPagingEnabled(false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;

		// A true result means the sample note is copied from assets; false means a new empty note
		// is built from resource colours and sizes.
		if (NoteUtils.consumeExampleNoteFlag(this.context)) {
			result = this.createExampleNote();
		} else {
			int[] color = fragment.getResources().getIntArray(
					R.array.canvas_color);
			// getDimension returns pixels as a float, and the cast drops the fraction, so 120.7
			// becomes 120.
			int thumbWidth = (int) (fragment.getResources()
					.getDimension(R.dimen.thumbnail_width));
			int thumbHeight = (int) (fragment.getResources().getDimension(
					R.dimen.thumbnail_height));
			String idxInfo = BookController.createNote(thumbWidth, thumbHeight, color,
					NoteUtils.cycleCoverColor(context),
					NoteUtils.getPensoulDir(context),
					NoteUtils.getPenfileDir(context));
			// Success means createNote returned a non-null string; null maps to false.
			result = (idxInfo != null) ? true : false;
		}

		return Boolean.valueOf(result);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	protected void showResult(Boolean result) {
		super.onPostExecute(result);
		Log.e(GuideFragment.TAG, "[c] CreateNoteAnimationTask onPostExecute result: " + result);
		
		fragment.progressCircle.stop();
		fragment.progressCircle.setVisibility(View.GONE);
		fragment.pager.setPagingEnabled(true);
		
		// Navigation is skipped when the task was cancelled, and also when getActivity() returns
		// null because the fragment is detached.
		if (this.isCancelled() == false) {
			MainActivity mainActivity = (MainActivity)fragment.getActivity();
			if (mainActivity != null) {
				// Existing pen files lead to OptimizeAppFragment; with none, the note list
				// fragment is shown.
				boolean hasNote = MainActivity.hasPenFiles(fragment.getActivity());
				if (hasNote == true) {
					Log.e(GuideFragment.TAG, "[c] after Guide Starting, Optimize is error!");
					mainActivity.replaceFragmentAllowingStateLoss(new OptimizeAppFragment(204, true), OptimizeAppFragment.getClassName(), false);
				} else {				
					mainActivity.replaceFragmentAllowingStateLoss(NoteListFragment.newInstance(3, 204, 0), NoteListFragment.getFragmentName(), false);
				}
			}			
		}
	}
	
	/**
	 * Copies the "Sample Note.pen" asset into the data directory and converts it if its data
	 * version is not 4. It unzips the file into a sibling folder, replaces the folder's time_
	 * marker file and deletes the .pen archive. It returns false if conversion, unzipping or any
	 * I/O fails, or if closing a stream fails.
	 */
	private boolean createExampleNote() {

		Log.d(GuideFragment.TAG, "CreateExampleNote");
		AssetManager assetManager = null;
		InputStream in = null;
		FileOutputStream out = null;
		boolean ret = true;
		int dataVer;

		String pensoulDir = NoteUtils.getDataDir(context);
		// For a data directory "/d/notes", the copy target is "/d/notes/Sample Note.pen".
		String fullPenFilePath = pensoulDir + File.separator
				+ "Sample Note.pen";

		// The directory must exist before the FileOutputStream is opened, because that constructor
		// throws when the parent folder is missing.
		if (!StorageManager.directoryExists(pensoulDir)) {
			File f = new File(pensoulDir);
			f.mkdirs();
		}

		// copy sample note file
		try {
			assetManager = fragment.getResources().getAssets();
			in = assetManager.open("Sample Note.pen");
			out = new FileOutputStream(new File(fullPenFilePath));
			byte[] buffer = new byte[1024];
			int read;
			// The asset is copied in 1024-byte chunks. Only `read` bytes are written, because the
			// last chunk is usually shorter; read returns -1 at the end.
			while ((read = in.read(buffer, 0, 1024)) != -1) {
				out.write(buffer, 0, read);
			}

			// data version check
			dataVer = ConvertManager.readDataVersion(fullPenFilePath);
			// Any version other than 4 is converted using the canvas size. If conversion fails,
			// the copied file and the whole data directory are deleted and false is returned.
			if (dataVer != 4) {
				float canvasWidth = fragment.getResources().getDimension(
						R.dimen.canvas_width);
				float canvasHeight = fragment.getResources().getDimension(
						R.dimen.canvas_height);
				ConvertManager convert = new ConvertManager();
				boolean result = convert.updateDataFile(fragment.getActivity(),
						this, fullPenFilePath, canvasWidth, canvasHeight, false);
				if (!result) {
					StorageManager.deleteFile(fullPenFilePath);
					StorageManager.deleteDirectoryRecursive(pensoulDir);
					ret = false;
					return ret;
				}
			}

			// unzip sample note file
			String extractFolderName = fullPenFilePath.substring(0,
					fullPenFilePath.lastIndexOf("."));
			File dir = new File(extractFolderName);

			long errorCode = StorageManager.genUnZipFile(fullPenFilePath,
					extractFolderName);
			// A nonzero code from genUnZipFile counts as failure and gets the same cleanup as a
			// failed conversion.
			if (errorCode != 0) {
				Log.e(GuideFragment.TAG,
						"[c] CreateExampleNote - GenUnZipFile error:"
								+ errorCode);
				StorageManager.deleteFile(fullPenFilePath);
				StorageManager.deleteDirectoryRecursive(pensoulDir);
				ret = false;
				return ret;
			} else {
				File[] files = dir.listFiles();

				// listFiles returns null when the folder is missing or is not a directory. In that
				// case no time file is written, but the archive is still deleted.
				if (files != null) {
					for (File f : files) {
						if (f.isFile()) {
							// Only the first file whose name contains "time_" is removed. A fresh
							// "time_<current millis>.tmp" is then created in its place.
							if (f.getName().contains("time_")) {
								StorageManager.deleteFile(f.getAbsolutePath());
								break;
							}
						}
					}

					String fullTimeFilePath = extractFolderName
							+ File.separator + "time_"
							+ Long.toString(System.currentTimeMillis())
							+ ".tmp";
					File timeFile = new File(fullTimeFilePath);

					timeFile.createNewFile();
					Log.e(GuideFragment.TAG,
							"[c] CreateExampleNote - timeFilePath:"
									+ fullTimeFilePath);
				}
				// Removing the archive leaves only the extracted folder behind.
				StorageManager.deleteFile(fullPenFilePath);
			}
		} catch (IOException e) {
			Log.e(GuideFragment.TAG,
					"ERROR :: CreateExampleNote, IOException");
			e.printStackTrace();
			ret = false;
		} finally {
			// Both streams are closed here on every path, including the early returns. A failure
			// while closing overrides ret and returns false.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.e(GuideFragment.TAG,
						"ERROR :: CreateExampleNote close, IOException");
				e.printStackTrace();
				return false;
			}
		}

		return ret;
	}
	
	public void stopTask() {
		Log.e(GuideFragment.TAG, "[c] stopTask()+");
		
		// cancel(true) may interrupt the background thread; a task that has already finished is
		// left alone.
		if (getStatus() != Status.FINISHED) {
			cancel(true);
		}
	}
}
