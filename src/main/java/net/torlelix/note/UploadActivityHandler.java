/*
 * Runs the close sequence of the upload activity. MSG_UPLOAD_FINISH schedules MSG_CLOSE_ACTIVITY
 * one second later, and that message re-enables back and finishes the activity; other codes are
 * ignored.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class UploadActivityHandler extends Handler {
    public static final int MSG_UPLOAD_FINISH = 100;
    public static final int MSG_CLOSE_ACTIVITY = 101;
    final UploadActivity activity;

    UploadActivityHandler(UploadActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what) {
            case MSG_CLOSE_ACTIVITY:
                Log.i("UploadActivity", "mHandler - handleMessage : MSG_CLOSE_ACTIVITY");
                this.activity.backPressEnabled = true;
                this.activity.finish();
                break;
            case MSG_UPLOAD_FINISH:
                Log.i("UploadActivity", "mHandler - handleMessage : MSG_UPLOAD_FINISH");
                // The 1000 ms delay keeps the finish layout shown by UploadFragment on screen for
                // a second before the activity closes.
                this.activity.handler.sendEmptyMessageDelayed(MSG_CLOSE_ACTIVITY, 1000L);
        }

    }
}
