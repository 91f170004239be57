package com.soldenor.mlplayer.business;

/**
 * A question category, returned by CMQACategory.GetTopItem.
 */
public class CMQACategoryItem {
    /**
     * Wraps the native item that CMQACategory.GetTopItem hands over, without calling a native
     * constructor. finalize still calls nativeDestructor for it.
     */
    protected CMQACategoryItem(int nObj)
    {
        mNativeObj = nObj;
    }

    private native void nativeDestructor();

    protected void finalize() throws Throwable
    {
        nativeDestructor();
    }

    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;

    public native String GetID();

    public native String GetCategoryTitle();
}
