/*
 * Receives the input method's answer to a hide-keyboard request and, only when the keyboard really
 * was hidden, asks the web fragment's handler to finish the fragment; every other result code is
 * ignored.
 */
package net.torlelix.note;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

class KeyboardHiddenReceiver extends ResultReceiver {
    final WebFragmentHandler handler;
    
    KeyboardHiddenReceiver(final WebFragmentHandler handler, final Handler callbackHandler) {
        super(callbackHandler);
        this.handler = handler;
    }
    
    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (resultCode == InputMethodManager.RESULT_HIDDEN) {
            Log.d("NoteWebFragment", "MSG_FINISH_FRAGMENT, SoftKeyboard hide success - close fragment");
            this.handler.sendEmptyMessage(NoteWebFragment.msgFinish);
        }
    }
}
