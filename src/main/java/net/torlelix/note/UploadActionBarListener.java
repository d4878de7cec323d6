package net.torlelix.note;

import android.util.Log;
import android.widget.Toast;

/**
 * initViews acts as the menu button and goes back. onPageRemoved acts as the upload button.
 */
class UploadActionBarListener implements PageListener {
    final UploadFragment fragment;

    UploadActionBarListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void initViews(int pageItem) {
        Log.i("UploadFragment", "OnClickActionMenuButton()");
        this.fragment.getActivity().onBackPressed();
    }

    public void onPageRemoved(int pageItem) {
        Log.i("UploadFragment", "OnClickActionItemButton() - Upload");
        // While debug logging is on, debug mode 0 blocks the upload with a toast.
        if(ServerConfig.isDebugLogging() && ServerConfig.getDebugMode(this.fragment.uploadActivity) == 0) {
            Toast.makeText(this.fragment.uploadActivity, "Unable to upload due to the production debug mode.", Toast.LENGTH_SHORT).show();
        } else {
            this.fragment.uploadNote();
        }

    }
}
