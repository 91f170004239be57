/*
 * Java handle for a native plan list entry. Each Get/Set pair is a native call, and each setter
 * returns the native boolean result. The public constructor calls nativeConstructor, while the
 * protected int constructor does no native setup, and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TPlanListItem {
    public TPlanListItem()
    {
    	nativeConstructor();
    }
    
    /**
     * Constructs without native setup; obj is unused.
     */
    protected TPlanListItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Runs when the collector reclaims the object.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetTablist();
    public native boolean SetTablist(String tablist);
    
    public native String GetDescription();
    public native boolean SetDescription(String description);
    
    /**
     * TotalCount, CompleteCount and IsComplete are three separate native ints; IsComplete is not
     * computed from the two counts on the Java side.
     */
    public native int GetTotalCount();
    public native boolean SetTotalCount(int total_count);
    
    public native int GetCompleteCount();
    public native boolean SetCompleteCount(int complete_count);
    
    public native int GetIsComplete();
    public native boolean SetIsComplete(int is_complete);
    
    public native String GetLastSubmitTime();
    public native boolean SetLastSubmitTime(String last_submit_time);
}
