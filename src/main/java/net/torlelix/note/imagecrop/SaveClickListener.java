package net.torlelix.note.imagecrop;

import android.view.View;

/**
 * The crop screen's Save button: like the save menu item, static-rect mode writes the fixed-size
 * output, otherwise the crop is saved as the extras request.
 */
class SaveClickListener implements View.OnClickListener {
    private final CropActivity activity;

    SaveClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.options != null && activity.options.isStaticRect()) {
            activity.startFinishOutput();
        } else {
            activity.startSave();
        }
    }
}
