/*
 * Describes one activity entry stored natively and also exposes native list requests:
 * GetActivityList, GetItemCount and GetItem. Only message type 3 is handled; it reaches an
 * IMSimpleResultListener, set through SetListener, on the main thread. Every other type is logged
 * as unknown.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TActivityItem {
    private static final String TAG = "TActivityItem-Java";
    
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Types 1 and 2, which the list classes use for progress and finish, end in the
            // default branch here.
            switch (msg.what) {
            case 3: //OnRequestFinish
                if (m_pListener1 != null) {
                    m_pListener1.OnRequestFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ TActivityItem handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    
    protected IMCommon.IMSimpleResultListener m_pListener1 = null;
    
    /**
     * Hands native code a weak reference, the kind callback expects, so holding it does not keep
     * this instance alive.
     */
    public TActivityItem() {
        super();
        WeakReference<TActivityItem> weak_this = new WeakReference<TActivityItem>(this);
        nativeConstructor(weak_this);
    }
    
    protected TActivityItem(int nNativeObj) {
        super();
    }
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
    /**
     * The listener is kept in Java for mHandler and also passed to native code; null disables
     * forwarding of results.
     */
    public void SetListener(IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pSimpleResultListener;
        nativeSetListener(pSimpleResultListener);
    }
    public native void nativeSetListener(Object pSimpleResultListener);
    
    /**
     * Recovers the instance from the weak reference. If it is gone, the event is logged and
     * discarded; otherwise it is queued on the main looper.
     */
    private static void callback(Object obj_ref, int type, int arg1, int arg2) {
        TActivityItem pObj = (TActivityItem) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TActivityItem obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    public native void Cancel();
    
    public native boolean GetActivityList(String flag);
    public native boolean GetItem(int nIndex, TActivityItem pItem);
    public native int GetItemCount();
    
    /**
     * Setters and getters go straight to native code; no field value is stored in Java.
     */
    public native boolean SetID(String id);
    public native boolean SetTitle(String title);
    public native boolean SetUrl(String url);
    public native boolean SetStatus(int status);
    public native boolean SetFlag(String flag);
    public native boolean SetBeginDate(String date);
    public native boolean SetEndDate(String date);
    
    public native String GetID();
    public native String GetTitle();
    public native String GetUrl();
    public native int GetStatus();
    public native String GetFlag();
    public native String GetBeginDate();
    public native String GetEndDate();
    public native TActivityItem CopyFromTActivityItem(TActivityItem pItem);
    public native boolean NoticeActivity(String id, String title);
}
