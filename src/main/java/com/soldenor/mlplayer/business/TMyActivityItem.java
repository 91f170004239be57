/*
 * Native-backed activity record that also reports asynchronous events. Native code calls the
 * static callback with the weak reference it was given, callback posts a Message to a main-thread
 * Handler, and the handler sends codes 1 and 2 to the update listener and code 3 to the
 * simple-result listener. SetListener stores both listeners in Java fields and registers them with
 * native code. The public constructor registers the weak reference through nativeConstructor, and
 * finalize calls nativeDestructor. The Get/Set pairs, RequestInfo, Refresh, Update, Cancel and the
 * copy method are all native calls.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TMyActivityItem {
	private final static String TAG = "TMyActivityItem-Java";
	/**
	 * Because the Handler is bound to the main looper, listener methods run on the main thread
	 * whatever thread callback is invoked on. It reads m_pListener1 and m_pListener2 at dispatch
	 * time, so the listeners set when the message is handled receive it, not those set when it was
	 * queued.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
        	// 1: update progress, 2: update finished, 3: request finished
        	switch (msg.what)
        	{
	        	case 1:
	        	{
	        		// A null listener drops the event; nothing is kept for a listener set later.
	        		if (m_pListener1 != null)
	        		{
	        			m_pListener1.OnUpdateDataProgress(msg.arg1);
	        		}
	        		break;
	        	}
	        	case 2:
	        	{
	        		if (m_pListener1 != null)
	        		{
	        			m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        		break;
	        	}
	        	// Code 3 goes to the simple-result listener rather than the update listener, with
	        	// msg.arg1 as its argument.
	        	case 3:
	        	{
	        		if (m_pListener2 != null)
	        		{
	        			m_pListener2.OnRequestFinish(msg.arg1);
	        		}
	        		break;
	        	}
	        	// Any other code is only logged. For example, callback(ref, 4, 0, 0) produces one
	        	// error log line and no listener call.
	        	default:
	        	{
	        		Log.e(TAG, "[ TMyActivityItem handleMessage ] Unknown type: " + msg.what);
	        		break;
	        	}
        	}
        }
    };
    
    public TMyActivityItem()
    {
    	// Native code gets a WeakReference so it can post events back without keeping this item
    	// from being collected.
    	nativeConstructor(new WeakReference<TMyActivityItem>(this));
    }
    
    /**
     * Skips nativeConstructor and ignores obj.
     */
    protected TMyActivityItem(int obj)
    {
    	
    }
    
    private native void nativeConstructor(Object weakThiz);
    private native void nativeDestructor();
    
    /**
     * Tied to garbage collection, so nativeDestructor runs at the collector's timing.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mNativeObj是保留字段，请不要改变它，它是用来为native反射指定字段的。
    protected int mNativeObj = 0;
    
    private int mJniData = 0;
    
    /**
     * m_pListener1 receives codes 1 and 2, and m_pListener2 receives code 3. Both stay null, and
     * their events are dropped, until SetListener is called.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    
    /**
     * The fields are assigned before nativeSetListener, so events posted after native registration
     * find them set.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pUpdateDataListener, pSimpleResultListener);
    }

    // Called from native code; forwards the event to the main thread handler.
    private static void callback(Object weakThiz, int what, int arg1, int arg2)
    {
    	// Once the item has been collected, get() returns null and the event is logged and
    	// discarded instead of being delivered.
    	TMyActivityItem pObj = (TMyActivityItem) ((WeakReference<?>) weakThiz).get();
    	if (pObj == null)
    	{
    		Log.e(TAG, "TMyActivityItem obj from callback is null");
    	}
    	else
    	{
    		// sendMessage queues the event, so callback returns without waiting for a listener.
    		// For example, callback(ref, 1, 75, 0) later runs
    		// m_pListener1.OnUpdateDataProgress(75) on the main thread.
    		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
    		pObj.mHandler.sendMessage(m);
    	}
    }

    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);
    
    public native boolean RequestInfo();
    public native boolean Refresh();
    public native boolean Update();
    public native void Cancel();
    
    public native TMyActivityItem CopyFromTMyActivityItem(TMyActivityItem in);
    
    public native String GetID();
    public native boolean SetID(String id);
    
    public native String GetTitle();
    public native boolean SetTitle(String title);
    
    public native String GetDesc();
    public native boolean SetDesc(String desc);
    
    public native String GetActivityNumber();
    public native boolean SetActivityNumber(String number);
    
    public native String GetActivityTime();
    public native boolean SetActivityTime(String time);
    
    public native String GetAddress();
    public native boolean SetAddress(String address);
    
    public native int GetUserCount();
    public native boolean SetUserCount(int user_count);
    
    public native String GetMode();
    public native boolean SetMode(String mode);
    
    public native int GetIsPass();
    public native boolean SetIsPass(int is_pass);
    
    public native String GetRemark();
    public native boolean SetRemark(String remark);
    
    public native String GetTabList();
    public native boolean SetTabList(String tab_list);
    
    public native String GetRoomID();
    public native boolean SetRoomID(String room_id);
    
    public native String GetRoomPwd();
    public native boolean SetRoomPwd(String room_pwd);
    
    public native String GetFlag();
    public native boolean SetFlag(String flag);
    
    public native String GetRoomJID();
    public native boolean SetRoomJID(String room_jid);
    
    public native String GetIcon();
    public native boolean SetIcon(String icon);
    
}
