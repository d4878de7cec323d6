package com.samsung.android.penup;

/**
 * The outcome of a request: a code and a message. Only SUCCESS is a success.
 */
public class ResponseResult {
    public static final int SUCCESS = 200;

    private final int mCode;
    private final String mMessage;

    public ResponseResult(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public ResponseResult(PenupError error) {
        this(error.mCode, error.mMessage);
    }

    public boolean isSuccess() {
        return mCode == SUCCESS;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
