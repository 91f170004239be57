/*
 * Java wrapper for a native learning-detail list, requested by flag and date range or by training
 * id. Native events come back through the static callback and are posted to the main thread. There
 * a finish event brings new TLearnDeatilItem entries into mItems and then calls the listener. size
 * and get expose only that copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMLearnDetailList{
	private static final String TAG = "CMLearnDetailList-Java";
	public CMLearnDetailList(){
		nativeConstructor(new WeakReference<CMLearnDetailList>(this));
	}
	/**
	 * Skips nativeConstructor, so this object gets no callback registration; the argument is
	 * ignored.
	 */
	protected CMLearnDetailList(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native void Cancel();//取消加载列表
	public native boolean GetRankListByFlag(String AFlag, String ABegin, String AEnd);
	public native boolean GetTrainRank(String AId);
	public native boolean Refresh(TLearnDeatilItem AItem);//刷新条目
	public native boolean Update(TLearnDeatilItem AItem);//更新条目
	public native void SetRequestType(int AType);
	public native boolean RequestMore();//拖动到尾部请求更多数据
	public native boolean IsRefresh();//是否刷新
	public native boolean IsEnd();
	public native boolean IsRunning();
	
	
	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	private native boolean GetItem(int nIndex, TLearnDeatilItem AItem);
	private native int GetItemCount();
	public native void nativeSetListener(Object AListener);
	/**
	 * The listener is stored for handleMessage and passed to native code; while it is null, events
	 * still update mItems but nobody is told.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener){
		m_pListener1 = listener;
		nativeSetListener(listener);
	}
	
	/**
	 * Java copy of the native items, changed only by finish events on the main thread.
	 */
	private ArrayList<TLearnDeatilItem> mItems = new ArrayList<TLearnDeatilItem>();
	public int size() {
		return this.mItems.size();
	}
	
	public TLearnDeatilItem get(int nIndex) {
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
				// Only indices not yet copied are read: 8 held and a count of 12 fetch 8 to 11. A
				// refresh clears the list and reads from 0.
				int from = mItems.size();
				int to = GetItemCount();
				
				if (IsRefresh()){
					mItems.clear();
					from = 0;
				}
				
				for (int i=from; i<to; i++){
					TLearnDeatilItem itm = new TLearnDeatilItem();
					// Indices that GetItem fails on are left out, so positions here can differ
					// from native indices.
					if (GetItem(i, itm)){
						mItems.add(itm);
					}
				}
				
				// A cached result adds its items without calling OnUpdateDataFinish.
				if (msg.arg1 != IMCommon.TResult.ESuccessCache){
					if (m_pListener1 != null){
						m_pListener1.OnUpdateDataFinish(msg.arg1);
					}
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMLearnDetailList handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * Needs the WeakReference given to nativeConstructor; if the object is gone, the event is
	 * logged and dropped.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMLearnDetailList pObj = (CMLearnDetailList)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMLearnDetailList obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
