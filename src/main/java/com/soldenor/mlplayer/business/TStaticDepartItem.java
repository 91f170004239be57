/*
 * Java handle for a native department entry with ID, title and an int children flag, all read and
 * written through native calls. The public constructor calls nativeConstructor, and finalize calls
 * nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TStaticDepartItem {
    public TStaticDepartItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is unused and no native setup runs.
     */
    protected TStaticDepartItem(int obj)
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
 
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    /**
     * Haschildren crosses as an int.
     */
    public native int GetHaschildren();
    public native boolean SetHaschildren(int haschildren);
}
