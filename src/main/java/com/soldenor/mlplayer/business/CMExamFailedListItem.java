package com.soldenor.mlplayer.business;

/**
 * An exam whose answers could not be committed; kept by CMExamFailedList for a retry.
 */
public class CMExamFailedListItem {
    public CMExamFailedListItem()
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
    public native boolean SetID(String iD);

    public native String GetTitle();
    public native boolean SetTitle(String title);

    public native boolean SetCommitTime(String commitTime);
}
