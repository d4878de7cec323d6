/*
 * Click handler that logs under the activity's tag and then finishes the FacebookShareActivity,
 * closing that screen.
 */
package net.torlelix.note;

import android.util.Log;
import android.view.View;

class ExitClickListener implements View.OnClickListener {
    final FacebookShareActivity activity;

    ExitClickListener(FacebookShareActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d(activity.tag, "Click Exit Button");
        activity.finish();
    }
}
