/*
 * Java handle for a native root category that holds child home page entries on the native side.
 * ChildItemCount reports how many children there are, and GetChildItem fills a caller-supplied
 * THomePageItem. The public constructor calls nativeConstructor, and finalize calls
 * nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TRootItem {
    public TRootItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup; obj is ignored.
     */
    protected TRootItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetCategoryId();
    public native boolean SetCategoryId(String categoryId);
    
    public native String GetCategoryName();
    public native boolean SetCategoryName(String categoryName);
    
    public native String GetType();
    public native boolean SetType(String type);
    
    public native int ChildItemCount();
    
    /**
     * The caller creates the THomePageItem and passes it in, and native code fills it; the boolean
     * is the native call's result.
     */
    public native boolean GetChildItem(int pos, THomePageItem itemOut);
    
    public native TRootItem CopyFromTRootItem(TRootItem in);

}
