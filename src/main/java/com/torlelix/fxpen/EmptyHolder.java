/*
 * Declares a final class with no fields or methods.
 */
package com.torlelix.fxpen;

public final class EmptyHolder {
}
