/*
 * Java wrapper for a native learning rank list, loaded per person or per department code. The
 * static callback takes native events, resolves the object through its WeakReference and posts
 * them to a main-thread Handler. A finish event appends new TLearnRankItem entries to mItems, or
 * rebuilds the list on refresh, then notifies the listener. size and get read the Java copy only.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMLearnRankList{
	private static final String TAG = "CMLearnRankList-Java";
	public CMLearnRankList(){
		nativeConstructor(new WeakReference<CMLearnRankList>(this));
	}
	/**
	 * Builds without nativeConstructor, so callbacks cannot reach it; the argument is unused.
	 */
	protected CMLearnRankList(int nativeObj){
	}
	@Override
	protected void finalize() throws Throwable{
		nativeDestructor();
	}
	public native void Cancel();//取消加载列表
	public native boolean GetPersonList();
	public native boolean GetDepartmentList(String ACodeId);
	public native boolean Refresh(TLearnRankItem AItem);//刷新条目
	public native boolean Update(TLearnRankItem AItem);//更新条目
	public native void SetRequestType(int AType);
	public native boolean RequestMore();//拖动到尾部请求更多数据
	public native boolean IsRefresh();//是否刷新
	public native boolean IsEnd();
	public native boolean IsRunning();
	
	
	private native void nativeConstructor(Object AObj);
	private native void nativeDestructor();
	private native boolean GetItem(int nIndex, TLearnRankItem AItem);
	private native int GetItemCount();
	public native void nativeSetListener(Object AListener);
	/**
	 * The listener is kept for handleMessage and handed to native code; null silences progress and
	 * finish notices.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener listener){
		m_pListener1 = listener;
		nativeSetListener(listener);
	}
	
	/**
	 * Updated only on the main thread, so reading it from there sees a consistent list.
	 */
	private ArrayList<TLearnRankItem> mItems = new ArrayList<TLearnRankItem>();
	public int size() {
		return this.mItems.size();
	}
	
	public TLearnRankItem get(int nIndex) {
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
				// Appends after what is held: 5 held and a count of 9 read indices 5 to 8. When
				// IsRefresh is true, the list is cleared and read from 0.
				int from = mItems.size();
				int to = GetItemCount();
				
				if (IsRefresh()){
					mItems.clear();
					from = 0;
				}
				
				for (int i=from; i<to; i++){
					TLearnRankItem itm = new TLearnRankItem();
					// Failed reads are skipped, so the copy can be shorter than GetItemCount.
					if (GetItem(i, itm)){
						mItems.add(itm);
					}
				}
				
				// ESuccessCache results update the list without a finish callback.
				if (msg.arg1 != IMCommon.TResult.ESuccessCache){
					if (m_pListener1 != null){
						m_pListener1.OnUpdateDataFinish(msg.arg1);
					}
				}
				break;
			}
			default:
				Log.e(TAG, "[ CMLearnRankList handleMessage ] Unknown type: " + msg.what);
			}
		}
	};
	protected int mNativeObj = 0;
	private int mJniData = 0;
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * Expects the WeakReference from nativeConstructor; a cleared one logs an error and drops the
	 * event.
	 */
	private static void callback(Object AObj, int what, int arg1, int arg2){
		CMLearnRankList pObj = (CMLearnRankList)((WeakReference)AObj).get();
		if (pObj == null){
			Log.e(TAG, "CMLearnRankList obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
