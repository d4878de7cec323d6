/*
 * Builds in code a dialog with a title, a one-line name field, and Cancel and Submit buttons, and
 * reports to a CollectionDialogCallback. getInstance keeps one shared dialog, rebuilt only when
 * the client's context changes, and swaps in the caller's callback on each call. Dismissal by any
 * path calls onDismissed, so a submit reports onCreateButtonPressed and then onDismissed.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.R;

/**
 * Asks for the name of a new collection. Submit hands a non-empty name to the callback.
 */
public class CollectionDialog extends BaseDialog {
    private static final int DP_PADDING = 12;

    /**
     * Shared across callers; it is only read and replaced inside the synchronized getInstance.
     */
    private static CollectionDialog sCollectionDialog;

    /**
     * Not final because each getInstance call replaces it, so only the latest caller hears from
     * the dialog.
     */
    CollectionDialogCallback mCallback;
    final EditText mNameEditText;

    public interface CollectionDialogCallback {
        void onCreateButtonPressed(String title);

        void onDismissed();
    }

    private CollectionDialog(PenupClient penupClient) {
        super(penupClient);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for Cancel, for Submit and for back-key dismissal alike.
                mCallback.onDismissed();
            }
        });

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        // 12 dp on every side, converted for the screen density.
        int padding = convertDpToPx(DP_PADDING);
        root.setPadding(padding, padding, padding, padding);

        TextView titleTextView = new TextView(mContext);
        titleTextView.setText(R.string.collection_list_add_collection_title);
        root.addView(titleTextView);

        mNameEditText = new EditText(mContext);
        mNameEditText.setHint(R.string.collection_list_add_collection_hint);
        mNameEditText.setSingleLine(true);
        root.addView(mNameEditText);
        setHorizontalDividerImageView(root);

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = addButton(buttons, R.string.dialog_cancel);
        setVerticalDividerImageView(buttons);
        // Row order is Cancel, a 1-pixel divider, then Submit.
        Button submitButton = addButton(buttons, R.string.dialog_submit);
        root.addView(buttons);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so " Art " is sent as "Art", and a name of only spaces counts as
                // empty.
                String name = mNameEditText.getText().toString().trim();
                if (name.length() == 0)
                    return;
                mCallback.onCreateButtonPressed(name);
                dismiss();
            }
        });
        setContentView(root);
    }

    private Button addButton(LinearLayout buttons, int textId) {
        // Width 0 with weight 1 makes the two buttons split the row evenly.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        Button button = new Button(mContext);
        button.setLayoutParams(lp);
        button.setText(textId);
        buttons.addView(button);
        return button;
    }

    public static synchronized CollectionDialog getInstance(PenupClient penupClient,
            CollectionDialogCallback callback) {
        // A different context gets a newly built dialog, because each dialog is made on one
        // context.
        if (sCollectionDialog == null || !sCollectionDialog.mContext.equals(penupClient.getContext()))
            sCollectionDialog = new CollectionDialog(penupClient);
        sCollectionDialog.mCallback = callback;
        return sCollectionDialog;
    }

    @Override
    void showDialog() {
        // The instance is reused, so the previous name is cleared before each show.
        mNameEditText.setText("");
        super.showDialog();
    }
}
