/*
 * Runs on the UI thread after a failed thumbnail update: it closes the loading dialog if it is
 * showing, drops the reference, and shows a short error toast.
 */
package net.torlelix.note;

import android.widget.Toast;

class ThumbnailErrorTask implements Runnable {
    final ThumbnailUpdateListener owner;

    ThumbnailErrorTask(ThumbnailUpdateListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.fragment.loadingDialog != null && owner.fragment.loadingDialog.isShowing()) {
            owner.fragment.loadingDialog.dismiss();
            owner.fragment.loadingDialog = null;
        }
        Toast.makeText(owner.fragment.getActivity(), owner.fragment.getResources().getString(R.string.error_change_user_thumbnail), Toast.LENGTH_SHORT).show();
    }
}
