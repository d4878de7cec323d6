package com.samsung.android.sdk.pen.util;

/**
 * Stand-in for the S Pen SDK's error helper (a device vendor's SDK): no native engine records
 * errors here, so the last error is always 0, and a reported error is thrown unchecked.
 */
public class SpenError {

    public static int getError() {
        return 0;
    }

    public static void ThrowUncheckedException(int error, String message) {
        throw new IllegalStateException("S Pen error " + error + ": " + message);
    }
}
