/*
 * Read-only view of one native question record, set up on construction and released on
 * finalization; getters give its type code, texts, answer strings and three flags.
 */
package com.soldenor.mlplayer.business;

/**
 * One question of a CMWrongQuestion (exam, exercise or wrong-question book).
 */
public class TQuestionItem {
    public TQuestionItem()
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

    public native int GetType();

    public native String GetQuestion();

    public native String GetDescription();

    /**
     * GetAnswer, GetMyAnswer and GetRightAnswer are three separate natives, so each answer string
     * is read on its own.
     */
    public native String GetAnswer();

    public native String GetMyAnswer();

    public native String GetRightAnswer();

    public native boolean GetQuestionItemChecked();

    public native boolean GetsChecked();

    public native boolean GetsWrong();
}
