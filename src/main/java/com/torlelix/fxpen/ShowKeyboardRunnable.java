/*
 * Focuses the editor's EditText and asks the input method manager to show the soft keyboard for
 * it; flag 1 makes this an implicit request.
 */
package com.torlelix.fxpen;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
    final TextEditor editor;

    ShowKeyboardRunnable(TextEditor textEditor) {
        this.editor = textEditor;
    }

    public void run() {
        InputMethodManager imm = (InputMethodManager) this.editor.context.getSystemService("input_method");
        this.editor.editText.requestFocus();
        imm.showSoftInput(this.editor.editText, 1);
    }
}
