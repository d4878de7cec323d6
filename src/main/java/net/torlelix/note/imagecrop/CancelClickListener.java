package net.torlelix.note.imagecrop;

import android.view.View;

/**
 * The crop screen's Cancel button: closes it like the cancel menu item, so the caller gets
 * RESULT_CANCELED.
 */
class CancelClickListener implements View.OnClickListener {
    private final CropActivity activity;

    CancelClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
