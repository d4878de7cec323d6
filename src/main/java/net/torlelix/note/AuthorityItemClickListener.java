/*
 * Applies a tapped row of the authority list to the upload screen. The position becomes the
 * fragment's uploadType, that row's icon and label go onto the toggle, and the toggle is
 * unchecked, which makes AuthorityToggleListener hide the list again.
 */
package net.torlelix.note;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

class AuthorityItemClickListener implements AdapterView.OnItemClickListener {
    final UploadFragment fragment;

    AuthorityItemClickListener(UploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()) {
            case R.id.list_note_authority:
                this.fragment.uploadType = position;
                Drawable d = this.fragment.getActivity().getResources().getDrawable(this.fragment.authorityAdapter.getIconId(this.fragment.uploadType));
                String label = this.fragment.authorityAdapter.getLabel(this.fragment.uploadType);
                this.fragment.authorityToggle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                // Both texts get the label so the toggle shows it whether checked or not.
                this.fragment.authorityToggle.setTextOn(label);
                this.fragment.authorityToggle.setTextOff(label);
                this.fragment.authorityToggle.setChecked(false);
            default:
        }
    }
}
