package com.samsung.android.penup.model;

/**
 * A resource of the PEN.UP server, known by its id.
 */
public interface Resource extends Cloneable {
    String getId();

    Resource clone();
}
