/*
 * Keeps at most one ProgressDialog for the context it was built with.
 */
package com.samsung.android.penup.internal;

import android.app.ProgressDialog;
import android.content.Context;

import com.samsung.android.penup.R;

/**
 * Shows one spinning progress dialog at a time while a request runs.
 */
public class ProgressDialogHelper {
    private final Context mContext;
    private ProgressDialog mProgressDialog;

    public ProgressDialogHelper(Context context) {
        mContext = context;
    }

    public void showProgressDialog(boolean cancelable) {
        // Dismissing first keeps a second show call from leaving an earlier dialog on screen with
        // no reference left to it.
        dismissProgressDialog();
        mProgressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // Cleared even when the dialog is already hidden, so a repeated dismiss does nothing.
        mProgressDialog = null;
    }
}
