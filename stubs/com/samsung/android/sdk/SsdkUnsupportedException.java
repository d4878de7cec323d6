package com.samsung.android.sdk;

/**
 * Stand-in for the S Pen SDK (a device vendor's SDK): the error that initialization reports for an
 * unsupported vendor (0), device (1) or library state (2 to 4).
 */
public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
