/*
 * Java handle for a native learning-detail record covering course and exam counts, dates, state
 * and scores. Each Get/Set pair is a native call, and each setter returns the native boolean
 * result. The public constructor runs nativeConstructor, the protected int constructor does not,
 * and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

public class TLearnDeatilItem {
    public TLearnDeatilItem()
    {
    	nativeConstructor();
    }
    
    /**
     * obj is ignored and no native constructor runs.
     */
    protected TLearnDeatilItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor();
    private native void nativeDestructor();
    
    /**
     * Cleanup waits for garbage collection.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    public native String GetCourseType();
    public native boolean SetCourseType(String course_type);
    
    public native int GetCourseCount();
    public native boolean SetCourseCount(int course_count);
    
    public native int GetExamCount();
    public native boolean SetExamCount(int exam_count);
    
    public native String GetId();
    public native boolean SetId(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetState();
    public native boolean SetState(String state);
    
    public native String GetManager();
    public native boolean SetManager(String manager);
    
    public native String GetStartDate();
    public native boolean SetStartDate(String start_date);
    
    public native String GetPublicTime();
    public native boolean SetPublicTime(String public_time);
    
    public native String GetAnswerDate();
    public native boolean SetAnswerDate(String answer_date);
    
    /**
     * SubmitCount, TotalScore and UserScore cross as Strings, while CourseCount and ExamCount
     * cross as ints, so parse the first group before doing arithmetic.
     */
    public native String GetSubmitCount();
    public native boolean SetSubmitCount(String submit_count);
    
    public native String GetTotalScore();
    public native boolean SetTotalScore(String total_score);
    
    public native String GetUserScore();
    public native boolean SetUserScore(String user_score);
}
