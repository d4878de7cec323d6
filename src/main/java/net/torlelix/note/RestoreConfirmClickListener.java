/*
 * OK handler for the low-space notice shown on resume: it calls setFirstRun with 0 and true, then
 * finishes the activity.
 */
package net.torlelix.note;

import android.view.View;

class RestoreConfirmClickListener implements View.OnClickListener {
    
    final RestoreAppFragment fragment;
    

    RestoreConfirmClickListener(RestoreAppFragment restoreAppFragment) {
        fragment = restoreAppFragment;
    }

    @Override
    public void onClick(View v) {
        NoteUtils.setFirstRun(fragment.getActivity(), 0, true);
        fragment.getActivity().finish();
    }
}
