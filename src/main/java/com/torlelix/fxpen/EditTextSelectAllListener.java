/*
 * Long-click handler that selects all text of the clicked view, which must be an EditText, and
 * returns true so the long click is consumed.
 */
package com.torlelix.fxpen;

import android.view.View;
import android.widget.EditText;

class EditTextSelectAllListener implements View.OnLongClickListener {
    final TextEditor editor;

    EditTextSelectAllListener(TextEditor textEditor) {
        this.editor = textEditor;
    }

    public boolean onLongClick(View v) {
        EditText edittext = (EditText) v;
        edittext.selectAll();
        return true;
    }
}
