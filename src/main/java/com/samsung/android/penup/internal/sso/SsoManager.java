/*
 * Attempts single sign-on by binding to a login service in another installed app package. Once
 * connected, it sends the client id and space-separated scopes through a raw Binder transaction
 * and reads back a URL whose fragment carries the token and expiry. A complete result is stored in
 * the client's Session, the service is unbound and onConnected fires; an incomplete result or a
 * RemoteException falls back to PenupClient.startWebViewActivity. requestSso drops any earlier
 * binding before binding again.
 */
package com.samsung.android.penup.internal.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.internal.ProgressDialogHelper;

import java.util.ArrayList;

public class SsoManager {
    private static final String PENUP_PACKAGE_NAME = "com.sec.penup";
    private static final String PENUP_LOGIN_SERVICE = "com.sec.penup.account.LoginService";
    private static final String SSO_REDIRECT_URL = "https://apis.penup.com/success";
    Context mContext;
    PenupClient mPenupClient;
    PenupClient.ConnectionCallback mConnectionCallback;
    ProgressDialogHelper mProgressDialogHelper;

    /**
     * ServiceConnection callbacks arrive on the main thread, so the blocking transact below runs
     * there.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Parcel dataIn = Parcel.obtain();
            Parcel dataOut = Parcel.obtain();
            try {
                ArrayList<String> scopeList = mPenupClient.getScopeList();
                String clientId = mPenupClient.getClientId();

                // The service reads these in order: client id first, then the scope string.
                dataIn.writeString(clientId);
                dataIn.writeString(createScopeList(scopeList));

                // Flags 0 makes a synchronous call that blocks until the reply; readException
                // rethrows an exception the service wrote into the reply before the result is
                // read.
                service.transact(IBinder.FIRST_CALL_TRANSACTION, dataIn, dataOut, 0);
                dataOut.readException();

                String accessToken = null;
                long expiresIn = -1;

                String url = dataOut.readString();
                // Same fragment parsing as AuthUtil.parseRedirectUrl, without a state check.
                String[] parsedUrl = url.split("#")[1].split("&");
                for (String t : parsedUrl) {
                    if (t.contains("access_token")) {
                        accessToken = t.split("=")[1];
                    } else if (t.contains("expires_in")) {
                        expiresIn = Long.parseLong(t.split("=")[1]);
                    }
                }

                // Unbinding happens before onConnected; on the fallback path the binding is left
                // in place.
                if (accessToken != null && expiresIn != -1) {
                    mPenupClient.getSession().setAuthResult(mPenupClient.getClientId(), mPenupClient.getScopeList(), accessToken, expiresIn);
                    mPenupClient.unbindService();
                    mConnectionCallback.onConnected();
                } else {
                    mPenupClient.startWebViewActivity();
                }
            } catch (RemoteException e) {
                mPenupClient.startWebViewActivity();
            } finally {
                // Both parcels are recycled on every path, including the fallback ones.
                dataIn.recycle();
                dataOut.recycle();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public SsoManager(PenupClient penupClient, PenupClient.ConnectionCallback connectionCallback) {
        mPenupClient = penupClient;
        mContext = mPenupClient.getContext();
        mConnectionCallback = connectionCallback;
        mProgressDialogHelper = new ProgressDialogHelper(mContext);
    }

    /**
     * Uses a space separator, unlike AuthUtil's "+", e.g. ["a","b"] gives "a b".
     */
    final String createScopeList(ArrayList<String> scopeList) {
        StringBuilder sb = new StringBuilder();

        if (scopeList != null && scopeList.size() != 0) {
            for (String scope : scopeList) {
                sb.append(scope);
                sb.append(" ");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException if the connection is not currently bound.
     */
    public void unbindService() {
        mContext.unbindService(mServiceConnection);
    }

    /**
     * Returns false when no binding was made, e.g. the app is not installed or bindService
     * refuses.
     */
    public boolean requestSso() {
        try {
            // Drops a binding from an earlier request; the exception thrown when nothing is bound
            // is discarded.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
        }


        boolean ssoState = true;

        try {
            Intent intent = new Intent(PENUP_LOGIN_SERVICE);
            intent.setPackage(PENUP_PACKAGE_NAME);
            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later
            // through mServiceConnection.
            if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                ssoState = false;
            }
        } catch (Exception e) {
            ssoState = false;
        }

        return ssoState;
    }
}
