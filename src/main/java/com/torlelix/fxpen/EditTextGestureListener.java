package com.torlelix.fxpen;

import android.view.GestureDetector;

/**
 * Gesture listener of the text box. It consumes nothing, so the EditText keeps its own handling.
 */
class EditTextGestureListener extends GestureDetector.SimpleOnGestureListener {

	final TextEditor editor;

	EditTextGestureListener(TextEditor editor) {
		this.editor = editor;
	}
}
