package com.samsung.android.penup;

/**
 * Result codes of a connection attempt.
 */
public final class ConnectionResult {
    public static final int NETWORK_ERROR = 9000;

    private ConnectionResult() {}
}
