package com.sec.penup.account;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.UUID;

/**
 * Stand-in for the sign-in service of the PEN.UP account app (another app, a sign-in service that
 * can't be had here). Bound with the client ID and the scopes, it signs the device's user in at
 * once and answers with the success redirect URL whose fragment holds a new access token, as the
 * app's single sign-on code reads it. It checks no account.
 */
public class LoginService extends Service {
    private static final String SUCCESS_URL = "https://apis.penup.com/success";
    private static final long EXPIRES_IN = 3600;

    private final Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != FIRST_CALL_TRANSACTION)
                return false;
            data.readString();
            data.readString();
            reply.writeNoException();
            reply.writeString(SUCCESS_URL + "#access_token=" + UUID.randomUUID() + "&expires_in=" + EXPIRES_IN);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
