/*
 * Java handle for a native subject list entry with ID, title, image, description, category name
 * and credit, all Strings read and written through native calls. The public constructor calls
 * nativeConstructor, and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TSubjectListiItem {
    public TSubjectListiItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is ignored and nativeConstructor is not called.
     */
    protected TSubjectListiItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Cleanup waits for garbage collection.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetId();
    public native boolean SetId(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetImage();
    public native boolean SetImage(String image);
    
    public native String GetDescription();
    public native boolean SetDescription(String description);
    
    public native String GetCategoryname();
    public native boolean SetCategoryname(String categoryname);
    
    /**
     * Credit crosses as a String, not as a number.
     */
    public native String GetCredit();
    public native boolean SetCredit(String credit);
}
