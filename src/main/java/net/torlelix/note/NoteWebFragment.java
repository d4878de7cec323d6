/*
 * Hosts the note web pages in a WebView and ties it to the action bar, the offline view and the
 * JavaScript bridge. onCreateView builds the views, wires NoteWebClient and NoteScriptInterface,
 * whose events reach WebFragmentHandler through NoteWebCallback, and then loads the page named in
 * the arguments or, for the Share page, the URL given to the constructor. Each network check shows
 * either the WebView or the disconnected layout and hides the other. The user image flow goes
 * picker, crop activity, JPEG re-encode, upload, with results returning through onActivityResult
 * and handler messages. onDestroy stops tasks and detaches listeners and the handler.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.upload.NetworkUtils;
import net.torlelix.note.upload.UploadTask;

/**
 * WebView 의 기능을 담당하고 있는 Fragment. 각 화면별 Displey 와 화면이동등의 초기화 작업을 수행한다.
 * UI 관련된 이벤트를 처리하며 ActionBar 의 버튼이벤트와 페이지 타이틀 정보를 처리한다.
 * 서버와 HTTP 통신등을 처리한다.
 * 노트 명령 관련 이벤트를 처리한다.
 */

@SuppressLint("SetJavaScriptEnabled")
public class NoteWebFragment extends Fragment implements ActionBarListener, WebErrorListener 
{
    static final String TAG = "NoteWebFragment";

    /**
     * Argument key that holds the page name; homePage is used when the argument is absent.
     */
    private static final String extraRequestPage = "extra_request_page";
    private static final String homePage = "Featured";

    private static final String emptyString = "";
    static final String mailtoScheme 		= "mailto:";

    /**
     * Set in onPause, so onResume rechecks the network only after a real pause and not on the
     * first resume.
     */
    private boolean wasPaused = false;
    private View rootView;
    ActionBarLayout actionBar;
    private RelativeLayout disconnectedLayout;


    WebView webView;
    NoteWebClient webViewClient;
    NoteScriptInterface scriptInterface;

    private Locale locale;
    private String requestPage;

    InputMethodManager inputMethodManager;

    // Dialog
    NoteDownloader noteDownloader;
    LoadingDialog loadingDialog;

    // User Image
    private static final String cropImageFileName = "crop_image.jpg";
    private static final int cropOutputWidth = 200;
    private static final int cropOutputHeight = 200;
    /**
     * URL that NoteWebCallback.onUserImageUploaded saves as the thumbnail once the page confirms
     * an upload; it is cleared afterwards.
     */
    String pendingUserImageUrl;
    UserImageDownloadTask userImageTask;
    private UploadTask uploadTask;

    // Request codes
    static final int cropImagePickerRequestCode = 97;
    static final int userImageCropRequestCode = 99;

    // ActionBar mode
    static final int actionBarMenuType = 1;
    static final int actionBarBackType = 2;
    static final int actionBarMenuClose = 3;
    static final int actionBarRefreshType = 1;

    // Message
    static final int msgFinish = 1;
    static final int msgToast = 2;
    static final int msgRequestLogin = 3;
    static final int msgShare = 4;
    static final int msgUpdateUserImage = 5;
    static final int msgUploadError = 6;
    static final int msgLoadedPageInfo = 7;
    static final int msgShowLoading = 8;
    static final int msgHideLoading = 9;
    static final int msgMainMenuUpdate = 10;
    static final int msgCloseFragment = 11;

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates the fragment. It is set to null in onDestroy, and NoteWebCallback checks for that.
     */
    Handler messageHandler = new WebFragmentHandler(this);
    private NoteScriptListener callbacks = new NoteWebCallback(this);

    /**
     * Set by the two-argument constructor. It is loaded directly for the Share page and saved by
     * NoteWebCallback.onLoginFinished while it is still non-null.
     */
    String requestUrl;


    public static String getFragmentName() {
        return NoteWebFragment.class.getSimpleName();
    }

    public NoteWebFragment () {
    }

    /**
     * The page name goes into the arguments bundle, while the two-argument constructor's URL lives
     * in a plain field outside the bundle.
     */
    public static NoteWebFragment newInstance(String loadPage) {

        Log.d(TAG, "NewInstance requestPage : " + loadPage);

        Bundle args = new Bundle();
        args.putString(extraRequestPage, loadPage);

        NoteWebFragment fragment = new NoteWebFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public NoteWebFragment (String loadPage, String url) {

        ServerConfig.logDebug(TAG, "NoteWebFragment() - requestPage : " + loadPage + ", url: " + url);

        Bundle args = new Bundle();
        args.putString(extraRequestPage, loadPage);
        setArguments(args);

        requestUrl = url;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The language code of this locale becomes the first path segment in loadRequestedPage.
        locale = getResources().getConfiguration().locale;


        rootView = inflater.inflate(R.layout.fragment_note_web, container, false);

        loadingDialog = new LoadingDialog(getActivity());

        actionBar = (ActionBarLayout)rootView.findViewById(R.id.actionbar);
        actionBar.setActionBarListener(this);

        disconnectedLayout = (RelativeLayout)rootView.findViewById(R.id.layout_disconnected_network);

        webViewClient = new NoteWebClient(getActivity());
        webViewClient.setListener(this);

        scriptInterface = new NoteScriptInterface(getActivity());
        scriptInterface.SetNoteScriptListener(callbacks);

        WebView view = (WebView)rootView.findViewById(R.id.webview_main);
        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(new WebChromeClient());
        // Exposes scriptInterface to page scripts under its own name; JavaScript has to be enabled
        // for the page to call it.
        view.addJavascriptInterface(scriptInterface, scriptInterface.GetInterfaceName());
        view.getSettings().setJavaScriptEnabled(true);

        webView = view;

        // Read and set arguments
        String loadPage = homePage;
        // The argument is read and then cleared, so a later onCreateView on the same instance
        // finds no key and loads homePage. getString falls back to an empty name if the stored
        // value is null.
        Bundle requestData = getArguments();
        if(requestData != null && requestData.containsKey(extraRequestPage)) {
            loadPage = requestData.getString(extraRequestPage, emptyString);

            requestData.clear();
        }

        requestPage = loadPage;
        updateConnectionView();

        // The Share page loads requestUrl itself. Clearing it afterwards keeps onLoginFinished
        // from saving it.
        if(!loadPage.equals("Share"))
            loadRequestedPage(loadPage);
        else
        {
            Log.d(TAG, "onCreateView() - REQUEST_PAGE_SHARE");
            loadUrl(requestUrl);
            requestUrl = null;
        }

        return rootView;
    }


    public void loadRequestedPage(String requestPage)
    {
        // The field must be updated first, because getPageTitle and the mode checks below read the
        // field rather than the parameter.
        if( !this.requestPage.equals(requestPage) ) {
            this.requestPage = requestPage;
        }

        int actionBarMode = actionBarMenuType;
        // Login and Logout pages get a close button; all other pages get the menu button.
        if( this.requestPage.equals("Login") ||
                this.requestPage.equals("Logout") )
            actionBarMode = actionBarMenuClose;

        // The title is null for pages that getPageTitle does not list.
        actionBar.setActionBarState(actionBarMode, getPageTitle(), 1);

        if(this.webView != null) {
            String urlToLoad = NoteUtils.appServerUrl;
            if(this.requestPage.equals("Logout")) {
                urlToLoad += String.format("/%s", this.requestPage);
            }
            else {
                if(this.requestPage.equals("Login")
                        && urlToLoad.startsWith("http://")) {
                    urlToLoad = urlToLoad.replaceFirst("http://", "https://");
                }
                urlToLoad += String.format("/%s/%s", this.locale.getLanguage(), this.requestPage);
            }

            ServerConfig.logDebug(TAG, "RequestLoadPage() - requsetPage: " + this.requestPage + ", load url : " + urlToLoad);
            this.webView.loadUrl(urlToLoad);
        }
    }


    public void loadUrl(String url)
    {
        // Resets the bar to the menu button with an empty title; the page can set its own title
        // later through msgLoadedPageInfo.
        actionBar.setActionBarState(actionBarMenuType, "", 1);

        if(this.webView != null) {
            ServerConfig.logDebug(TAG, "RequestLoadUrl() - load url : " + url);
            this.webView.loadUrl(url);
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");
    }


    /**
     * When online and the WebView was hidden by an earlier offline check, the page is reloaded and
     * the command is not sent. When offline, the disconnected layout replaces the WebView and the
     * action bar is reset.
     */
    public void navigateTo(String command) {
        Log.d(TAG, "RequestOnClickNavigation : " + command);
        if(NoteUtils.isNetworkConnected(getActivity())) {
            if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.GONE)
                disconnectedLayout.setVisibility(View.GONE);

            if(webView != null && webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
                webView.reload();
                Log.d(TAG, "Reload webview because connected network again.");
            }
            else {
                NoteScriptInterface.RequestOnClickNavigation(webView, command);
            }
        }
        else {
            if(webView != null && webView.getVisibility() != View.GONE)
                webView.setVisibility(View.GONE);

            if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.VISIBLE)
                disconnectedLayout.setVisibility(View.VISIBLE);

            updateActionBarState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // Same visibility swap as navigateTo, but with no command to send; a WebView that comes
        // back into view is reloaded.
        if(this.wasPaused) {
            if(NoteUtils.isNetworkConnected(getActivity())) {
                if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.GONE)
                    disconnectedLayout.setVisibility(View.GONE);

                if(webView != null && webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    webView.reload();
                }
            }
            else {
                if(webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);

                if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.VISIBLE)
                    disconnectedLayout.setVisibility(View.VISIBLE);

                updateActionBarState();
            }

            this.wasPaused = false;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause()");
        this.wasPaused = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy()");

        // Running tasks are stopped before the listeners and handler are detached.
        // removeCallbacksAndMessages(null) drops every pending message, including a delayed
        // msgCloseFragment.
        if(userImageTask != null && userImageTask.getStatus() != UserImageDownloadTask.Status.FINISHED) {
            userImageTask.cancel(true);
            userImageTask = null;
        }

        if(uploadTask != null && uploadTask.getStatus() != UploadTask.Status.FINISHED) {
            uploadTask.stop();
            uploadTask = null;
        }

        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

        if(scriptInterface != null) {
            scriptInterface.SetNoteScriptListener(null);
            scriptInterface = null;
        }

        if(webViewClient != null) {
            webViewClient.setListener(null);
            webViewClient.release();
            webViewClient = null;
        }

        if(actionBar != null) {
            actionBar.setActionBarListener(null);
            actionBar = null;
        }

        if(messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    /**
     * Called by NoteWebClient when a page fails to load, so the view falls back to the offline
     * layout if the network is down.
     */
    @Override
    public void onError() {
        Log.d(TAG, "OnLoadPageFail()");
        updateConnectionView();
    }


    private boolean releaseSoftKeyboard() {
        Log.d(TAG, "ReleaseSoftKeyboard()+");

        boolean isKeyboardVisible = false;
        if(inputMethodManager != null && webView != null) {
            IBinder windowToken = webView.getApplicationWindowToken();
            // hideSoftInputFromWindow returns true when the keyboard was showing and a hide was
            // issued. The click handlers then swallow the tap, so the first tap only closes the
            // keyboard.
            isKeyboardVisible = inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }

        return isKeyboardVisible;
    }


    @Override
    public void onLeftButtonClick(int actionBarMode) {
        boolean isKeyboardVisible = releaseSoftKeyboard();
        if( !isKeyboardVisible ) {
            Activity mainActivity = getActivity();
            if( actionBarMode == actionBarMenuType ) {
                Log.d(TAG, "ActionBar menu button - onClick()");
                if(mainActivity instanceof MainActivity) {
                    // A logged-in user whose last thumbnail download failed and is not still
                    // running gets a new download from the stored URL before the side menu opens;
                    // an empty stored URL skips the retry.
                    if(NoteUtils.isLoggedIn(mainActivity) &&  userImageTask != null &&
                            userImageTask.hasError() &&
                            !userImageTask.getStatus().equals(UserImageDownloadTask.Status.RUNNING)) {
                        Log.d(TAG, "OnClickActionMenuButton() - Need to update user image");

                        SharedPreferences prefs = mainActivity.getSharedPreferences("LoginStatePreference", Activity.MODE_PRIVATE);
                        String thumbnailUrl = prefs.getString(NoteUtils.thumbnailUrlKey, emptyString);
                        if(!thumbnailUrl.equals(emptyString)){
                            userImageTask = new UserImageDownloadTask(thumbnailUrl);
                            userImageTask.execute();
                        }
                    }
                    ((MainActivity) mainActivity).showSideMenu();
                }
            }
            else if( actionBarMode == actionBarBackType ) {
                Log.d(TAG, "ActionBar back button - onClick()");
                navigateTo("back");
            }
            else if( actionBarMode == actionBarMenuClose ) {
                Log.d(TAG, "ActionBar close button - onClick()");
                // The close button either closes this fragment in MainActivity or finishes an
                // UploadActivity host.
                if(mainActivity instanceof MainActivity) {
                    ((MainActivity) mainActivity).closeFragmentWithRefresh();
                }
                else if(mainActivity instanceof UploadActivity) {
                    ((UploadActivity) mainActivity).finish();
                }
            }
        }
    }


    @Override
    public void onRightButtonClick(int actionBarMode) {
        boolean isKeyboardVisible = releaseSoftKeyboard();
        if( !isKeyboardVisible ) {
            if( actionBarMode == actionBarRefreshType ) {
                Log.d(TAG, "ActionBar refresh button - onClick()");
                navigateTo("refresh");
            }
        }
    }


    /**
     * Returns 0 when there is no action bar, as after onDestroy.
     */
    public int getActionBarState() {
        int actionBarState = 0;

        if(actionBar != null)
            actionBarState = actionBar.getActionBarState();

        return actionBarState;
    }


    /**
     * The same visibility swap as navigateTo, but without a reload; it runs at view creation and
     * on load errors.
     */
    public void updateConnectionView() {
        if(NoteUtils.isNetworkConnected(getActivity())) {
            if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.GONE)
                disconnectedLayout.setVisibility(View.GONE);

            if(webView != null && webView.getVisibility() != View.VISIBLE)
                webView.setVisibility(View.VISIBLE);
        }
        else {
            if(webView != null && webView.getVisibility() != View.GONE)
                webView.setVisibility(View.GONE);

            if( disconnectedLayout != null && disconnectedLayout.getVisibility() != View.VISIBLE)
                disconnectedLayout.setVisibility(View.VISIBLE);

            updateActionBarState();
        }
    }


    private void updateActionBarState() {

        if(actionBar != null) {
            int calculatedActionBarMode = actionBarMenuType;
            Activity mainActivity = getActivity();
            // Hosts other than MainActivity, and the Login and Logout pages, get the close button.
            // The title is cleared in both cases.
            if( !(mainActivity instanceof MainActivity) ||
                    requestPage.equals("Login") ||
                    requestPage.equals("Logout") )
                calculatedActionBarMode = actionBarMenuClose;

            actionBar.setActionBarState(calculatedActionBarMode, emptyString, 1);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // A picker result goes on to cropImage, and a crop result goes on to uploadUserImage.
            switch(requestCode) {
                case cropImagePickerRequestCode:
                    cropImage(data.getData());
                    break;
                case userImageCropRequestCode:
                    uploadUserImage(data.getData());
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // On a cancelled or failed result for either request, any file at the returned URI's
            // path is deleted so no crop output is left behind.
            if( requestCode == userImageCropRequestCode ||
                    requestCode == cropImagePickerRequestCode ) {
                if(data != null && data.getData() != null) {
                    String imageFilePath = data.getData().getPath();
                    if(StorageManager.fileExists(imageFilePath)) {
                        File imageFile = new File(imageFilePath);
                        imageFile.delete();
                    }
                }
            }
        }
    }


    private void cropImage(Uri originalUri) {
        Log.d(TAG, "GetCropImage()+");

        if(originalUri == null)
            Log.e(TAG, "originalUri is null");
        else {
            // The crop output always goes to crop_image.jpg in the external DCIM folder, which is
            // created if needed, so each crop overwrites the last one.
            final String photoFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM;
            File photoFile = new File(photoFilePath);
            if(!photoFile.exists())
                photoFile.mkdirs();

            String cropFilePath = photoFilePath + File.separator + cropImageFileName;
            File cropFile = new File(cropFilePath);
            Uri cropUri = Uri.fromFile(cropFile);

            Intent cropIntent = new Intent(getActivity(), net.torlelix.note.imagecrop.CropActivity.class);
            cropIntent.setDataAndType(originalUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            // Asks for a 200 by 200 JPEG; aspectX and aspectY both equal 200, which is a 1:1
            // ratio.
            cropIntent.putExtra("outputX", cropOutputWidth);
            cropIntent.putExtra("outputY", cropOutputHeight);
            cropIntent.putExtra("aspectX", cropOutputWidth);
            cropIntent.putExtra("aspectY", cropOutputHeight);
            cropIntent.putExtra("static-rect", false);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            cropIntent.putExtra("title", getResources().getString(R.string.add_profile_image_preview));

            // The crop result returns under userImageCropRequestCode and goes on to
            // uploadUserImage.
            startActivityForResult(cropIntent, userImageCropRequestCode);
        }
    }

    private void uploadUserImage(Uri imageUri) {

        Log.d(TAG, "UploadUserImage()+ uri");

        if(imageUri == null)
            Log.e(TAG, "imageUri is null");
        else {
            final String imageFilePath = imageUri.getPath();
            File imageFile = new File(imageFilePath);
            if(imageFilePath != null) {
                // If decoding succeeds, the file is deleted and rewritten at the same path as JPEG
                // at quality 85. If decoding fails, the file is left as it is and is still
                // uploaded if it exists.
                Bitmap imageBitmap = BitmapFactory.decodeFile(imageFilePath);
                if(imageBitmap != null) {
                    if(imageFile.exists()) {
                        imageFile.delete();
                    }

                    // Re-encode the cropped image as JPEG before uploading
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(imageFile);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try{
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The bitmap is recycled only when the rewritten file exists.
                    if(imageFile.exists())
                        imageBitmap.recycle();

                }

                if( !imageFile.exists() ) {
                    Log.e(TAG, "UploadUserImage upload file is not exists");
                }
                else {
                    // Any loading dialog already showing is replaced with a new one, which stays
                    // up until the upload result arrives.
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    loadingDialog = new LoadingDialog(getActivity());
                    if(loadingDialog != null && !loadingDialog.isShowing())
                        loadingDialog.show();

                    MultipartUploadListener listener = new MultipartUploadListener(this);
                    // Results arrive at MultipartUploadListener; uploadTask is kept so onDestroy
                    // can stop it.
                    uploadTask = NetworkUtils.startUpload(getActivity().getApplicationContext(), imageFilePath, 2, listener);
                }

            }
            else
                Log.e(TAG, "UploadUserImage imageFilePath is null");
        }
    }

    final void updateUserImageInDb(String imageUrl) {

        Log.d(TAG, "UpdateDBUserImage()+ fileName : " + imageUrl);
        SharedPreferences prefs = getActivity().getSharedPreferences("LoginStatePreference", Activity.MODE_PRIVATE);
        // An empty uuid under LoginStatePreference means no one is logged in, so nothing is sent.
        // This method is reached through msgUpdateUserImage.
        String uuid = prefs.getString(NoteUtils.uuidKey, emptyString);
        if(uuid == null || uuid.equals(emptyString))
            Log.e(TAG, "Current state is Logout.");
        else {
            ThumbnailUpdateListener listener = new ThumbnailUpdateListener(this);
            NetworkUtils.startThumbnailUpdate(uuid, imageUrl, listener);
        }
    }


    private String getPageTitle() {
        // Returns null for any page not listed, including Share.
        String title = null;
        if(requestPage.equals("Featured") )
            title = getResources().getString(R.string.side_menu_featured);
        else if( requestPage.equals("Popular") )
            title = getResources().getString(R.string.side_menu_popular);
        else if( requestPage.equals("New") )
            title = getResources().getString(R.string.side_menu_new);
        else if( requestPage.equals("MyProfile") )
            title = getResources().getString(R.string.side_menu_profile);
        else if( requestPage.equals("Login") )
            title = getResources().getString(R.string.side_menu_login);
        else if( requestPage.equals("Logout") )
            title = getResources().getString(R.string.side_menu_logout);

        return title;
    }

}
