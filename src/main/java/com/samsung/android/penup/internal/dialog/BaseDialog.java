/*
 * Base of the SDK's dialogs, built on the client's context. It adds a ProgressDialogHelper on that
 * same context and helpers for dp conversion and for 1-pixel dividers of color #cccccc.
 */
package com.samsung.android.penup.internal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.internal.ProgressDialogHelper;

/**
 * A dialog of the client's context with a progress dialog beside it and the thin dividers that
 * the PEN.UP dialogs draw between their parts.
 */
public class BaseDialog extends Dialog {
    private static final String COLOR_DIVIDER = "#cccccc";

    /**
     * Package-visible so subclasses in this package use these fields directly.
     */
    final Context mContext;
    final PenupClient mPenupClient;
    final ProgressDialogHelper mProgressDialogHelper;

    public BaseDialog(PenupClient penupClient) {
        super(penupClient.getContext());
        mPenupClient = penupClient;
        mContext = penupClient.getContext();
        mProgressDialogHelper = new ProgressDialogHelper(mContext);
    }

    int convertDpToPx(int dp) {
        // Rounds dp times screen density: 12 dp at density 1.5 gives 18 px, and at density 2.0
        // gives 24 px.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Subclasses show through this hook; CollectionDialog overrides it to clear its field first.
     */
    void showDialog() {
        show();
    }

    void setHorizontalDividerImageView(LinearLayout linearLayout) {
        // 1 pixel high across the full width; the vertical form is 1 pixel wide and full height.
        addDivider(linearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    void setVerticalDividerImageView(LinearLayout linearLayout) {
        addDivider(linearLayout, new LayoutParams(1, LayoutParams.MATCH_PARENT));
    }

    private void addDivider(LinearLayout linearLayout, LayoutParams lp) {
        ImageView divider = new ImageView(mContext);
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(Color.parseColor(COLOR_DIVIDER));
        linearLayout.addView(divider);
    }
}
