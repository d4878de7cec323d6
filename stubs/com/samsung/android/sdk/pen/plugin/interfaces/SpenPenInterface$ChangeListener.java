package com.samsung.android.sdk.pen.plugin.interfaces;

/**
 * Stand-in for the S Pen SDK's pen setting listener (a device vendor's SDK), named as the preload
 * pens import it.
 */
public interface SpenPenInterface$ChangeListener {
}
