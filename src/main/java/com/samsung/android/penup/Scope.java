package com.samsung.android.penup;

/**
 * The permissions a client asks for when it connects.
 */
public enum Scope {
    READ_MY_RESOURCES("read_my_resources"),
    READ_RESOURCES("read_resources"),
    POST_RESOURCES("post_resources");

    private final String mScope;

    Scope(String scope) {
        mScope = scope;
    }

    public String getScope() {
        return mScope;
    }
}
