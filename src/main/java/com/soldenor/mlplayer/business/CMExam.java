/*
 * Exam object built on CMWrongQuestion. It creates its own native counterpart through
 * nativeConstructor, adds exam-specific native calls, and overrides listener registration so both
 * listeners also reach native code through its own nativeSetListener.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMExam extends CMWrongQuestion{
	private static final String TAG = "CMExam-Java";
	public CMExam(){
		// Uses the superclass int constructor, then registers this object's own WeakReference.
		super(0);
		nativeConstructor(new WeakReference<CMExam>(this));
	}
	protected CMExam(int nativeObj){
		super(0);
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native boolean LoadFromDB();//本地化加载
	public native void StartExam(String AExamId);//开始考试
	public native void ViewExamQuestion(String AExamId);//查看考试试题
	public native boolean GetRefreshData();//判断是否刷新
	public native void SetRefreshData(boolean nFlag);//设置是否刷新
	public native int GetDuration();
	public native void SetDuration(int nDuration);//设置考试时间
	
	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();	
	@Override
	public native void nativeSetListener(Object AListener1, Object AListener2);
	@Override
	public void SetListener(IMCommon.IMUpdateDataListener listener1, IMCommon.IMSimpleResultListener listener2){
		m_pListener1 = listener1;
		m_pListener2 = listener2;
		nativeSetListener(listener1, listener2);
	}
	private int mJniData = 0;
}
