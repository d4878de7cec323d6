package com.samsung.android.penup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.samsung.android.penup.internal.Validator;
import com.samsung.android.penup.internal.dialog.AuthDialog;
import com.samsung.android.penup.internal.session.Session;
import com.samsung.android.penup.internal.sso.SsoManager;

import java.util.ArrayList;

/**
 * This class is used to connect to the PEN.UP server.<br>
 *     This class manages the authentication by requesting single sign-on or launching the authentication dialog.<br>
 *     To use this class, call {@link com.samsung.android.penup.PenupClient.Builder#Builder(android.content.Context)} to construct an object.<br>
 * example :
 * <pre>
 *  penupClient = new PenupClient.Builder(getApplicationContext())
 *                  .setClientId(CLIENT_ID)
 *                  .setCallback(callback)
 *                  .addScope(scope)
 *                  .build();
 *  if(!penupClient.isConnected())
 *      penupClient.connect();
 * </pre>
 */
public final class PenupClient {

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class, so
     * the toast is shown on that thread. msg.obj must be a Context.
     */
    static Handler sNetworkErrorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only NETWORK_ERROR is handled; any other message is ignored.
            switch (msg.what) {
                case ConnectionResult.NETWORK_ERROR:
                    Toast.makeText((Context) msg.obj, "The network connection error occurred.",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    // There is no reason to keep a public empty constructor because the builder is
    // designated for instantiation.
    private PenupClient() {

    }

    private final Object lock = new Object();

    private Context mContext;
    private String mClientId;
    ConnectionCallback mConnectionCallback;
    private ArrayList<String> mScopeList;
    private Session mSession;
    private AuthDialog mAuthDialog;
    private SsoManager mSsoManager;

    /**
     * A NullPointerException while creating the session, dialog or SSO manager is rethrown as
     * IllegalStateException, which build() passes on to the caller.
     */
    PenupClient(Context context, String clientId, ArrayList<String> scopeList, ConnectionCallback callback) {
        mContext = context;
        mClientId = clientId;
        mConnectionCallback = callback;
        // The client keeps its own copy, so scopes added to the builder later do not change this
        // client's list.
        mScopeList = new ArrayList<String>();
        mScopeList.addAll(scopeList);

        try {
            mSession = new Session(mContext, clientId, scopeList);
            mAuthDialog = new AuthDialog(this, mConnectionCallback);
            mSsoManager = new SsoManager(this, mConnectionCallback);
        } catch (NullPointerException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * The client calls <b>connect</b> to connect to the PEN.UP server. Note that the client should
     * register {@link com.samsung.android.penup.PenupClient.ConnectionCallback} to call this method.<br>
     * If the network is connected, the session is cleared and single sign-on is requested;
     * if that request is not made, the authentication dialog is launched.
     * Otherwise a network error is reported.
     *
     */
    public void connect() {
        // One lock serializes connect, disconnect, getSession and isConnected.
        synchronized (lock) {
            if (Validator.isNetworkConnected(mContext)) {
                // Any existing session is cleared before a new authentication starts.
                mSession.clear();
                // The dialog is launched only when requestSso returns false.
                if (!mSsoManager.requestSso())
                    mAuthDialog.launchAuthDialog();
            } else {
                // When offline, no authentication is attempted and the connection callback is not
                // invoked here. Only the error toast is posted through sNetworkErrorHandler.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        sNetworkErrorHandler.obtainMessage(ConnectionResult.NETWORK_ERROR, mContext).sendToTarget();
                    }
                }).start();
            }
        }
    }

    /**
     * The client calls <b>disconnect</b> to disconnect from the PEN.UP server.
     * This method clears the session and removes the cookie of the authentication dialog. <br>
     * If the client want to use again, the client should connect by calling {@link #connect()}.
     */
    public void disconnect() {
        synchronized (lock) {
            mSession.clear();
            mAuthDialog.removeCookie();
        }
    }

    /**
     * This method is used to access session infomation.<br>
     *
     * @return The {@link com.samsung.android.penup.internal.session.Session} instance
     */
    public Session getSession() {
        synchronized (lock) {
            return mSession;
        }
    }

    /**
     * This method is used to get context of the client.
     *
     * @return The client application context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * This method is used to get client ID of the client.
     *
     * @return The client ID.
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * This method is used to get scope list.
     *
     * @return The scope list.
     */
    public ArrayList<String> getScopeList() {
        // This returns the internal list itself, so a caller's changes also affect checkScope.
        return mScopeList;
    }

    /**
     * This method is used to check scope.
     *
     * @param scope The specified scope.
     * @return true if it is existed, otherwise false.
     */
    public boolean checkScope(Scope scope) {
        // The match is on the scope string, so scope must not be null.
        return mScopeList.contains(scope.getScope());
    }

    /**
     * This method is used to check the connection.
     *
     * @return A boolean indicating the connection.
     */
    public boolean isConnected() {
        // This is true exactly when the session holds an access token. No server round trip is
        // made.
        synchronized (lock) {
            boolean isConnected = false;
            if (mSession.checkAccessToken())
                isConnected = true;
            return isConnected;
        }
    }

    /**
     * Unbinds the single sign-on service once its token has been taken.
     */
    public void unbindService() {
        mSsoManager.unbindService();
    }

    /**
     * Falls back to the authentication dialog when single sign-on gives no token.
     */
    public void startWebViewActivity() {
        mAuthDialog.launchAuthDialog();
    }

    /**
     * This class is building class of {@link PenupClient}.
     */
    public static final class Builder {
        private final Context mContext;
        private String mClientId = null;
        private ConnectionCallback mConnectionCallback = null;
        private ArrayList<String> mScopeList;

        /**
         * This method constructs an object with an application context.<br>
         *
         * @param context An application context.
         */
        public Builder(Context context) {
            // The context is checked here, at construction, rather than in build().
            if (context == null)
                throw new IllegalArgumentException("The context is null.");
            mContext = context;
            mScopeList = new ArrayList<String>();
        }

        /**
         * This method constructs an object with clientId, scopeList and connection callback.<br>
         *
         * @return {@link PenupClient} instance.
         */
        public PenupClient build() {
            // build() throws IllegalStateException unless the client ID is non-empty, a callback is
            // set and at least one scope was added.
            if (mClientId == null || mClientId.length() == 0)
                throw new IllegalStateException("The client ID is null or empty.");

            if (mConnectionCallback == null)
                throw new IllegalStateException("The connection callback is null.");

            if (mScopeList.size() == 0)
                throw new IllegalStateException("The scope is not added.");

            // An IllegalStateException from the constructor reaches the caller unchanged.
            try {
                return new PenupClient(mContext, mClientId, mScopeList, mConnectionCallback);
            } catch (IllegalStateException e) {
                throw e;
            }
        }

        /**
         * This method sets callback.
         *
         * @param callback An implemented ConnectionCallback instance.
         * @return {@link Builder} instance.
         */
        public Builder setCallback(ConnectionCallback callback) {
            mConnectionCallback = callback;
            return this;
        }

        /**
         * This method sets client ID.
         *
         * @param clientId A client ID.
         * @return {@link Builder} instance.
         */
        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        /**
         * This method sets scopes.
         *
         * @param scope A {@link com.samsung.android.penup.Scope} instance.
         * @return {@link Builder} instance.
         */
        public Builder addScope(Scope scope) {
            // Duplicates are kept. scope must not be null.
            mScopeList.add(scope.getScope());
            return this;
        }

    }

    /**
     * The callback through which the client hears the result of {@link #connect()}.
     */
    public interface ConnectionCallback {
        void onConnected();

        void onConnectionFailed(ResponseResult responseResult);
    }
}
