/*
 * Java handle for a native plan question with ID, type, question, category and answer, each read
 * and written through native calls. The public constructor calls nativeConstructor, and finalize
 * calls nativeDestructor when the object is collected.
 */
package com.soldenor.mlplayer.business;

public class TPlanItem {
    public TPlanItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is ignored and nativeConstructor is not called.
     */
    protected TPlanItem(int obj)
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
    
    /**
     * Type is an int here, and every other value is a String.
     */
    public native int GetType();
    public native boolean SetType(int type);
    
    public native String GetQuestion();
    public native boolean SetQuestion(String question);
    
    public native String GetCategory();
    public native boolean SetCategory(String category);
    
    public native String GetAnswer();
    public native boolean SetAnswer(String answer);
}
