/*
 * Read-only view of one native answer option, set up on construction and released on finalization;
 * GetText gives its text, and GetCheck and GetMyAnswer give two separate flags.
 */
package com.soldenor.mlplayer.business;

/**
 * One option of the current question of a CMWrongQuestion.
 */
public class TOption {
    public TOption()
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

    public native String GetText();

    public native boolean GetCheck();

    public native boolean GetMyAnswer();
}
