/*
 * Builds error results raised by the client. getErrorInfo gives USER_CANCELED its own message and
 * every other code the unknown-error message. ResponseResult reads the package-private fields.
 */
package com.samsung.android.penup;

/**
 * Errors raised by the client itself rather than by the server.
 */
public final class PenupError {
    public static final int USER_CANCELED = 2000;

    final int mCode;
    final String mMessage;

    private PenupError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public static PenupError getErrorInfo(int code) {
        switch (code) {
        case USER_CANCELED:
            return new PenupError(code, "The user canceled.");
        default:
            return new PenupError(code, "The unknown error occurred.");
        }
    }
}
