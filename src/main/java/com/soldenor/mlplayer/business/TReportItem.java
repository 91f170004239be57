/*
 * Java handle for a native report record with ID, time, duration, course ID and type, each read
 * and written through native calls. The public constructor calls nativeConstructor, and finalize
 * calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TReportItem {
    public TReportItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is ignored and no native setup happens.
     */
    protected TReportItem(int obj)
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
    
    public native int GetTime();
    public native boolean SetTime(int time);
    
    public native int GetDuration();
    /**
     * The parameter is named pos, but it sets the Duration value.
     */
    public native boolean SetDuration(int pos);
    
    public native String GetCourseID();
    public native boolean SetCourseID(String courseID);
    
    public native String GetType();
    public native boolean SetType(String type);
}
