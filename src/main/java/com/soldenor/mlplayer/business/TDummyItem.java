package com.soldenor.mlplayer.business;

/**
 * Placeholder item type of the unused CMMyInfo list natives.
 */
public class TDummyItem {
    public TDummyItem()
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
}
