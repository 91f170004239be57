/*
 * Java handle for a native rank board entry with title, flag, ID and first, second and third
 * values, all Strings read and written through native calls. The public constructor calls
 * nativeConstructor, and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TRankItem {
    public TRankItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup; obj is unused.
     */
    protected TRankItem(int obj)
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
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetFlag();
    public native boolean SetFlag(String flag);
    
    public native String GetId();
    public native boolean SetId(String id);
    
    public native String GetFirst();
    public native boolean SetFirst(String first);
    
    public native String GetSecond();
    public native boolean SetSecond(String second);
    
    public native String GetThird();
    public native boolean SetThird(String third);
}
