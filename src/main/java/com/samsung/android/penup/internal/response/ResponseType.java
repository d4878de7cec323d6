package com.samsung.android.penup.internal.response;

/**
 * The kind of resource a response holds. List types come in pages.
 */
public enum ResponseType {
    TAG(false),
    TAG_LIST(true),
    ARTWORK(false),
    COLLECTION(false),
    COLLECTION_LIST(true);

    private final boolean mIsList;

    ResponseType(boolean isList) {
        mIsList = isList;
    }

    public boolean isResponseListType() {
        return mIsList;
    }
}
