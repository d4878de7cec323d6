package com.samsung.android.penup;

import android.content.Context;

import java.util.ArrayList;

/**
 * This class is building class of {@link PenupClient}.
 */
public final class PenupClient$Builder {
    private final Context mContext;
    private String mClientId = null;
    private PenupClient$ConnectionCallback mConnectionCallback = null;
    private ArrayList<String> mScopeList;

    /**
     * This method constructs an object with an application context.<br>
     *
     * @param context An application context.
     */
    public PenupClient$Builder(Context context) {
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
     * @return {@link PenupClient$Builder} instance.
     */
    public PenupClient$Builder setCallback(PenupClient$ConnectionCallback callback) {
        mConnectionCallback = callback;
        return this;
    }

    /**
     * This method sets client ID.
     *
     * @param clientId A client ID.
     * @return {@link PenupClient$Builder} instance.
     */
    public PenupClient$Builder setClientId(String clientId) {
        mClientId = clientId;
        return this;
    }

    /**
     * This method sets scopes.
     *
     * @param scope A {@link com.samsung.android.penup.Scope} instance.
     * @return {@link PenupClient$Builder} instance.
     */
    public PenupClient$Builder addScope(Scope scope) {
        // Duplicates are kept. scope must not be null.
        mScopeList.add(scope.getScope());
        return this;
    }

}
