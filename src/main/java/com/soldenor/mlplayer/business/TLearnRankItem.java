/*
 * Java handle for a native ranking entry with name, credit, rank and department. Each getter and
 * setter is a native call. The public constructor calls nativeConstructor, and finalize calls
 * nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TLearnRankItem {
    public TLearnRankItem()
    {
    	nativeConstructor();
    }
    
    /**
     * No native setup; obj is unused.
     */
    protected TLearnRankItem(int obj)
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
    

    public native String GetName();
    public native boolean SetName(String name);
    
    public native String GetCredit();
    public native boolean SetCredit(String credit);
    
    /**
     * Haschildren is an int, and Rank is a String.
     */
    public native int GetHaschildren();
    public native boolean SetHaschildren(int haschildren);
   
    public native String GetId();
    public native boolean SetId(String id);
    
    public native String GetRank();
    public native boolean SetRank(String rank);
    
    public native String GetDepartment();
    public native boolean SetDepartment(String department);
}
