/*
 * Represents one activity application record whose fields live in native code and are read and
 * written through native getters and setters. Requests such as Update, Refresh, RequestInfo, Apply
 * and CancelApply are native. Events passed to callback are posted as Messages to a main-thread
 * Handler. Message types 1 and 2 go to the update-data listener and type 3 goes to the
 * simple-result listener; SetListener sets both together.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TActivityApplyItem {
    private static final String TAG = "TActivityApplyItem-Java";
    
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each case checks its listener for null, so events arriving before SetListener, or
            // with a null listener, are dropped; any other type is only logged.
            switch (msg.what) {
            case 1: //Progress
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
                break;
            case 2: //Finish
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
                break;
            case 3: //Finish
                if (m_pListener2 != null) {
                    m_pListener2.OnRequestFinish(msg.arg1);
                }
                break;
            default:
                Log.e(TAG, "[ TActivityApplyItem handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    
    /**
     * The weak reference given to nativeConstructor lets this object be garbage collected;
     * callback then finds null and discards the event.
     */
    public TActivityApplyItem() {
        super();
        WeakReference<TActivityApplyItem> weak_this = new WeakReference<TActivityApplyItem>(this);
        nativeConstructor(weak_this);
    }
    
    /**
     * Leaves native construction out: nativeConstructor is not called and nNativeObj is not kept.
     */
    protected TActivityApplyItem(int nNativeObj) {
        super();
    }
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
    /**
     * Stores both listeners for mHandler and passes the same pair to nativeSetListener. Either may
     * be null to silence that kind of event, and calling it again replaces both.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pUpdateDataListener, pSimpleResultListener);
    }
    public native void nativeSetListener(Object pUpdateDataListener, Object pSimpleResultListener);
    
    
    /**
     * Fails with ClassCastException unless obj_ref is a WeakReference to a TActivityApplyItem.
     * type becomes Message.what and selects the handler case.
     */
    private static void callback(Object obj_ref, int type, int arg1, int arg2) {
        TActivityApplyItem pObj = (TActivityApplyItem) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TActivityApplyItem obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    public native void Cancel();
    public native boolean Update();
    public native boolean Refresh();
    public native boolean RequestInfo();
    
    public native boolean Apply();
    public native boolean CancelApply();
    
    /**
     * Setters return a boolean from native code and keep no copy in Java; the matching getters
     * below read each value from native code.
     */
    public native boolean SetID(String id);
    public native boolean SetTitle(String title);
    public native boolean SetImageURL(String url);
    public native boolean SetPlanPerson(String strPlanPerson);
    public native boolean SetActivityTime(String time);
    public native boolean SetAddress(String address);
    public native boolean SetDesc(String desc);
    public native boolean SetAppliedNum(int num);
    public native boolean SetAppliedTime(String time);
    public native boolean SetActivityID(String id);
    public native boolean SetIsPass(int isPass);
    public native boolean SetFlag(String flag);
    public native boolean SetApplyTime(String moduleid);
    public native boolean SetEnableApply(int num);
    public native boolean SetEnableCancelApply(int num);
    
    public native String GetID();
    public native String GetTitle();
    public native String GetImageURL();
    public native String GetPlanPerson();
    public native String GetActivityTime();
    public native String GetAddress();
    public native String GetDesc();
    public native int GetAppliedNum();
    public native String GetAppliedTime();
    public native String GetActivityID();
    public native int GetIsPass();
    public native String GetFlag();
    public native String GetApplyTime();
    public native int GetEnableApply();
    public native int GetEnableCancelApply();
    public native TActivityApplyItem CopyFromTActivityApplyItem(TActivityApplyItem pItem);
}
