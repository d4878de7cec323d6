/*
 * Wraps the S Pen SDK to show a note as page images. The SDK is set up and the display measured
 * first, because the note document is then opened with the measured width. Pages are rendered by
 * background tasks onto one shared surface view, and closing releases the view and the document.
 * The surface view's monitor is the shared lock: page tasks render under it, and closing takes it,
 * so a close waits for an in-progress capture.
 */
package net.torlelix.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.io.IOException;

public class SNoteManager {
	private final String TAG = "SNoteManager";

	private final String MARKET_URL = "market://details?id=";

	private Context context;

	private int viewWidth;

	private int viewHeight;

	private int pageCount;
	
	private String notePath;

	SpenSurfaceView surfaceView;
	
	SpenNoteDoc noteDoc;

	public SNoteManager(Context context) {
		this.context = context;
	}

	/**
	 * The context must be an Activity for the cast. Unsupported-SDK errors are reported to the
	 * user, any other failure is only logged, and both return false.
	 */
	public boolean initializeSPen() {
		Log.d(TAG, "InitializeSPen");

		Rect rect = new Rect();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getRectSize(rect);
		viewWidth = rect.width();
		viewHeight = rect.height();

		boolean isSPenFeatureEnabled = false;

		Spen spenPackage = new Spen();
		try {
			spenPackage.initialize(context);
			isSPenFeatureEnabled = true;
		} catch (SsdkUnsupportedException e) {
			handleSpenError(e);
			isSPenFeatureEnabled = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSPenFeatureEnabled = false;
		}
		
		return isSPenFeatureEnabled;
	}

	/**
	 * Reports an unsupported S Pen SDK: shows a toast when the device is not
	 * supported, or opens the store page of the library when it is missing or
	 * outdated.
	 */
	private void handleSpenError(SsdkUnsupportedException e) {
		String uriString = null;
		e.printStackTrace();
		switch (e.getType()) {
		case 0: // vendor not supported
		case 1: // device not supported
			uriString = "VENDOR_NOT_SUPPORTED";
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.error_not_support_snote),
					Toast.LENGTH_SHORT).show();
			break;
		case 2: // library missing or outdated
		case 3:
		case 4:
			uriString = "LIBRARY_UPDATE_IS_RECOMMENDED";
			String packageName = "com.samsung.android.sdk.spen30";
			Uri uri = Uri.parse(MARKET_URL + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			break;
		}
		Log.e(TAG, "CheckError - " + uriString);
	}

	public boolean openNote(String notePath) {
		Log.d(TAG, "OpenSNote, path : " + notePath);
		this.notePath = notePath;

		surfaceView = new SpenSurfaceView(context);
		
		try {
			// viewWidth is 0 until initializeSPen has run.
			noteDoc = new SpenNoteDoc(context, notePath, null, viewWidth, 0);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		pageCount = noteDoc.getPageCount();
		
		return true;
	}

	/**
	 * With no note open there is no lock to wait on, so it returns at once.
	 */
	public void awaitSurface() {
		if (surfaceView == null) {
			return;
		}
		
		synchronized (surfaceView) {
			/*
			 * Waits until no other thread holds the surface view lock.
			 */
		}
	}

	public void closeNote() {
		Log.d(TAG, "CloseSNote");

		notePath = null;
		pageCount = 0;
		
		// Closing under the lock waits for a running page capture to finish; the later noteDoc
		// block covers the case where no surface view exists.
		if (surfaceView != null) {
			synchronized (surfaceView) {
				surfaceView.closeControl();
				surfaceView.close();
				surfaceView = null;
				
				if (noteDoc != null) {
					try {
						noteDoc.close();
						noteDoc = null;	
					} catch (Exception e) {
						e.printStackTrace();
					}
					noteDoc = null;
				}
			}
		}
		
		if (noteDoc != null) {
			try {
				noteDoc.close();
				noteDoc = null;	
			} catch (Exception e) {
				e.printStackTrace();
			}
			noteDoc = null;
		}
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Returns the started task so the caller can cancel it; cancelling with interruption lets a
	 * task that has not yet switched pages return null.
	 */
	public AsyncTask loadPage(int pageIndex, PageLoadListener listener) {
		LoadSNotePageTask task = new LoadSNotePageTask(this, pageIndex, listener);
		task.execute();
		
		return task;
	}
}
