/*
 * Holds one native Q&A question record, set up on construction and released on finalization;
 * getters read its text, category, questioner, picture links, flags and counts.
 */
package com.soldenor.mlplayer.business;

/**
 * One question of a CMQAList. PV, Value, Answercount and Attention are ints.
 */
public class TQAItem {
    public TQAItem()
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

    public native String GetQuestion();

    public native String GetQcategorytitle();

    public native String GetPubdate();

    public native String GetQuestioner_username();

    public native String GetQuestioner_fullname();

    public native String GetQuestioner_icon();

    public native String GetPic_url();

    public native String GetThumburl();

    public native boolean GetIsanonymity();

    public native boolean GetIsresolved();
    /**
     * Only the resolved flag, PV and answer count have setters, each returning a boolean; every
     * other field can only be read from Java.
     */
    public native boolean SetIsresolved(boolean isresolved);

    public native int GetPV();
    public native boolean SetPV(int pV);

    public native int GetValue();

    public native int GetAnswercount();
    public native boolean SetAnswercount(int answercount);

    public native int GetAttention();
}
