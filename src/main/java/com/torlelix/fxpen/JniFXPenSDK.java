/*
 * Loads the native FxPenSDK library once when the class initializes and exposes a native
 * multisampled framebuffer texture call; a load failure is only printed.
 */
package com.torlelix.fxpen;

public class JniFXPenSDK {
	static {
        try
        {
            System.loadLibrary("FxPenSDK");
        } 
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
	}
	
	public static native void glFramebufferTexture2DMultisample(int target, int attachment, int textarget, int texture, int level, int samples);
	
}
