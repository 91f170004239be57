package com.soldenor.mlplayer.business;

/**
 * Enterprise title and slogan, filled by CMLogin.GetEnterpriseInfo for the ID set here.
 */
public class CMEnterpriseInfo {
    public CMEnterpriseInfo()
    {
        nativeConstructor();
    }

    private native void nativeConstructor();
    private native void nativeDestructor();

    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;

    public native String GetTitle();

    public native String GetSlogan();

    public native boolean SetID(String id);
}
