/*
 * Builds, in code, one reusable dialog that lets the user post an image file as an artwork with a
 * title, description, downloadable flag and target collection. launchPostDialog shows a progress
 * spinner, resets the collection list to a single "Add Collection" entry and requests the user's
 * collections; CollectionsLoadCallback appends each page and finally calls showPostDialog, which
 * clears the fields, loads a downsampled preview and fills the spinner. Picking the first spinner
 * row opens CollectionDialog, and its create action goes through CollectionCreateCallback. The
 * post button hands an ArtworkContext to ArtworkApi.postArtwork, and ArtworkPostCallback passes
 * the result to the caller's callback, which also receives the cancel and failure results.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.samsung.android.penup.ArtworkApi;
import com.samsung.android.penup.ArtworkContext;
import com.samsung.android.penup.CollectionApi;
import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.PenupError;
import com.samsung.android.penup.R;
import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;

import java.io.File;
import java.util.ArrayList;

public class PostDialog extends BaseDialog {
    /**
     * Constants prefixed DP_ are density-independent sizes passed to convertDpToPx before use; the
     * two image limits also act as raw ratio units in resizeBitmap.
     */
    private static final int DP_TITLE_TEXT_VIEW_HEIGHT = 50;
    private static final int DP_TITLE_TEXT_VIEW_TEXT_SIZE = 20;

    private static final int DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT = 170;
    private static final int DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH = 250;
    private static final int DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN = 18;
    private static final int DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN = 12;

    private static final int DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN = 12;
    private static final int DP_ARTWORK_TITLE_EDIT_TEXT_TOP_MARGIN = 20;
    private static final int DP_ARTWORK_DESCRIPTION_EDIT_TEXT_TOP_MARGIN = 15;
    private static final int DP_ARTWORK_DESCRIPTION_EDIT_TEXT_RIGHT_MARGIN = 8;
    private static final int DP_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN = 12;
    private static final int DP_TAG_DESCRIPTION_TEXT_VIEW_LEFT_MARGIN = 6;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN = 15;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_BOTTOM_MARGIN = 8;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_DRAWABLE_PADDING = 7;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TEXT_SIZE = 12;

    private static final int DP_COLLECTION_LINEAR_LAYOUT_TOP_MARGIN = 10;
    private static final int DP_COLLECTION_LINEAR_LAYOUT_BOTTOM_MARGIN = 5;
    private static final int DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN = 15;
    private static final int DP_COLLECTION_ITEM_TEXT_SIZE = 14;
    private static final int DP_COLLECTION_TEXT_VIEW_TEXT_SIZE = 14;

    private static final int DP_BUTTON_TEXT_SIZE = 18;

    private static final int DP_ADD_COLLECTION_GAP = 5;

    /**
     * Title and description caps are enforced by InputFilter.LengthFilter; MAX_COLLECTION_LIST is
     * the page size of the first collections request.
     */
    private static final int MAX_TITLE_LENGTH = 45;
    private static final int MAX_DESCRIPTION_LENGTH = 500;
    private static final int MAX_COLLECTION_LIST = 100;

    /**
     * Each color string is parsed with Color.parseColor wherever it is used.
     */
    private static final String COLOR_BACKGROUND = "#ececec";
    private static final String COLOR_TITLE_TEXT_VIEW = "#85c8da";
    private static final String COLOR_BUTTON_TEXT = "#3a3a3a";
    private static final String COLOR_BUTTON_PRESSED = "#000000";
    private static final String COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_UNSELECTED = "#aaaaaa";
    private static final String COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED = "#6a6a6a";
    private static final String COLOR_ARTWORK_TITLE_EDIT_TEXT_HINT = "#6a6a6a";
    private static final String COLOR_ARTWORK_TITLE_EDIT_TEXT = "#3a3a3a";
    private static final String COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT_HINT = "#6a6a6a";
    private static final String COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT = "#3a3a3a";
    /**
     * The text the tag button appends to the description.
     */
    private static final String HASHTAG_PREFIX = "#";
    private static final String COLOR_COLLECTION_LIST_ITEM = "#3a3a3a";
    private static final String COLOR_COLLECTION_LIST_SELECTED = "#3fbfcc";
    private static final String COLOR_COLLECTION_LIST_FIRST_ITEM = "#3fbfcc";

    /**
     * One instance serves every page request, so CollectionsLoadCallback can pass it along to
     * fetch the next page.
     */
    final ResourceListCallback<CollectionResource> mCollectionResourceListCallback = new CollectionsLoadCallback(this);
    /**
     * Receives CollectionDialog events; a create request shows the progress spinner and sends its
     * reply to CollectionCreateCallback.
     */
    final CollectionDialog.CollectionDialogCallback mCollectionDialogCallback = new CollectionDialog.CollectionDialogCallback() {
        @Override
        public void onCreateButtonPressed(String title) {
            mProgressDialogHelper.showProgressDialog(true);
            CollectionApi.createCollection(mPenupClient, title, new CollectionCreateCallback(PostDialog.this));
        }

        // Undoes the resize-only soft input mode set when "Add Collection" is picked, and keeps
        // the keyboard hidden again. The spinner returns to the last real collection.
        @Override
        public void onDismissed() {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The spinner is moved back only while it still rests on "Add Collection"; the bound
            // check keeps the saved position inside the current adapter.
            if (mCollectionSpinner.getSelectedItemPosition() == 0 && mCurrentSpinnerPos < mCollectionSpinner.getCount()) {
                mCollectionSpinner.setSelection(mCurrentSpinnerPos);
            }
        }
    };

    /**
     * Cached dialog returned by getInstance; it is replaced only when none exists or the client's
     * context differs.
     */
    private static volatile PostDialog sPostDialog;

    /**
     * Set by each launchPostDialog; its path is read as a local file for the preview, and its
     * ending chooses PNG or JPEG when posting.
     */
    Uri mImageUri;
    /**
     * The caller's callback; it receives the posted artwork, a failed load or create result, or
     * USER_CANCELED with a null resource.
     */
    ResourceCallback<ArtworkResource> mResourceCallback;

    /**
     * After initCollectionList, index 0 is the "Add Collection" placeholder and each index matches
     * a spinner row, so a spinner position indexes this list directly.
     */
    ArrayList<CollectionResource> mCollectionList;

    /**
     * Last real collection row chosen; it starts at 1 and is never set to 0, because the listener
     * skips the placeholder row. onDismissed restores it.
     */
    int mCurrentSpinnerPos = 1;

    private LinearLayout mBottomLinearLayout;
    private LinearLayout mButtonLinearLayout;
    private LinearLayout mCollectionLinearLayout;
    private LinearLayout mArtworkTitleDescLinearLayout;
    private LinearLayout mMainLinearLayout;
    private LinearLayout mRootLinearLayout;

    private ScrollView mScrollView;

    private Button mCancelButton;
    private Button mPostButton;

    private ImageView mArtworkImageView;

    EditText mArtworkTitleEditText;
    EditText mArtworkDescriptionEditText;

    TextView mSetAsDownloadableTextView;

    Spinner mCollectionSpinner;
    CollectionListAdapter mCollectionListAdapter;

    /**
     * Darkens the button text while pressed and restores it on release or cancel; returning false
     * leaves the event to the button, so its click listener still fires.
     */
    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((Button) view).setTextColor(Color.parseColor(COLOR_BUTTON_PRESSED));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((Button) view).setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
                break;
            }
            return false;
        }
    };

    /**
     * Private, so instances come only from getInstance. The view tree is built once here, and each
     * step adds its view to a parent made by an earlier step, so the order must hold: root before
     * title and scroll view, scroll view before main layout. Children show in the order they are
     * added.
     */
    private PostDialog(PenupClient penupClient) {
        super(penupClient);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling the dialog, for example with the back key, reports USER_CANCELED to the
        // caller with no artwork.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                mResourceCallback.onCompleted(new ResponseResult(PenupError.getErrorInfo(PenupError.USER_CANCELED)),
                        null);
            }
        });
        // Created once and reused; initCollectionList clears it on every launch.
        mCollectionList = new ArrayList<>();

        setRootLinearLayout();
        setTitleTextView();
        setScrollView();
        setMainLinearLayout();
        setArtworkImageView();
        setHorizontalDividerImageView(mMainLinearLayout);
        setArtworkTitleDescLinearLayout();
        setCollectionLinearLayout();
        setBottomLinearLayout();
        setContentView(mRootLinearLayout);
    }

    /**
     * Returns the cached dialog unless none exists or its context is not equal to the client's;
     * otherwise a new dialog is built and cached.
     */
    public static synchronized PostDialog getInstance(PenupClient penupClient) {
        if (sPostDialog == null || !sPostDialog.mContext.equals(penupClient.getContext())) {
            sPostDialog = new PostDialog(penupClient);
        }

        return sPostDialog;
    }

    /**
     * Starts a post flow. The dialog appears only after all collection pages load, when
     * CollectionsLoadCallback calls showPostDialog. The list is reset before the request because
     * the load callbacks append to it.
     */
    public void launchPostDialog(Uri imageUri, ResourceCallback<ArtworkResource> callback) {
        mProgressDialogHelper.showProgressDialog(false);

        mImageUri = imageUri;
        mResourceCallback = callback;

        initCollectionList();
        // A null page token asks for the first page.
        CollectionApi.getMyCollections(mPenupClient, MAX_COLLECTION_LIST, null, mCollectionResourceListCallback);
    }

    private void initCollectionList() {
        mCollectionList.clear();

        // the first entry of the list opens the collection creation dialog
        CollectionResource addCollection = new CollectionResource();
        // Row 0 of the spinner shows this name. No id is set here, so the post handler refuses
        // position 0 before it reads an id.
        addCollection.setName("Add Collection");
        mCollectionList.add(addCollection);
    }

    /**
     * Called once every collection page has arrived. The text fields are cleared because the same
     * dialog is reused across launches; the preview is decoded again and a new adapter is built
     * before showDialog.
     */
    final void showPostDialog() {
        mArtworkTitleEditText.setText("");
        mArtworkDescriptionEditText.setText("");

        setArtworkImage();
        setCollectionList();
        showDialog();
    }

    private void setRootLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRootLinearLayout = new LinearLayout(mContext);
        mRootLinearLayout.setLayoutParams(lp);
        mRootLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLinearLayout.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
    }

    private void setScrollView() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With weight 1, the scroll view takes the height left between the title bar and the
        // bottom buttons, so the buttons stay in view when the form is taller than the screen.
        lp.weight = 1;

        mScrollView = new ScrollView(mContext);
        mScrollView.setLayoutParams(lp);
        mScrollView.setVerticalScrollBarEnabled(false);
        // fillViewport stretches short content to the scroll view's full height.
        mScrollView.setFillViewport(true);

        mRootLinearLayout.addView(mScrollView);
    }

    private void setMainLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mMainLinearLayout = new LinearLayout(mContext);
        mMainLinearLayout.setLayoutParams(lp);
        mMainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // A focusable container, also in touch mode, can hold focus, so focus need not land on
        // either edit text.
        mMainLinearLayout.setFocusable(true);
        mMainLinearLayout.setFocusableInTouchMode(true);

        mScrollView.addView(mMainLinearLayout);
    }

    private void setTitleTextView() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, convertDpToPx(DP_TITLE_TEXT_VIEW_HEIGHT));

        TextView titleTextView = new TextView(mContext);
        titleTextView.setLayoutParams(lp);
        titleTextView.setText(mContext.getString(R.string.post_dialog_main_title));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.parseColor(COLOR_TITLE_TEXT_VIEW));
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // This left padding of 50 is in raw pixels, unlike the converted dp sizes.
        titleTextView.setPadding(50, 0, 0, 0);
        // The dp size is turned into pixels and applied with COMPLEX_UNIT_PX, so it is not scaled
        // a second time.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_TITLE_TEXT_VIEW_TEXT_SIZE));
        mRootLinearLayout.addView(titleTextView);
    }

    private void setArtworkImageView() {
        // The height is fixed at the maximum; the width wraps the bitmap that resizeBitmap scales
        // to fit the 250 by 170 dp box.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, convertDpToPx(DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT));
        lp.topMargin = convertDpToPx(DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN);
        lp.bottomMargin = convertDpToPx(DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN);
        lp.leftMargin = convertDpToPx(DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN);
        lp.rightMargin = convertDpToPx(DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN);
        lp.gravity = Gravity.CENTER;

        mArtworkImageView = new ImageView(mContext);
        mArtworkImageView.setLayoutParams(lp);

        mMainLinearLayout.addView(mArtworkImageView);
    }

    /**
     * The file is read twice: first for its bounds only, to choose a power-of-two sample size,
     * then as a downsampled decode that resizeBitmap scales to the preview box.
     */
    private void setArtworkImage() {
        String imagePath = mImageUri.getPath();
        File artworkImage = new File(imagePath);
        BitmapFactory.Options options = getBitmapSize(artworkImage);
        int sampleSize = getSampleSize(options.outWidth, options.outHeight);
        mArtworkImageView.setImageBitmap(resizeBitmap(imagePath, sampleSize, options.outWidth, options.outHeight));
    }

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
     * outHeight; the bitmap it returns is null and ignored.
     */
    private BitmapFactory.Options getBitmapSize(File artworkImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(artworkImage.getAbsolutePath(), options);
        return options;
    }

    /**
     * Both sides must be within a bound to pass it, so the larger side decides: up to 1000 gives
     * 1, 2000 gives 2, 4000 gives 4, 8000 gives 8, and above that 16. Example: 3000 x 1500 fails
     * the 2000 test and passes the 4000 test, so the result is 4 and the decode is about 750 x
     * 375.
     */
    private int getSampleSize(int width, int height) {
        int sampleSize = 1;

        if (width <= 8000 && height <= 8000) {
            if (width <= 4000 && height <= 4000) {
                if (width <= 2000 && height <= 2000) {
                    if (width <= 1000 && height <= 1000) {
                        sampleSize = 1;
                    } else {
                        sampleSize = 2;
                    }
                } else {
                    sampleSize = 4;
                }
            } else {
                sampleSize = 8;
            }
        } else {
            sampleSize = 16;
        }

        return sampleSize;
    }

    /**
     * Fits the image into the 250:170 box while keeping its ratio. A wider image gets width 250;
     * otherwise it gets height 170. The original dimensions are used because only their ratio
     * matters. Example: 3000 x 1500 has ratio 2.0, above about 1.47, so it gets width 250 and
     * height 1500 * (250 / 3000) = 125 dp.
     */
    private Bitmap resizeBitmap(String imagePath, int sampleSize, int imageWidth, int imageHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap resizedBitmap = BitmapFactory.decodeFile(imagePath, options);
        int resizedBitmapWidth;
        int resizedBitmapHeight;

        // Float casts keep the ratios from integer division, which would turn 250 / 170 into 1.
        if (((float) imageWidth / (float) imageHeight) > ((float) DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH / (float) DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT)) {
            resizedBitmapWidth = DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH;
            resizedBitmapHeight = (int) (imageHeight * ((float) resizedBitmapWidth / imageWidth));
        } else {
            resizedBitmapHeight = DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT;
            resizedBitmapWidth = (int) (imageWidth * ((float) resizedBitmapHeight / imageHeight));
        }

        // The dp results become pixels here, so the preview keeps its physical size on different
        // densities; filtering smooths the scaled result.
        return Bitmap.createScaledBitmap(resizedBitmap, convertDpToPx(resizedBitmapWidth), convertDpToPx(resizedBitmapHeight), true);
    }

    /**
     * Stacks, in this order, the title field, the description row with the tag button, the tag
     * hint and the downloadable toggle.
     */
    private void setArtworkTitleDescLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = convertDpToPx(DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        lp.rightMargin = convertDpToPx(DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN);

        mArtworkTitleDescLinearLayout = new LinearLayout(mContext);
        mArtworkTitleDescLinearLayout.setLayoutParams(lp);
        mArtworkTitleDescLinearLayout.setOrientation(LinearLayout.VERTICAL);

        setTitleEditText();
        setDescriptionLinearLayout();
        setTagDescriptionTextView();
        setSetAsDownloadableTextView();

        mMainLinearLayout.addView(mArtworkTitleDescLinearLayout);
    }

    private void setTitleEditText() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = convertDpToPx(DP_ARTWORK_TITLE_EDIT_TEXT_TOP_MARGIN);

        mArtworkTitleEditText = new EditText(mContext);
        mArtworkTitleEditText.setLayoutParams(lp);
        mArtworkTitleEditText.setHint(Html.fromHtml("<i>" + mContext.getString(R.string.post_artwork_edit_title)
                + "</i>"));
        mArtworkTitleEditText.setHintTextColor(Color.parseColor(COLOR_ARTWORK_TITLE_EDIT_TEXT_HINT));
        mArtworkTitleEditText.setSingleLine(true);
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor from covering the dialog in
        // landscape.
        mArtworkTitleEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // disable emoticon keyboard
        mArtworkTitleEditText.setPrivateImeOptions("disableEmoticonInput=true");
        // LengthFilter cuts both typed and pasted text at 45 characters.
        mArtworkTitleEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TITLE_LENGTH) });
        mArtworkTitleEditText.setTextColor(Color.parseColor(COLOR_ARTWORK_TITLE_EDIT_TEXT));
        mArtworkTitleEditText.setBackgroundResource(R.drawable.edit_text);

        mArtworkTitleDescLinearLayout.addView(mArtworkTitleEditText);
    }

    private void setDescriptionLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = convertDpToPx(DP_ARTWORK_DESCRIPTION_EDIT_TEXT_TOP_MARGIN);

        LinearLayout descriptionLinearLayout = new LinearLayout(mContext);
        descriptionLinearLayout.setLayoutParams(lp);
        descriptionLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        descriptionLinearLayout.setGravity(Gravity.BOTTOM);

        setDescriptionEditText(descriptionLinearLayout);
        setTagButtonImageView(descriptionLinearLayout);

        mArtworkTitleDescLinearLayout.addView(descriptionLinearLayout);
    }

    private void setDescriptionEditText(LinearLayout descriptionLinearLayout) {
        // Width 0 with weight 1 gives the description all the row width the tag button leaves.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = convertDpToPx(DP_ARTWORK_DESCRIPTION_EDIT_TEXT_RIGHT_MARGIN);
        lp.weight = 1;

        mArtworkDescriptionEditText = new EditText(mContext);
        mArtworkDescriptionEditText.setLayoutParams(lp);
        mArtworkDescriptionEditText.setHint(Html.fromHtml("<i>"
                + mContext.getString(R.string.post_artwork_edit_description) + "</i>"));
        mArtworkDescriptionEditText.setHintTextColor(Color.parseColor(COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT_HINT));
        mArtworkDescriptionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // disable emoticon keyboard
        mArtworkDescriptionEditText.setPrivateImeOptions("disableEmoticonInput=true");
        // The description is not single-line, so it can wrap up to its 500-character cap.
        mArtworkDescriptionEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DESCRIPTION_LENGTH) });
        mArtworkDescriptionEditText.setTextColor(Color.parseColor(COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT));
        mArtworkDescriptionEditText.setBackgroundResource(R.drawable.edit_text);

        descriptionLinearLayout.addView(mArtworkDescriptionEditText);
    }

    private void setTagButtonImageView(LinearLayout descriptionLinearLayout) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // This margin of 10 is in raw pixels.
        lp.bottomMargin = 10;

        ImageView tagButtonImageView = new ImageView(mContext);
        tagButtonImageView.setLayoutParams(lp);
        tagButtonImageView.setImageResource(R.drawable.btn_tag_normal);

        tagButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends "#" so the user can start a tag. An empty field becomes "#". Text whose
                // last character is a Unicode space separator, such as an ordinary space but not a
                // newline, gets "#" alone. Any other text gets " #": "sunset" becomes "sunset #".
                String hashtagText = mArtworkDescriptionEditText.getText().toString();

                if (hashtagText.isEmpty()) {
                    mArtworkDescriptionEditText.setText(HASHTAG_PREFIX);
                } else if (Character.getType(hashtagText.charAt(hashtagText.length() - 1)) == Character.SPACE_SEPARATOR) {
                    mArtworkDescriptionEditText.setText(hashtagText + HASHTAG_PREFIX);
                } else {
                    mArtworkDescriptionEditText.setText(hashtagText + " " + HASHTAG_PREFIX);
                }
                // setText puts the cursor back at the start, so it is moved to the end to continue
                // typing the tag.
                mArtworkDescriptionEditText.setSelection(mArtworkDescriptionEditText.length());
            }
        });

        descriptionLinearLayout.addView(tagButtonImageView);
    }

    private void setTagDescriptionTextView() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = convertDpToPx(DP_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN);
        lp.leftMargin = convertDpToPx(DP_TAG_DESCRIPTION_TEXT_VIEW_LEFT_MARGIN);

        TextView tagDescriptionTextView = new TextView(mContext);
        tagDescriptionTextView.setLayoutParams(lp);
        tagDescriptionTextView.setText(Html.fromHtml("<i>"
                + mContext.getString(R.string.post_artwork_add_tags_in_your_description)
                + "</i>"));

        mArtworkTitleDescLinearLayout.addView(tagDescriptionTextView);
    }

    private void setSetAsDownloadableTextView() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN);
        lp.bottomMargin = convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_BOTTOM_MARGIN);

        mSetAsDownloadableTextView = new TextView(mContext);
        mSetAsDownloadableTextView.setLayoutParams(lp);
        mSetAsDownloadableTextView.setText(mContext.getString(R.string.post_artwork_wallpaper));
        // The view's tag holds the downloadable flag as a Boolean, starting at true; the click
        // listener flips it and swaps the icon and color, and the post handler reads it.
        mSetAsDownloadableTextView.setTag(true);
        mSetAsDownloadableTextView.setGravity(Gravity.LEFT);
        mSetAsDownloadableTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TEXT_SIZE));
        mSetAsDownloadableTextView.setTextColor(Color.parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED));
        mSetAsDownloadableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_post_download_default,
                0, 0, 0);
        mSetAsDownloadableTextView
                .setCompoundDrawablePadding(convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_DRAWABLE_PADDING));

        mSetAsDownloadableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch sets the icon, the flag and the color together, so the look always
                // matches the stored flag.
                if (((boolean) mSetAsDownloadableTextView.getTag()) == true) {
                    mSetAsDownloadableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_post_download_off, 0, 0, 0);
                    mSetAsDownloadableTextView.setTag(false);
                    mSetAsDownloadableTextView.setTextColor(Color.parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_UNSELECTED));
                } else {
                    mSetAsDownloadableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_post_download_default, 0, 0, 0);
                    mSetAsDownloadableTextView.setTag(true);
                    mSetAsDownloadableTextView.setTextColor(Color.parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED));
                }

            }
        });

        mArtworkTitleDescLinearLayout.addView(mSetAsDownloadableTextView);
    }

    private void setCollectionLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_TOP_MARGIN);
        lp.bottomMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_BOTTOM_MARGIN);
        lp.leftMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        lp.rightMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN);

        mCollectionLinearLayout = new LinearLayout(mContext);
        mCollectionLinearLayout.setLayoutParams(lp);
        mCollectionLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        setCollectionTextView();
        setCollectionSpinner();

        mMainLinearLayout.addView(mCollectionLinearLayout);
    }

    private void setCollectionTextView() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView collectionTextView = new TextView(mContext);
        collectionTextView.setLayoutParams(lp);
        collectionTextView.setText(mContext.getString(R.string.post_artwork_collection_) + " : ");
        collectionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        collectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                convertDpToPx(DP_COLLECTION_TEXT_VIEW_TEXT_SIZE));

        mCollectionLinearLayout.addView(collectionTextView);
    }

    private void setCollectionSpinner() {
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;

        mCollectionSpinner = new Spinner(mContext);
        mCollectionSpinner.setLayoutParams(lp);
        mCollectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the "Add Collection" entry
                if (position == 0) {
                    // Drops the hidden-keyboard state flag while the creation dialog is open;
                    // onDismissed sets it back.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // The spinner stays on row 0 until onDismissed or a successful create moves
                    // it.
                    CollectionDialog.getInstance(mPenupClient, mCollectionDialogCallback).showDialog();
                } else {
                    // Only real collection rows are remembered for restoring after the creation
                    // dialog closes.
                    mCurrentSpinnerPos = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mCollectionLinearLayout.addView(mCollectionSpinner);
    }

    private void setCollectionList() {
        // A new adapter is built for each showing from the list loaded for this launch.
        mCollectionListAdapter = new CollectionListAdapter(mContext);
        mCollectionListAdapter.addAll(mCollectionList);
        mCollectionSpinner.setAdapter(mCollectionListAdapter);
        // Starts on the first real collection. With none, position 0 is the only row, and the
        // listener opens the creation dialog straight away.
        mCollectionSpinner.setSelection(Math.min(1, mCollectionList.size() - 1));
    }

    /**
     * Shows collection names. Layout resource 0 is passed because both view methods build their
     * own TextViews instead of inflating one.
     */
    class CollectionListAdapter extends ArrayAdapter<CollectionResource> {
        private static final int DP_DROPDOWN_PADDING_TOP = 15;
        private static final int DP_DROPDOWN_PADDING_LEFT = 12;
        private static final int DP_DROPDOWN_PADDING_RIGHT = 12;
        private static final int DP_DROPDOWN_PADDING_BOTTOM = 15;

        /**
         * Holds the context given to the constructor, which setCollectionList passes as the
         * dialog's own context.
         */
        private Context mContext;

        public CollectionListAdapter(Context context) {
            super(context, 0);
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);

                TextView title = new TextView(mContext);
                title.setLayoutParams(lp);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setMaxLines(2);
                title.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_SELECTED));

                convertView = title;
            }

            CollectionResource collection = getItem(position);
            ((TextView) convertView).setText(collection.getName());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);

                TextView dropdownItem = new TextView(mContext);
                dropdownItem.setLayoutParams(lp);
                dropdownItem.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                dropdownItem.setSingleLine();
                dropdownItem.setPadding(convertDpToPx(DP_DROPDOWN_PADDING_LEFT),
                        convertDpToPx(DP_DROPDOWN_PADDING_TOP),
                        convertDpToPx(DP_DROPDOWN_PADDING_RIGHT),
                        convertDpToPx(DP_DROPDOWN_PADDING_BOTTOM));

                convertView = dropdownItem;
            }

            TextView holder = (TextView) convertView;
            if (position == 0) {
                holder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dropdown_add_icon_nor, 0, 0, 0);
                holder.setCompoundDrawablePadding(convertDpToPx(DP_ADD_COLLECTION_GAP));
                holder.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_FIRST_ITEM));
            } else {
                holder.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_ITEM));
            }

            CollectionResource collection = getItem(position);
            holder.setText(collection.getName());
            holder.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_COLLECTION_ITEM_TEXT_SIZE));

            return convertView;
        }
    }

    /**
     * Added to the root after the scroll view, so the divider and buttons sit below the scrolling
     * form.
     */
    private void setBottomLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mBottomLinearLayout = new LinearLayout(mContext);
        mBottomLinearLayout.setLayoutParams(lp);
        mBottomLinearLayout.setOrientation(LinearLayout.VERTICAL);

        setHorizontalDividerImageView(mBottomLinearLayout);
        setButtonLinearLayout();

        mRootLinearLayout.addView(mBottomLinearLayout);
    }

    private void setButtonLinearLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mButtonLinearLayout = new LinearLayout(mContext);
        mButtonLinearLayout.setLayoutParams(lp);
        mButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        setCancelButton();
        setVerticalDividerImageView(mButtonLinearLayout);
        setPostButton();

        mBottomLinearLayout.addView(mButtonLinearLayout);
    }

    private void setCancelButton() {
        // Width 0 with weight 1 on both buttons splits the row evenly around the divider.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;

        mCancelButton = new Button(mContext);
        mCancelButton.setLayoutParams(lp);
        mCancelButton.setGravity(Gravity.CENTER);
        mCancelButton.setText(R.string.dialog_cancel);
        mCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        mCancelButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
        mCancelButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mCancelButton.setEnabled(true);
        mCancelButton.setClickable(true);
        mCancelButton.setOnTouchListener(btnTouchListener);

        // Reports USER_CANCELED and then dismisses; dismiss does not fire the cancel listener, so
        // the caller gets one report.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResourceCallback.onCompleted(new ResponseResult(PenupError.getErrorInfo(PenupError.USER_CANCELED)),
                        null);
                dismiss();
            }
        });

        mButtonLinearLayout.addView(mCancelButton);
    }

    private void setPostButton() {
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;

        mPostButton = new Button(mContext);
        mPostButton.setLayoutParams(lp);
        mPostButton.setGravity(Gravity.CENTER);
        mPostButton.setText(R.string.dialog_confirm);
        mPostButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        mPostButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
        mPostButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mPostButton.setEnabled(true);
        mPostButton.setClickable(true);
        mPostButton.setOnTouchListener(btnTouchListener);

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 is the placeholder with no id, so posting does nothing until a real
                // collection is chosen.
                if (mCollectionSpinner.getSelectedItemPosition() == 0) {
                    return;
                }

                String description = mArtworkDescriptionEditText.getText().toString().trim();
                // tags stays empty; tags typed with the tag button stay inside the description
                // text.
                String tags = "";
                String title;
                // The emptiness check happens after trimming, so a title of only spaces gets the
                // default.
                if (mArtworkTitleEditText.getText().toString().trim().equals("")) {
                    title = "Snote";
                } else {
                    title = mArtworkTitleEditText.getText().toString().trim();
                }
                // A spinner position indexes mCollectionList directly, because the adapter was
                // filled from that list in the same order.
                String collectionID = mCollectionList.get(mCollectionSpinner.getSelectedItemPosition()).getId();
                // Both flags come from the one toggle, so downloadable and set-as-wallpaper always
                // hold the same value.
                boolean isDownloadable = (boolean) mSetAsDownloadableTextView.getTag();
                boolean isSetAsWallpaper = (boolean) mSetAsDownloadableTextView.getTag();
                // The format follows the path ending, ignoring case: a path ending in "png" gives
                // PNG and anything else, such as "art.JPG", gives JPEG.
                CompressFormat format = mImageUri.getPath().toLowerCase().endsWith("png") ? CompressFormat.PNG : CompressFormat.JPEG;

                // The collection id goes into the builder's id field.
                ArtworkContext artworkContext = new ArtworkContext.Builder()
                        .format(format).tags(tags).description(description).title(title)
                        .id(collectionID).downloadable(isDownloadable).setAsWallpaper(isSetAsWallpaper).build();

                // The spinner stays up until ArtworkPostCallback dismisses it along with the
                // dialog.
                mProgressDialogHelper.showProgressDialog(false);
                ArtworkApi.postArtwork(mPenupClient, mImageUri, artworkContext, new ArtworkPostCallback(PostDialog.this));
            }
        });
        mButtonLinearLayout.addView(mPostButton);
    }
}
