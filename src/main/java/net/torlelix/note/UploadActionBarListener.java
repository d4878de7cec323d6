/*
 * Routes the upload screen's action bar to its fragment. Back goes to the activity, and the upload
 * starts unless debug logging is on and the activity's debug mode is 0, in which case only a short
 * toast is shown.
 */
package net.torlelix.note;

import android.util.Log;
import android.widget.Toast;

/**
 * The left button goes back, whatever its type. The right button uploads.
 */
class UploadActionBarListener implements ActionBarListener {
    final UploadFragment fragment;

    UploadActionBarListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onLeftButtonClick(int type) {
        Log.i("UploadFragment", "OnClickActionMenuButton()");
        this.fragment.getActivity().onBackPressed();
    }

    public void onRightButtonClick(int type) {
        Log.i("UploadFragment", "OnClickActionItemButton() - Upload");
        if(ServerConfig.isDebugLogging() && ServerConfig.getDebugMode(this.fragment.uploadActivity) == 0) {
            Toast.makeText(this.fragment.uploadActivity, "Unable to upload due to the production debug mode.", Toast.LENGTH_SHORT).show();
        } else {
            this.fragment.uploadNote();
        }

    }
}
