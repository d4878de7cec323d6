/*
 * Handles messages for an InfoWebActivity. It acts only on msgLoadedPageInfo, parsing a JSON
 * string with title and action and passing them to the activity's action bar.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class InfoWebHandler extends Handler {
	final InfoWebActivity activity;

	InfoWebHandler(InfoWebActivity ia) {
		activity = ia;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg == null) {
			return;
		}

		switch (msg.what) {
		case NoteWebFragment.msgLoadedPageInfo:
			String stringJSON = (String) msg.obj;
			if (stringJSON != null) {
				String title = null;
				// Starts as the menu type; if parsing throws, the action bar gets nothing at all.
				int action = NoteWebFragment.actionBarMenuType;
				try {
					JSONObject jsonResult = new JSONObject(stringJSON);
					if (jsonResult != null) {
						title = jsonResult.getString("title");

						// "back" and "close" map to their own action-bar types, and any other
						// value falls back to the menu type. A missing title or action key throws
						// before onPageInfo runs.
						String strAction = jsonResult.getString("action");
						if (strAction != null) {
							if (strAction.equals("back")) {
								action = NoteWebFragment.actionBarBackType;
							} else if (strAction.equals("close")) {
								action = NoteWebFragment.actionBarMenuClose;
							} else {
								action = NoteWebFragment.actionBarMenuType;
							}
						}

						activity.actionBar.onPageInfo(action, title, 1);
					}
				} catch (JSONException e) {
					Log.e("InfoWebActivity", "MSG_LOADED_PAGE_INFO - ERROR :: JSONException");
					e.printStackTrace();
				}
			}
			break;
		}
	}
}
