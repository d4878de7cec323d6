package net.torlelix.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript 콜백을 받는 클래스 (웹에서 java로 넘어오는 콜백)
 */
public class NoteScriptInterface {
    public static final int SHARE_TYPE_EMAIL = 0;
    public static final int SHARE_TYPE_FACEBOOK = 1;

    private static final String TAG = "NoteScriptInterface";

    private final String INTERFACE_NAME = "AndroidNote";

    private final String TOKEN_SHARE_DATA = ",";
    private final String INSTALL_APP_NAME_LINE = "line";
    private final String INSTALL_APP_NAME_KAKAO = "kakao";
    private final String INSTALL_APP_NAME_EMAIL = "email";
    private final String INSTALL_APP_NAME_FACEBOOK = "facebook";

    /* JSON parsing Key */
    // Login
    private final String JSON_USER_STATUS = "status";
    private final String JSON_USER_NICKNAME = "nickname";
    private final String JSON_USER_UUID = "uuid";
    private final String JSON_USER_EMAIL = "email";
    private final String JSON_USER_THUMBNAIL_URL = "thumbnail";

    private NoteScriptListener mScriptListener;

    // 로그인 정보 저장 및 설치 앱 확인에 사용하는 context
    private Context mContext;

    /**
     * constructor.
     * <p/>
     * <pre>
     * context는 로그인 정보 저장과 설치된 앱 확인에 사용된다.
     * </pre>
     *
     * @param context - Context
     */
    public NoteScriptInterface(Context context) {
        Log.i(TAG, "NoteScriptInterface");
        mContext = context;
    }

    /**
     * @return 실제 javascript 에서 인터페이스를 쓰기 위해 인터페이스 이름을 판별해주는 values
     */
    public String GetInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * 리스너 설정하기
     *
     * @param listener listener
     */
    public void SetNoteScriptListener(NoteScriptListener listener) {
        mScriptListener = listener;
    }

    /**
     * 로그인 성공 시 호출되는 함수.
     *
     * <pre>
     * JSON key : user values
     * </pre>
     *
     * @param jsonData : 로그인 후 얻어온 user values
     */
    @JavascriptInterface
    public void OnLoginFinish(String jsonData) {
        Log.d(TAG, "OnLoginFinish()+");
        ServerConfig.logDebug(TAG, "jsonData : " + jsonData);

        String status = null;
        String nickname = null;
        String userUUID = null;
        String userEmail = null;
        String thumbnail = null;

        if (jsonData != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonData);

                if (jsonObj.has(JSON_USER_STATUS)) {
                    status = jsonObj.getString(JSON_USER_STATUS);
                }

                if (jsonObj.has(JSON_USER_NICKNAME)) {
                    nickname = jsonObj.getString(JSON_USER_NICKNAME);
                }
                if (jsonObj.has(JSON_USER_UUID)) {
                    userUUID = jsonObj.getString(JSON_USER_UUID);
                }
                if (jsonObj.has(JSON_USER_EMAIL)) {
                    userEmail = jsonObj.getString(JSON_USER_EMAIL);
                }
                if (jsonObj.has(JSON_USER_THUMBNAIL_URL)) {
                    thumbnail = jsonObj.getString(JSON_USER_THUMBNAIL_URL);
                }

                SharedPreferences.Editor editor = mContext.getSharedPreferences("LoginStatePreference"
                        , Context.MODE_PRIVATE).edit();
                if (nickname != null && nickname.length() > 0)
                    editor.putString(NoteUtils.nicknameKey, nickname);
                if (userUUID != null && userUUID.length() > 0)
                    editor.putString(NoteUtils.uuidKey, userUUID);
                if (userEmail != null && userEmail.length() > 0)
                    editor.putString(NoteUtils.emailKey, userEmail);
                if (thumbnail != null && thumbnail.length() > 0)
                    editor.putString(NoteUtils.thumbnailUrlKey, thumbnail);
                if (status != null && status.length() > 0)
                    editor.putString(NoteUtils.statusKey, status);
                editor.commit();

                new UserImageDownloadTask(thumbnail).execute();

                if (mScriptListener != null) {
                    mScriptListener.onLoginFinished();
                }
            } catch (JSONException e) {
                Log.e(TAG, "ERROR :: JSONException");
                e.printStackTrace();
            }
        }
    }

    /**
     * 로그아웃 완료 되었을 때 호출되는 함수.
     */
    @JavascriptInterface
    public void OnLogoutFinish() {
        Log.d(TAG, "OnLogoutFinish()+");

        SharedPreferences.Editor editor = mContext.getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE).edit();
        editor.putString(NoteUtils.nicknameKey, "");
        editor.putString(NoteUtils.uuidKey, "");
        editor.putString(NoteUtils.emailKey, "");
        editor.putString(NoteUtils.thumbnailUrlKey, "");
        editor.putString(NoteUtils.statusKey, "");
        editor.commit();

        new UserImageDownloadTask(null).execute();

        if (mScriptListener != null) {
            mScriptListener.onLogoutFinished();
        }
    }

    /**
     * 로그인을 요청하는 경우 호출되는 함수.
     *
     * @param url : 로그인 요청 url
     */
    @JavascriptInterface
    public void OnRequestLogin(String url) {
        Log.d(TAG, "OnRequestLogin()+");
        ServerConfig.logDebug(TAG, "url : " + url);

        if (mScriptListener != null) {
            mScriptListener.onLoginRequested(url);
        }
    }

    /**
     * 웹에서 알림 메세지를 보낼 때 호출되는 함수.
     *
     * @param message : 알림 메세지
     */
    @JavascriptInterface
    public void OnAlert(String message) {
        Log.d(TAG, "OnAlert()+");
        ServerConfig.logDebug(TAG, "message : " + message);

        if (mScriptListener != null && message != null) {
            mScriptListener.onAlert(message);
        }
    }

    /**
     * 노트 다운로드 시작 시 호출되어 mScriptListener에 알린다. (lockFlag는 "N")
     *
     * @param url         : URL
     * @param isSave      : 새 다운로드인지 판별 ("Y" / "N")
     * @param fileVersion : 파일버전
     * @param appVersion  : App버전
     */
    @JavascriptInterface
    public void OnNoteDownloadStart(String url, String isSave, String fileVersion, String appVersion) {
        OnNoteDownloadStart(url, isSave, fileVersion, appVersion, "N");
    }

    /**
     * 노트 다운로드 시작 시 호출되어 mScriptListener에 알린다.
     *
     * @param url         : URL
     * @param isSave      : 새 다운로드인지 판별 ("Y" / "N")
     * @param fileVersion : 파일버전
     * @param appVersion  : App버전
     * @param lockFlag    : 잠금여부 ("Y" / "N")
     */
    @JavascriptInterface
    public void OnNoteDownloadStart(String url, String isSave, String fileVersion, String appVersion, String lockFlag) {
        boolean isNewSave = false;
        if (isSave.equals("Y")) {
            isNewSave = true;
        } else if (isSave.equals("N")) {
            isNewSave = false;
        } else {
            ServerConfig.logError(TAG, "OnNoteDownloadStart() isNewDownload is wrong type!");
            ServerConfig.logError(TAG, "OnNoteDownloadStart() :: url = " + url + ", isNewDownload = "
                    + isSave + " fileVersion = " + fileVersion + ", appVersion = " + appVersion
                    + ", lockFlag = " + lockFlag);
            return;
        }

        int fileVersionInt = 0;
        int appVersionInt = 0;
        int lockFlagInt = 0;

        try {
            fileVersionInt = Integer.parseInt(fileVersion);
        } catch (Exception e) {
            ServerConfig.logError(TAG, "OnNoteDownloadStart() fileVersion is wrong type!");
            ServerConfig.logError(TAG, "OnNoteDownloadStart() :: url = " + url + ", isNewDownload = "
                    + isSave + " fileVersion = " + fileVersion + ", appVersion = " + appVersion
                    + ", lockFlag = " + lockFlag);
            return;
        }

        try {
            appVersionInt = Integer.parseInt(appVersion);
        } catch (Exception e) {
            ServerConfig.logError(TAG, "OnNoteDownloadStart() appVersion is wrong type!");
            ServerConfig.logError(TAG, "OnNoteDownloadStart() :: url = " + url + ", isNewDownload = "
                    + isSave + " fileVersion = " + fileVersion + ", appVersion = " + appVersion
                    + ", lockFlag = " + lockFlag);
            return;
        }

        if (lockFlag.equals("Y")) {
            lockFlagInt = 0;
        } else if (lockFlag.equals("N")) {
            lockFlagInt = 2;
        } else {
            ServerConfig.logError(TAG, "OnNoteDownloadStart() lockFlag is wrong type!");
            ServerConfig.logError(TAG, "OnNoteDownloadStart() :: url = " + url + ", isNewDownload = "
                    + isSave + " fileVersion = " + fileVersion + ", appVersion = " + appVersion
                    + ", lockFlag = " + lockFlag);
            return;
        }

        if (mScriptListener != null && url != null) {
            mScriptListener.onNoteDownloadStart(url, isNewSave, fileVersionInt, appVersionInt, lockFlagInt);

        } else {
            ServerConfig.logError(TAG, "OnNoteDownloadStart() mScriptListener is null or url is null");
            ServerConfig.logError(TAG, "OnNoteDownloadStart() :: url = " + url + ", isNewDownload = "
                    + isSave + " fileVersion = " + fileVersion + ", appVersion = " + appVersion
                    + ", lockFlag = " + lockFlag);
        }
    }

    /**
     * 유저 이미지 Upload 진행시 호출
     */
    @JavascriptInterface
    public void OnUserImageUploadStart() {
        Log.d(TAG, "OnUserImageUploadStart()+");

        if (mScriptListener != null) {
            mScriptListener.onUserImageUploadStart();
        }
    }

    /**
     * 공유 가능한 앱 목록을 콤마로 구분해 반환한다.
     * <p/>
     * line, kakao는 설치된 경우에만 포함되고 email, facebook은 항상 포함된다.
     */
    @JavascriptInterface
    public String OnShareAppList() {
        Log.d(TAG, "OnShareAppList()+");

        StringBuilder appListBuilder = null;

        if (NoteUtils.isPackageInstalled(mContext, "jp.naver.line.android")) {
            appListBuilder = new StringBuilder(INSTALL_APP_NAME_LINE);
        }
        if (NoteUtils.isPackageInstalled(mContext, "com.kakao.talk")) {
            if (appListBuilder != null) {
                appListBuilder.append(TOKEN_SHARE_DATA);
                appListBuilder.append(INSTALL_APP_NAME_KAKAO);
            } else {
                appListBuilder = new StringBuilder(INSTALL_APP_NAME_KAKAO);
            }
        }
        if (appListBuilder != null) {
            appListBuilder.append(TOKEN_SHARE_DATA);
            appListBuilder.append(INSTALL_APP_NAME_EMAIL);
            appListBuilder.append(TOKEN_SHARE_DATA);
            appListBuilder.append(INSTALL_APP_NAME_FACEBOOK);
        } else {
            appListBuilder = new StringBuilder(INSTALL_APP_NAME_EMAIL);
            appListBuilder.append(TOKEN_SHARE_DATA);
            appListBuilder.append(INSTALL_APP_NAME_FACEBOOK);
        }

        return appListBuilder.toString();
    }

    /**
     * @param keyUrl   - url
     * @param noteName - 노트 이름
     */
    @JavascriptInterface
    public void OnEmailShared(String keyUrl, String noteName) {
        Log.d(TAG, "OnEmailShared()+");
        ServerConfig.logDebug(TAG, "url : " + keyUrl + ", userName : " + noteName);

        if (mScriptListener != null) {
            mScriptListener.onShared(SHARE_TYPE_EMAIL, keyUrl, noteName);
        }
    }

    /**
     * 페이스북으로 공유 할 때 최종 공유 후 결과값 받는다.
     *
     * @param keyUrl - shared url
     */
    @JavascriptInterface
    public void OnFacebookShared(String keyUrl) {
        Log.d(TAG, "OnFacebookShared()+");
        ServerConfig.logDebug(TAG, "url : " + keyUrl);

        if (mScriptListener != null) {
            mScriptListener.onShared(SHARE_TYPE_FACEBOOK, keyUrl, null);
        }
    }

    /**
     * 로딩 다이얼로그를 보여주도록 리스너에 알린다.
     */
    @JavascriptInterface
    public void OnStartLoadingDialog() {
        Log.d(TAG, "OnStartLoadingDialog()+");

        if (mScriptListener != null) {
            mScriptListener.onStartLoadingDialog();
        }
    }

    /**
     * 로딩 다이얼로그를 숨기도록 리스너에 알린다.
     */
    @JavascriptInterface
    public void OnStopLoadingDialog() {
        Log.d(TAG, "OnStopLoadingDialog()+");

        if (mScriptListener != null) {
            mScriptListener.onStopLoadingDialog();
        }
    }

    /**
     * javascript 에서 앱 인터페이스가 있는지 확인해주는 함수
     *
     * @return 인터페이스 이름
     */
    @JavascriptInterface
    public String OnCheckAppInterface() {
        Log.d(TAG, "OnCheckAppInterface()+");

        return INTERFACE_NAME;
    }

    /**
     * 노트 페이지 로드를 요청했을 때 호출
     *
     * @param jsonData - json 데이터
     */
    @JavascriptInterface
    public void OnNoteLoadPage(String jsonData) {
        Log.d(TAG, "OnNoteLoadPage()+");
        ServerConfig.logDebug(TAG, "jsonData : " + jsonData);

        if (mScriptListener != null && jsonData != null) {
            mScriptListener.onNoteLoadPage(jsonData);
        }
    }

    /**
     * 메인 페이지 로드를 요청했을 때 호출
     */
    @JavascriptInterface
    public void OnLoadMainPage() {
        Log.d(TAG, "OnLoadMainPage()+");

        if (mScriptListener != null) {
            mScriptListener.onLoadMainPage();
        }
    }

    /**
     * 유저 이미지 업로드 성공여부를 리스너에 알린다.
     */
    @JavascriptInterface
    public void OnSuccessUploadUserImage(boolean isSuccess) {
        Log.d(TAG, "OnSuccessUploadUserImage()+");
        ServerConfig.logDebug(TAG, "success : " + isSuccess);

        if (mScriptListener != null) {
            mScriptListener.onUserImageUploaded(isSuccess);
        }
    }

    /**
     * 노트 다운로드 완료를 웹측에 알린다. (WebView 스레드에서 실행)
     *
     * @param webView 콜백을 받을 WebView
     */
    public static void RequestOnNoteDownloadFinish(WebView webView) {
        Log.d(TAG, "RequestOnNoteDownloadFinish()+");

        webView.post(new NoteDownloadFinishRunnable(webView));
    }

    /**
     * 유저 이미지 업로드 완료를 웹측에 알린다.
     *
     * @param webView  : real caller
     * @param fileName : uploaded file name
     * @param width    : image width
     * @param height   : image height
     */
    public static void RequestOnUserImageUploadFinish(WebView webView, String fileName, String width, String height) {
        Log.d(TAG, "RequestOnUserImageUploadFinish()+");
        ServerConfig.logDebug(TAG, "fileName : " + fileName + ", width : " + width + ", height : " + height);

        webView.post(new UserImageUploadRunnable(fileName, width, height, webView));
    }

    /**
     * 사이드 메뉴 item 이 클릭 되었을 때 웹측에 알린다.
     *
     * @param menuName 클릭한 메뉴
     */
    public static void RequestOnClickNavigation(WebView webView, String menuName) {
        Log.d(TAG, "RequestOnClickNavigation()+");
        ServerConfig.logDebug(TAG, "item : " + menuName);

        webView.post(new NavigationClickRunnable(menuName, webView));
    }
}
