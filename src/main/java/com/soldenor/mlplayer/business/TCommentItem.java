/*
 * Read-only view of one native comment record: the constructor sets up its native side,
 * finalization releases it, and each getter fetches one field from it.
 */
package com.soldenor.mlplayer.business;

/**
 * One comment of a CMComment list.
 */
public class TCommentItem {
    public TCommentItem()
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

    public native String GetID();

    public native String GetComment();

    public native String GetDatetime();

    public native String GetFullName();

    public native String GetHeadImage();

    /**
     * A liked flag, kept apart from the pv and reply counts.
     */
    public native boolean GetIsLiked();

    public native int Getpv();

    public native int Getreply();
}
