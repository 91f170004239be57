package com.soldenor.mlplayer.business;

/**
 * General engine services: offline state, URLs carrying the session and the cache.
 */
public class CMGeneral {
    public CMGeneral() {
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * True when the application works offline; requests then end with code 8.
     */
    public native boolean IsOffline();
    /**
     * Returns the URL with the session ID of the user added.
     */
    public native String FormatUrlBySID(String url);
    public native boolean ClearCache();

    private native void nativeConstructor();
    private native void nativeDestructor();

    protected int mNativeObj = 0;
}
