package net.torlelix.note.stlviewer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.torlelix.note.R;

/**
 * Routes the mesh and save threads' messages to the activity on the main thread: 1 progress
 * (arg1 percent), 2 mesh done (obj the model, arg1 and arg2 its width and height), 3 out of
 * memory, 4 no page image, 20 save done (obj the file name, or null), 21 save I/O error.
 */
class ActivityMessageHandler extends Handler {

	final STLActivity activity;

	ActivityMessageHandler(STLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive after onDestroy find the views gone.
		if(activity.handler != this) {
			return;
		}
		switch(msg.what) {
		case 1:
			activity.convertingPercentText.setText(msg.arg1 + "%");
			activity.generateProgress.setProgress(msg.arg1);
			break;
		case 2:
			activity.model = (StlFile) msg.obj;
			activity.surfaceView.setModel(activity.model);
			activity.surfaceView.setTranslation(msg.arg1, msg.arg2);
			activity.progressLayout.setVisibility(View.GONE);
			activity.saveButton.setEnabled(true);
			break;
		case 3:
			activity.showLowMemoryDialog();
			break;
		case 4:
			Toast.makeText(activity, R.string.cannot_load_image, Toast.LENGTH_SHORT).show();
			activity.finish();
			break;
		case 20:
			activity.saveProgress.stop();
			activity.saveProgressLayout.setVisibility(View.GONE);
			activity.saving = false;
			if(msg.obj != null) {
				Log.i("STLActivity", "saved " + msg.obj);
				Toast.makeText(activity, activity.getString(R.string.saved_in_folder, activity.saveFolder), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
			break;
		case 21:
			Toast.makeText(activity, R.string.unknown_error_message, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
