/*
 * Shows the fragment's authority list while the authority toggle is checked, and sets it GONE,
 * taking it out of layout, when unchecked; buttons with any other id are ignored.
 */
package net.torlelix.note;

import android.view.View;
import android.widget.CompoundButton;

class AuthorityToggleListener implements CompoundButton.OnCheckedChangeListener {
    final UploadFragment fragment;

    AuthorityToggleListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        switch(v.getId()) {
            case R.id.toggle_note_authority:
                if(isChecked) {
                    this.fragment.authorityList.setVisibility(View.VISIBLE);
                } else {
                    this.fragment.authorityList.setVisibility(View.GONE);
                }
            default:
        }
    }
}
