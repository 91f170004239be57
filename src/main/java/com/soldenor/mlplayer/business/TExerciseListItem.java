/*
 * Read-only view of one native exercise record: the constructor sets up its native side,
 * finalization releases it, and each getter fetches one field.
 */
package com.soldenor.mlplayer.business;

/**
 * One exercise of a CMExerciseList.
 */
public class TExerciseListItem {
    public TExerciseListItem()
    {
        nativeConstructor();
    }

    private native void nativeConstructor();
    private native void nativeDestructor();

    /**
     * The native side is released only here, so it stays allocated until the collector finalizes
     * an unreachable item.
     */
    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;

    public native String GetID();

    public native String GetTitle();

    public native String GetCategory();

    public native String GetDesc();

    public native String GetPubdate();

    public native int GetQuestioncount();

    public native int GetCompleteCount();

    public native int GetCurIndex();
}
