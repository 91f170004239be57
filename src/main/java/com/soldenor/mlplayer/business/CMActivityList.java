/*
 * Wraps a native activity list object and forwards its request-finished events to an
 * IMSimpleResultListener. Native code calls the static callback with the weak reference given at
 * construction, and the callback posts the event to a main-looper Handler. That handler acts only
 * on type 3 and logs every other type. size and get read the Java-side list mItems rather than the
 * native count.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 活动列表
 * 
 *
 */
public class CMActivityList {
	private static final String TAG = "CMActivityList-Java";

	/**
	 * Messages are processed on the main thread, so OnRequestFinish is called there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message m)
		{
			int nType = m.what;
			switch(nType)
			{
				case 3:
				{
					if (m_pListener1 != null)
						m_pListener1.OnRequestFinish(m.arg1);
				}
				break;

			default:
				Log.e(TAG, "[ CMActivityList handleMessage ] Unknown type: " + nType);
			}
		}
	};

	protected int mNativeObj;
	private int mJniData;
	protected IMCommon.IMSimpleResultListener m_pListener1;
	private ArrayList<TActivityItem> mItems;

	/**
	 * Sets up Java fields only; no native peer is created and nObj is ignored.
	 */
	protected CMActivityList(int nObj)
	{
		mNativeObj = 0;
		m_pListener1 = null;
		mJniData = 0;
		mItems = new ArrayList<TActivityItem>();
	}

	public CMActivityList()
	{
		mNativeObj = 0;
		m_pListener1 = null;
		mJniData = 0;
		mItems = new ArrayList<TActivityItem>();

		// Passing a weak reference means the native side's hold on it does not keep this object
		// alive.
		nativeConstructor(new WeakReference<CMActivityList>(this));
	}

	/**
	 * Frees the native peer once the Java object is collected.
	 */
	protected void finalize() throws Throwable {
		nativeDestructor();
	}


	private native void nativeConstructor(Object ob);
	private native void nativeDestructor();

	public native void     Cancel();
	public native boolean  IsEnd();
	public native boolean  IsRefresh();
	public native boolean  IsRunning();
	public native boolean  RequestMore();
	public native void     SetRequestType(int nType);
	public native boolean  Update(TActivityItem item);
	public native boolean  Refresh(TActivityItem item);

	private native boolean GetItem(int index, TActivityItem item);
	private native int     GetItemCount();

	public int size()
	{
		return mItems.size();
	}

	public TActivityItem get(int nIndex)
	{
		return mItems.get(nIndex);
	}

	public void SetListener(IMCommon.IMSimpleResultListener pListener)
	{
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}

	public native void  nativeSetListener(Object pListener);

	private static void callback(Object ob, int what, int arg1, int arg2)
	{
		// A cleared reference means the object is gone, so the event is logged and discarded.
		CMActivityList pObj = (CMActivityList)((WeakReference)ob).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMActivityList obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
