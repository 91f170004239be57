/*
 * Java handle for a native statistics entry with course, exam and training counts plus department,
 * ID and name, all read and written through native calls. The public constructor calls
 * nativeConstructor, and finalize calls nativeDestructor on collection.
 */
package com.soldenor.mlplayer.business;

public class TStaticItem {
    public TStaticItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup; obj is ignored.
     */
    protected TStaticItem(int obj)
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
    
    /**
     * The three counts cross as ints, and the other values cross as Strings.
     */
    public native int GetCourseCount();
    public native boolean SetCourseCount(int course);
    
    public native String GetDepartment();
    public native boolean SetDepartment(String department);
    
    public native int GetExamCount();
    public native boolean SetExamCount(int exam);
    
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetName();
    public native boolean SetName(String name);
    
    public native int GetTrainCount();
    public native boolean SetTrainCount(int train);
}
