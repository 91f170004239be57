/*
 * Native-backed type with no public constructor: the protected constructor does no native setup,
 * and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TPlanQuestionType {
    protected TPlanQuestionType(int obj)
    {
    	
    }
    
    private native void nativeDestructor();
    
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;

}
