/*
 * Java wrapper for a native exam list that is filled by several request methods (by id, subject,
 * train or scan). Native events come in through the static callback and are posted to a
 * main-thread Handler. On a finish event it copies the native items into mItems, then reports to
 * the listener. Callers read results through size and get, which see only the Java copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMExamList{
	private static final String TAG = "CMExamList-Java";
	public CMExamList(){
		nativeConstructor(new WeakReference<CMExamList>(this));
	}
	/**
	 * Leaves out nativeConstructor, so callbacks cannot reach an object built this way; the
	 * argument is ignored.
	 */
	protected CMExamList(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native void Cancel();//取消
	public native boolean GetList(boolean bRequestOnly);//加载列表
	public native boolean GetExamTaskList(String AId);//获得考试列表
	public native boolean GetTrainList(String AId, boolean bRequestOnly);
	public native boolean GetExamById(String AId);//根据Id获取考试试卷
	public native boolean GetExamByIdAndTp(String AId, String Atp);//更具Id和tp获取考试卷
	public native boolean GetScanExamById(String AId);//扫描考试卷
	public native boolean GetExamListBySubject(String AId);//获取考试列表
	public native boolean Refresh(TExamListItem AItem);
	public native boolean Update(TExamListItem AItem);
	public native void SetRequestType(int AType);
	public native boolean SetCourseid(String ACoureseId);//设置课程Id
	public native String GetCourseid();//获取课程Id
	public native boolean RequestMore();
	public native boolean IsRefresh();//判断是否刷新
	public native boolean IsEnd();
	public native boolean IsRunning();
	public native boolean RemoveItem(int nIndex);	//移除
	public native boolean UpdateItem(TExamListItem AItem);//更新	
	
	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	private native boolean GetItem(int nIndex, TExamListItem AItem);
	private native int GetItemCount();
	public native void nativeSetListener(Object AListener);
	/**
	 * The listener is kept for handleMessage and passed to native code; progress and finish events
	 * are dropped while it is null.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener){
		m_pListener1 = listener;
		nativeSetListener(listener);
	}
	
	/**
	 * Filled only on the main thread by finish events; its indices follow the order GetItem
	 * returns them in.
	 */
	private ArrayList<TExamListItem> mItems = new ArrayList<TExamListItem>();
	public int size() {
		return this.mItems.size();
	}
	
	public TExamListItem get(int nIndex) {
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
				// New items are appended from the current size: with 10 held and GetItemCount at
				// 25, indices 10 to 24 are read. IsRefresh restarts the copy at 0 after clearing
				// it.
				int from = mItems.size();
				int to = GetItemCount();
				
				if (IsRefresh()){
					mItems.clear();
					from = 0;
				}
				
				for (int i=from; i<to; i++){
					TExamListItem itm = new TExamListItem();
					// A false return skips that index, so the copy can hold fewer items than the
					// native count.
					if (GetItem(i, itm)){
						mItems.add(itm);
					}
				}
				
				// Cache-sourced results update the list without calling OnUpdateDataFinish.
				if (msg.arg1 != IMCommon.TResult.ESuccessCache){
					if (m_pListener1 != null){
						m_pListener1.OnUpdateDataFinish(msg.arg1);
					}
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMExamList handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * AObj must be the WeakReference given to nativeConstructor; if it has been cleared, the event
	 * is logged and ignored.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMExamList pObj = (CMExamList)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMExamList obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
