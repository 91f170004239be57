/*
 * Java wrapper for the native home page feed of TRootItem entries. Native events reach the static
 * callback, which posts them to a main-thread Handler. A finish event appends to mItems, or
 * rebuilds it on refresh, before notifying the listener. size and get read only that Java copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMHomePage{
	private static final String TAG = "CMHomePage-Java";
	public CMHomePage(){
		nativeConstructor(new WeakReference<CMHomePage>(this));
	}
	/**
	 * No nativeConstructor call here, so callbacks cannot find this object; nativeObj is not used.
	 */
	protected CMHomePage(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native void Cancel();//取消加载数据
	public native boolean Request();
	public native boolean Refresh(TRootItem AItem);//刷新条目
	public native boolean Update(TRootItem AItem);//更新条目
	public native void SetRequestType(int AType);
	public native boolean RequestMore();//拖动到尾部请求更多数据
	public native boolean IsRefresh();//是否刷新
	public native boolean IsEnd();
	public native boolean IsRunning();
	
	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	private native boolean GetItem(int nIndex, TRootItem AItem);
	private native int GetItemCount();
	public native void nativeSetListener(Object AListener);
	/**
	 * The listener is stored for handleMessage and also passed to native code; null drops progress
	 * and finish events.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener){
		m_pListener1 = listener;
		nativeSetListener(listener);
	}
	
	private ArrayList<TRootItem> mItems = new ArrayList<TRootItem>();
	public int size() {
		return this.mItems.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when nIndex is not in 0 to size()-1.
	 */
	public TRootItem get(int nIndex) {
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
				// Example: 15 cached items and a native count of 30 read indices 15 to 29; on
				// refresh the list is emptied and all 30 are read.
				int from = mItems.size();
				int to = GetItemCount();
				
				if (IsRefresh()){
					mItems.clear();
					from = 0;
				}
				
				for (int i=from; i<to; i++){
					TRootItem itm = new TRootItem();
					if (GetItem(i, itm)){
						mItems.add(itm);
					}
				}
				
				// An ESuccessCache result fills mItems silently, without a finish callback.
				if (msg.arg1 != IMCommon.TResult.ESuccessCache){
					if (m_pListener1 != null){
						m_pListener1.OnUpdateDataFinish(msg.arg1);
					}
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMHomePage handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * The cast needs the WeakReference passed to nativeConstructor; a collected object makes the
	 * event log an error and return.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMHomePage pObj = (CMHomePage)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMHomePage obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
