/*
 * Java side of a native course download queue, shared through GetInstance. The constructor gives
 * native code a WeakReference to this object. Native events come back through the static callback,
 * which posts them to a main-thread Handler. That Handler passes progress and finish codes to the
 * one listener set by SetListener. No item list is cached in Java: course and courseware data are
 * read on demand through GetItem and the index-based getters.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMCourseDownload{
	private static final String TAG = "CMCourseDownload-Java";
	/**
	 * Created by the first GetInstance call and then reused, so every caller works on the same
	 * object.
	 */
	private static CMCourseDownload gCMCourseDownload = null;
	public static CMCourseDownload GetInstance(){
		if (gCMCourseDownload == null) {
			gCMCourseDownload = new CMCourseDownload();
		}
		return gCMCourseDownload;
	}
	protected CMCourseDownload(){
		// A WeakReference is handed over instead of this, so the reference itself does not keep
		// the object alive; callback checks for a cleared reference.
		nativeConstructor(new WeakReference<CMCourseDownload>(this));
	}
	/**
	 * Builds the object without calling nativeConstructor, so no WeakReference is registered; the
	 * argument is ignored.
	 */
	protected CMCourseDownload(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native boolean Start(int nCountIndex);//开始下载
	public native void Cancel();//取消下载
	public native void Delete(int nCountIndex);//删除此课程列表
	public native void LoadFromFile();//本地化存储
	
	public native int Append(CMCourseInfo AItem);//正在等待下载的课程
	public native boolean Update(CMCourseInfo AItem);
	public native boolean Refresh(CMCourseInfo AItem);
	public native void Stop();
	public native void GoOnDownload();

	public native int GetCurrent();
	public native int GetItemCount();//得到所有正在下载的课程个数
	public native int Status(int nCountIndex);
	public native boolean GetItem(int nIndex, CMCourseInfo AItem);
	public native boolean IsRunning();
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean RequestMore();
	public native void SetRequestType(int AType);
	
	public native String GetStatusText(int nCountIndex);//获取课程下载进度
	public native String GetStatusText(int nCountIndex, int nWareIndex);//获取课件下载进度
	public native String GetEntryFilePath(String unzipPath);//获取课程初始化文件路径
	public native String GetLocalFilePath(String unzipPath);
	public native String GetCourseWareDownedSize(int nCountIndex,int nWareIndex);
	public native String GetCourseWareSize(int nCountIndex,int nWareIndex);
	public native String GetCourseWareSpeed(int nCountIndex,int nWareIndex);

	public native boolean isComplete (int nCountIndex,int nWareIndex);
	public native void CheckCourseware(int nCountIndex,int nWareIndex);
	public native void UnCheckCourseware(int nCountIndex,int nWareIndex);
	public native boolean IsDonwloaded(TCoursewareItem ACoursewareItem);//判断该课件是否已经下载。

	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	public native void nativeSetListener(Object AListener);
	/**
	 * The listener is kept in Java for handleMessage and also passed to native code; while it is
	 * null, progress and finish events are dropped.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener){
		m_pListener1 = listener;
		nativeSetListener(listener);
	}
	
	/**
	 * Bound to the main looper, so listener calls run on the UI thread whatever thread callback
	 * was called on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){	
			switch (msg.what){
			case 1:{//下载进度
				if (m_pListener1 != null){
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				}
				break;
			}
			case 2:{//下载完成
				if (m_pListener1 != null){
					m_pListener1.OnUpdateDataFinish(msg.arg1);
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMCourseDownload handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * AObj must be a WeakReference to a CMCourseDownload, as given to nativeConstructor, or the
	 * casts throw. what, arg1 and arg2 go into the Message unchanged, so handleMessage switches on
	 * the same codes.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMCourseDownload pObj = (CMCourseDownload)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMCourseDownload obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
