package net.torlelix.note;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

class NoteWebFragment$1$1 extends ResultReceiver {
    final /* synthetic */ WebFragmentHandler handler;
    
    NoteWebFragment$1$1(final WebFragmentHandler handler, final Handler handler2) {
        super(handler2);
        this.handler = handler;
    }
    
    @Override
    protected void onReceiveResult(final int n, final Bundle bundle) {
        if (n == 3) {
            Log.d("NoteWebFragment", "MSG_FINISH_FRAGMENT, SoftKeyboard hide success - close fragment");
            this.handler.sendEmptyMessage(1);
        }
    }
}
