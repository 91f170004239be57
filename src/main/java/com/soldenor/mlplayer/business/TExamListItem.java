/*
 * Java handle for a native exam list record. Its only Java state is the reserved mNativeObj field.
 * Each Get/Set pair goes straight to native code, and each setter returns the boolean the native
 * side reports. The public constructor calls nativeConstructor. The protected int constructor
 * skips it, and finalize calls nativeDestructor on collection.
 */
package com.soldenor.mlplayer.business;

public class TExamListItem {
    public TExamListItem()
    {
    	nativeConstructor();
    }
    
    /**
     * Creates the object with no native setup; obj is not used.
     */
    protected TExamListItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Cleanup is tied to garbage collection, not to an explicit close, so it happens whenever the
     * collector runs.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    /**
     * The types here are fixed by the native methods: Testscores, Times, Dstime and Completetime
     * are Strings, while Duration, Fullmark, Passmark and the count, index, rank and
     * remaining-time values are ints.
     */
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetCategory();
    public native boolean SetCategory(String category);
    
    public native String GetPubdate();
    public native boolean SetPubdate(String pubdate);
    
    public native String GetDstime();
    public native boolean SetDstime(String dstime);
    
    /**
     * ViewAnswer is one of the few boolean values in this record.
     */
    public native boolean GetViewAnswer();
    public native boolean SetViewAnswer(boolean viewanswer);
    
    public native String GetTestscores();
    public native boolean SetTestscores(String testscores);
    
    public native String GetRankurl();
    public native boolean SetRankurl(String rankurl);
    
    public native String GetCompletetime();
    public native boolean SetCompletetime(String completetime);
    
    public native int GetDuration();
    public native boolean SetDuration(int duration);
    
    public native String GetTimes();
    public native boolean SetTimes(String times);
    
    public native int GetFullmark();
    public native boolean SetFullmark(int fullmark);
    
    public native int GetPassmark();
    public native boolean SetPassmark(int passmark);
    
    public native String GetDesc();
    public native boolean SetDesc(String desc);
    
    /**
     * TotalNumber, CurrNumber and CurrIndex are separate native ints; none is derived from another
     * on the Java side.
     */
    public native int GetTotalNumber();
    public native boolean SetTotalNumber(int total_number);
    
    public native int GetCurrNumber();
    public native boolean SetCurrNumber(int curr_number);
    
    public native int GetCurrIndex();
    public native boolean SetCurrIndex(int curr_index);
    
    public native int GetRanking();
    public native boolean SetRanking(int ranking);
    
    public native int GetRemainTime();
    public native boolean SetRemainTime(int remain_time);
    
    public native int GetQuestioncount();
    public native boolean SetQuestioncount(int questioncount);
    
    public native int GetUsercompletecount();
    public native boolean SetUsercompletecount(int usercompletecount);
    
    public native int GetUncompletecount();
    public native boolean SetUncompletecount(int uncompletecount);
    
    public native int GetRequirecount();
    public native boolean SetRequirecount(int requirecount);
    
    public native String GetExamqualify();
    public native boolean SetExamqualify(String examqualify);
}
