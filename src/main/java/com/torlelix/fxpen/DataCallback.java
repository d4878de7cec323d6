/*
 * Callback that receives a loaded page's index together with its text data.
 */
package com.torlelix.fxpen;

public interface DataCallback {
    	void onPageLoaded(int index, TextData td);
    }
