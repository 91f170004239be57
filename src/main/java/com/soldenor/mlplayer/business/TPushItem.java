/*
 * Java handle for a native push message with date, ID, type, key, text and read flag, each read
 * and written through native calls. The public constructor calls nativeConstructor, finalize calls
 * nativeDestructor, and CopyFromTPushItem is a native call that takes another TPushItem and
 * returns one.
 */
package com.soldenor.mlplayer.business;

public class TPushItem {
    public TPushItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is ignored and no native constructor runs.
     */
    protected TPushItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Cleanup happens on garbage collection.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetPubDate();
    public native boolean SetPubDate(String pubdate);
    
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetType();
    public native boolean SetType(String type);
    
    public native String GetKey();
    public native boolean SetKey(String key);
    
    public native String GetMsg();
    public native boolean SetMsg(String msg);
    
    /**
     * IsRead is the only boolean value in this record.
     */
    public native boolean GetIsRead();
    public native boolean SetIsRead(boolean isRead);
    
    public native TPushItem CopyFromTPushItem(TPushItem in);
}
