/*
 * Java wrapper around a native course record and its courseware list. Native events enter through
 * the static callback, which resolves the object through its WeakReference and posts the event to
 * a main-thread Handler. There a finish event copies new courseware items into mItems. Progress
 * and finish codes go to the first listener and rating results to the second. size and get read
 * only this Java copy, so they change only after a finish event has been handled.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMCourseInfo{
	private static final String TAG = "CMCourseInfo-Java";
	public CMCourseInfo(){
		nativeConstructor(new WeakReference<CMCourseInfo>(this));
	}
	/**
	 * Skips nativeConstructor, so no WeakReference is registered for callbacks; the argument is
	 * unused.
	 */
	protected CMCourseInfo(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native void Cancel();
	public native CMCourseInfo CopyFromTBrowserItem(TBrowserItem AItem);
	public native CMCourseInfo CopyFromCMCourseInfo(CMCourseInfo AItem);
	public native boolean GetCourseware(int nIndex, TCoursewareItem AItem);
	public native boolean SetCourseware(int nIndex, TCoursewareItem AItem);
	public native boolean GetClassItem(TClassItem AItem);
	public native boolean Update(TCoursewareItem AItem);
	public native boolean Refresh(TCoursewareItem AItem);
	public native boolean RequestCourseAndClass(String AClassId);
	public native void RequestCourseware(String AClassId);
	public native int CoursewareCount();
	public native boolean Rating();
	public native boolean RatingCourseinfo(String AFlag);//添加评论
	public native int HaveCourseware(TCoursewareItem ACoursewareItem);//判断该课件是否已经下载。
	public native boolean IsRunning();
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean RequestMore();
	public native void SetRequestType(int AType);
	public native void SetCoursewareFlag(int nIndex, int AFlag);
	public native int GetCoursewareFlag(int nIndex);
	public native int GetCurrentCoursewareIndex();

	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	private native boolean GetItem(int nIndex, TCoursewareItem AItem);
	private native int GetItemCount();
	public native void nativeSetListener(Object AListener1, Object AListener2);
	
	/**
	 * Both listeners are stored for handleMessage and passed to native code; either may be null,
	 * and its events are then dropped.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener1, IMCommon.IMRatingListener listener2){
		m_pListener1 = listener1;
		m_pListener2 = listener2;
		nativeSetListener(listener1, listener2);
	}
	/**
	 * Java copy of courseware items, cleared or extended only inside handleMessage on the main
	 * thread.
	 */
	private ArrayList<TCoursewareItem> mItems = new ArrayList<TCoursewareItem>();
	public int size() {
		return this.mItems.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for nIndex outside 0 to size()-1.
	 */
	public TCoursewareItem get(int nIndex) {
		return this.mItems.get(nIndex);
	}
	
	private final Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
			case 1:{//更新进度
				if (m_pListener1 != null){
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				}
				break;
			}
			case 2:{//更新完成
				// Reading resumes after the items already copied: with 20 cached and GetItemCount
				// returning 30, indices 20 to 29 are fetched. On refresh the copy is cleared and
				// indices 0 to to-1 are read.
				int from = mItems.size();
				int to = GetItemCount();
				
				if (IsRefresh()){
					mItems.clear();
					from = 0;
				}
				
				for (int i=from; i<to; i++){
					TCoursewareItem itm = new TCoursewareItem();
					// Items that GetItem rejects are skipped, so mItems can end up shorter than
					// GetItemCount.
					if (GetItem(i, itm)){
						mItems.add(itm);
					}
				}
				
				// An ESuccessCache result still fills mItems but does not call OnUpdateDataFinish.
				if (msg.arg1 != IMCommon.TResult.ESuccessCache){
					if (m_pListener1 != null){
						m_pListener1.OnUpdateDataFinish(msg.arg1);
					}
				}
				break;
			}
			case 6:{//评分
				if (m_pListener2 != null){
					// arg1 and arg2 reach OnRating exactly as the native side sent them.
					m_pListener2.OnRating(msg.arg1, msg.arg2);
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMCourseInfo handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMRatingListener m_pListener2 = null;
	/**
	 * A cleared WeakReference means the object was collected, so the event is logged and dropped.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMCourseInfo pObj = (CMCourseInfo)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMCourseInfo obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
