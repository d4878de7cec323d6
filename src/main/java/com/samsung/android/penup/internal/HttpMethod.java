/*
 * The two request methods a RequestThread can be told to use.
 */
package com.samsung.android.penup.internal;

public enum HttpMethod {
    GET,
    POST
}
