/*
 * Holds one native survey record, set up on construction and released on finalization; its fields
 * are read through getters, and some can also be written back.
 */
package com.soldenor.mlplayer.business;

/**
 * One survey of a CMSurveyList.
 */
public class TSurveyListItem {
    public TSurveyListItem()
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
    /**
     * Each setter writes one field back into the native record and returns a boolean; analyze,
     * complete time and the completion flag have no setter.
     */
    public native boolean SetID(String iD);

    public native String GetTitle();
    public native boolean SetTitle(String title);

    public native String GetDesc();
    public native boolean SetDesc(String desc);

    public native String GetExpiredate();
    public native boolean SetExpiredate(String expiredate);

    public native String GetAnalyze();

    public native String GetCompletetime();

    public native int GetInvitecount();
    public native boolean SetInvitecount(int invitecount);

    public native int GetCompletecount();
    public native boolean SetCompletecount(int completecount);

    public native boolean GetIscomplete();
}
