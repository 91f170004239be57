package com.soldenor.mlplayer.business;

/**
 * Node of the category tree; children are copied into the item passed to GetChildItem.
 */
public class CMCategoryItem {
    public CMCategoryItem()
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

    public native int GetGroupID();

    public native String GetID();

    public native int GetItemcount();

    public native String GetTitle();

    public native String GetType();

    public native int ChildItemCount();

    public native boolean GetChildItem(int nIndex, CMCategoryItem pItem);
}
