/*
 * Runs on the UI thread after a thumbnail update reports success. A non-null file name is stored
 * as pendingUserImageUrl and passed to the web view with a fixed 200 by 200 size, while a null
 * name shows the error toast instead. In either case, the loading dialog is closed afterwards.
 */
package net.torlelix.note;

import android.widget.Toast;

class ThumbnailSuccessTask implements Runnable {
    final ThumbnailUpdateListener owner;
    private final String fileName;

    ThumbnailSuccessTask(ThumbnailUpdateListener owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // A null file name counts as failure even though it arrived through onSuccess.
        if (this.fileName != null) {
            owner.fragment.pendingUserImageUrl = this.fileName;

            String width = String.valueOf(200);
            String height = String.valueOf(200);
            NoteScriptInterface.RequestOnUserImageUploadFinish(owner.fragment.webView, owner.fragment.pendingUserImageUrl, width, height);
            ServerConfig.logError("NoteWebFragment", "CallBack: App -> Web, fileName: " + owner.fragment.pendingUserImageUrl);
        } else {
            Toast.makeText(owner.fragment.getActivity(), owner.fragment.getResources().getString(R.string.error_change_user_thumbnail), Toast.LENGTH_SHORT).show();
        }
        if (owner.fragment.loadingDialog != null && owner.fragment.loadingDialog.isShowing()) {
            owner.fragment.loadingDialog.dismiss();
            owner.fragment.loadingDialog = null;
        }
    }
}
