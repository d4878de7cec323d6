/*
 * Builds and runs the screen that uploads one page of a note. onCreateView inflates the layout and
 * loads the page thumbnail. It fills the authority adapter with three choices, selects the first,
 * and wires the toggle and list to the listeners created with the fragment. uploadNote turns the
 * chosen index in uploadType into two flags for NoteUploader. The uploader reports back through
 * UploadCallbackListener to onUploadComplete, which shows the finish layout and has the activity's
 * handler close it, or shows an error dialog. Back is disabled when an upload starts and
 * re-enabled on failure, on cancel or when the activity closes.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.dialog.ConfirmDialog;

import java.io.File;

public class UploadFragment extends Fragment {

    private static final String TAG = "UploadFragment";
    private final String debugModeMessage = "Unable to upload due to the production debug mode.";
    /**
     * Joins a label and its comment, as in <label> : <comment>, for the three texts shown on
     * non-tablet sizes.
     */
    private final String labelSeparator = " : ";
    private String noteName;
    private int notePageIndex;
    private ActionBarLayout actionBar;
    private RelativeLayout mainLayout;
    private ImageView thumbnailView;
    private EditText descriptionInput;
    /**
     * Package-private so AuthorityToggleListener and AuthorityItemClickListener can change the
     * toggle, the list, the selected index and the adapter.
     */
    ToggleButton authorityToggle;
    ListView authorityList;
    /**
     * Row index in authorityAdapter: 0 for all, 1 for vector and 2 for private. uploadNote maps it
     * to two flags and stops on any other value.
     */
    int uploadType;
    AuthorityAdapter authorityAdapter;

    private RelativeLayout finishLayout;
    /**
     * Held across view re-creations and recycled in onDestroy.
     */
    private Bitmap thumbnail;

    /**
     * Set in onCreateView by an unchecked cast, so the host must be an UploadActivity or a
     * ClassCastException is thrown.
     */
    UploadActivity uploadActivity;

    private TextView allCommentText;
    private TextView vectorCommentText;
    private TextView privateCommentText;

    /**
     * Created with the fragment, before any view exists; they read the fragment's fields only when
     * an event arrives.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new AuthorityToggleListener(this);
    AdapterView.OnItemClickListener itemClickListener = new AuthorityItemClickListener(this);

    /**
     * When the framework re-creates the fragment through this constructor, noteName is null and
     * notePageIndex is 0.
     */
    public UploadFragment() {
        Log.i(TAG, "UploadFragment()");
    }

    public UploadFragment(String noteName, int notePageIndex) {
        Log.i(TAG, "UploadFragment(String thumbnailPath, String noteFilePath)");
        Log.i(TAG, "noteName = " + noteName + ", notePageIndex = " + notePageIndex);

        this.noteName = noteName;
        this.notePageIndex = notePageIndex;
    }

    public static String getFragmentTag() {
        Log.i(TAG, "GetFragmentTag()");
        return UploadFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View v = null;
        uploadActivity = (UploadActivity) this.getActivity();

        // With a null inflater or a null view, nothing is set up and null is returned.
        if (inflater != null) {
            v = inflater.inflate(R.layout.fragment_upload, container, false);
            if (v != null) {
                this.actionBar = (ActionBarLayout) v.findViewById(R.id.layout_upload_actionbar);
                this.actionBar.setActionBarListener(new UploadActionBarListener(this));
                this.actionBar.initActionBar(3, getString(R.string.de_page_upload), 2);
                this.mainLayout = (RelativeLayout) v.findViewById(R.id.layout_upload_main);
                this.thumbnailView = (ImageView) v.findViewById(R.id.image_upload_note_thumbnail);
                this.descriptionInput = (EditText) v.findViewById(R.id.edit_upload_description);
                this.finishLayout = (RelativeLayout) v.findViewById(R.id.layout_upload_finish);

                // A bitmap is decoded only when none is held or the held one was recycled, so for
                // page 2 <thumbnail dir>/2_page_thumbnail.png is read once. decodeFile gives null
                // for a missing file, which leaves the image view empty.
                if (this.thumbnail == null) {
                    this.thumbnail = BitmapFactory.decodeFile(NoteUtils.getThumbnailDir(this.getActivity(), this.noteName) + File.separator + this.notePageIndex + "_" + "page_thumbnail.png");
                } else {
                    if (this.thumbnail.isRecycled()) {
                        this.thumbnail = BitmapFactory.decodeFile(NoteUtils.getThumbnailDir(this.getActivity(), this.noteName) + File.separator + this.notePageIndex + "_" + "page_thumbnail.png");
                    }
                }

                this.thumbnailView.setImageBitmap(this.thumbnail);

                this.authorityToggle = (ToggleButton) v.findViewById(R.id.toggle_note_authority);
                this.authorityToggle.setOnCheckedChangeListener(checkedListener);
                this.authorityToggle.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.upload_setting_large_a), null, null, null);

                this.authorityList = (ListView) v.findViewById(R.id.list_note_authority);
                // Hidden until the toggle is checked, which AuthorityToggleListener handles.
                this.authorityList.setVisibility(View.GONE);
                this.authorityList.setDividerHeight(0);
                this.authorityList.setItemsCanFocus(false);
                this.authorityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                this.authorityList.setOnItemClickListener(itemClickListener);

                authorityAdapter = new AuthorityAdapter(this, getActivity());
                // Insertion order sets the row indices 0, 1 and 2 that uploadNote maps to upload
                // flags.
                authorityAdapter.addItem(getActivity().getText(R.string.upload_authority_all).toString(), R.drawable.upload_setting_large_a);
                authorityAdapter.addItem(getActivity().getText(R.string.upload_authority_vector).toString(), R.drawable.upload_setting_large_v);
                authorityAdapter.addItem(getActivity().getText(R.string.upload_authority_private).toString(), R.drawable.upload_setting_large_p);
                this.authorityList.setAdapter(authorityAdapter);

                // Selects row 0 and copies its icon and label onto the toggle, the same steps
                // AuthorityItemClickListener takes for a tapped row.
                uploadType = 0; // default all
                Drawable d = getActivity().getResources().getDrawable(authorityAdapter.getIconId(uploadType));
                String label = authorityAdapter.getLabel(uploadType);

                authorityToggle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                authorityToggle.setTextOn(label);
                authorityToggle.setTextOff(label);
                authorityToggle.setChecked(false);

                // The three comment texts are filled only on non-tablet sizes; on tablets their
                // fields stay null.
                if (!NoteUtils.isTabletSized(this.uploadActivity)) {
                    this.allCommentText = (TextView) v.findViewById(R.id.text_authority_all_comment);
                    this.allCommentText.setText(getString(R.string.upload_authority_all) + labelSeparator + getString(R.string.upload_authority_all_comment));
                    this.vectorCommentText = (TextView) v.findViewById(R.id.text_authority_vector_comment);
                    this.vectorCommentText.setText(getString(R.string.upload_authority_vector) + labelSeparator + getString(R.string.upload_authority_vector_comment));
                    this.privateCommentText = (TextView) v.findViewById(R.id.text_authority_private_comment);
                    this.privateCommentText.setText(getString(R.string.upload_authority_private) + labelSeparator + getString(R.string.upload_authority_private_comment));
                }
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        // Recycles the thumbnail unless it is already recycled, then drops it so a later
        // onCreateView decodes a fresh one.
        if (this.thumbnail != null) {
            if (!this.thumbnail.isRecycled()) {
                this.thumbnail.recycle();
            }
            this.thumbnail = null;
        }

        if (checkedListener != null) {
            checkedListener = null;
        }

        if (itemClickListener != null) {
            itemClickListener = null;
        }

        if (authorityAdapter != null) {
            authorityAdapter = null;
        }

        if (authorityList != null) {
            // setAdapter(null) detaches the adapter from the list before both references are
            // dropped.
            authorityList.setAdapter(null);
            authorityList = null;
        }

        this.noteName = null;
        this.notePageIndex = 0;
    }

    /**
     * 업로드 요청 처리를 위한 구현 함수이다.
     */
    public void uploadNote() {
        // Hides the keyboard, builds a NoteUploader for the stored page with the typed
        // description, disables back, and sends with flags from uploadType: 0 gives (false,
        // false), 1 gives vector (true, false), and 2 gives private (false, true).
        Log.i(TAG, "UploadNote()");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.descriptionInput.getWindowToken(), 0);
        boolean isVector = false;
        boolean isPrivate = false;

        NoteUploader uploader = new NoteUploader(this.getActivity(), this.noteName, this.notePageIndex, this.descriptionInput.getText().toString());
        uploader.setOnUploadListener(new UploadCallbackListener(this));
        // Back stays disabled until the upload is cancelled or fails.
        uploadActivity.setBackPressEnabled(false);

        if(uploadType == 0) {
            isVector = false;
            isPrivate = false;
        } else if(uploadType == 1) {
            isVector = true;
            isPrivate = false;
        } else if (uploadType == 2) {
            isVector = false;
            isPrivate = true;
        } else {
            Log.e(TAG, "undefined upload Type");
            return;
        }

        uploader.uploadNote(isVector, isPrivate, uploadActivity.downloadNote);

    }

    /**
     * 업로드 완료 후처리 함수이다.
     *
     * @param isSuccess 업로드 성공 여부
     */
    final void onUploadComplete(boolean isSuccess) {
        // Called through UploadCallbackListener. On success it deletes the upload temp folder,
        // swaps the main layout for the finish layout, disables both action buttons and sends
        // MSG_UPLOAD_FINISH. On failure it shows an alert whose OK button dismisses it through
        // ErrorDialogListener, and it re-enables back.
        Log.i(TAG, "CompleteUploadOperation(), isSuccess = " + isSuccess);

        if (isSuccess) {
            StorageManager.deleteDirectoryRecursive(NoteUtils.getUploadTempDir(this.getActivity()));
            this.mainLayout.setVisibility(View.GONE);
            this.finishLayout.setVisibility(View.VISIBLE);
            this.actionBar.setActionButtonsEnabled(false, false);

            this.finishLayout.setVisibility(View.VISIBLE);

            // UploadActivityHandler answers this code by closing the activity one second later.
            uploadActivity.getHandler().sendEmptyMessage(UploadActivityHandler.MSG_UPLOAD_FINISH);
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this.getActivity(), 1);
            dialog.setDialogTitle(this.getActivity().getString(R.string.dialog_alert_title));
            dialog.setMessage(this.getActivity().getString(R.string.unknown_error_message));
            dialog.setPositiveText(this.getActivity().getString(R.string.ok));
            dialog.setButtonListener(new ErrorDialogListener(this, dialog));
            dialog.show();
            uploadActivity.setBackPressEnabled(true);
        }
    }

}
