/*
 * Java handle for a native home page entry whose title, category, image, type and related-mode
 * values live on the native side. Each getter and setter is a native call. TRootItem.GetChildItem
 * fills an instance of this class that the caller passes in as itemOut. The public constructor
 * calls nativeConstructor, and finalize calls nativeDestructor on collection.
 */
package com.soldenor.mlplayer.business;

public class THomePageItem {
    public THomePageItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup happens here; obj is ignored.
     */
    protected THomePageItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Runs during garbage collection, so the native side outlives the last Java use until the
     * collector gets to it.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    

    public native String GetAnalyze();
    public native boolean SetAnalyze(String analyze);
    
    public native String GetApplyid();
    public native boolean SetApplyid(String applyid);
    
    public native String GetCategoryId();
    public native boolean SetCategoryId(String categoryId);
    
    public native String GetCategoryName();
    public native boolean SetCategoryName(String categoryName);
    
    /**
     * Count and Join cross as ints, and the other values cross as Strings.
     */
    public native int GetCount();
    public native boolean SetCount(int icount);
    
    public native String GetCredit();
    public native boolean SetCredit(String credit);
    
    public native String GetDescription();
    public native boolean SetDescription(String description);
    
    public native String GetId();
    public native boolean SetId(String id);
    
    public native String GetImage();
    public native boolean SetImage(String image);
    
    public native int GetJoin();
    public native boolean SetJoin(int join);
    
    public native String GetRelatedModeId();
    public native boolean SetRelatedModeId(String relatedModeId);
    
    public native String GetRelatedModeType();
    public native boolean SetRelatedModeType(String relatedModeType);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetType();
    public native boolean SetType(String type);
}
