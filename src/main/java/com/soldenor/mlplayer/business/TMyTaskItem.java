/*
 * Java handle for a native task record with ID, title, description, icon, due time and finished
 * flag. Each getter and setter is native, as is CopyFromTMyTaskItem, which takes another
 * TMyTaskItem and returns one. The public constructor calls nativeConstructor, and finalize calls
 * nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TMyTaskItem {
    public TMyTaskItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup; obj is ignored.
     */
    protected TMyTaskItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Runs on garbage collection.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native TMyTaskItem CopyFromTMyTaskItem(TMyTaskItem in);
    
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetDesc();
    public native boolean SetDesc(String desc);
    
    public native String GetIcon();
    public native boolean SetIcon(String icon);
    
    public native String GetTaskOverTime();
    public native boolean SetTaskOverTime(String task_over_time);
    
    /**
     * Isfinished crosses as an int, not a boolean.
     */
    public native int GetIsfinished();
    public native boolean SetIsfinished(int is_finish);
}
