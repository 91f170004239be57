/*
 * Wraps a training application record whose field access, info requests and apply or cancel
 * actions are all native methods, and turns native events into calls on Java listeners. The public
 * constructor hands nativeConstructor a weak reference to the new object, and finalize calls
 * nativeDestructor. Native code reports events through the static callback, which posts them to
 * mHandler on the main looper. handleMessage then picks one of the two listeners stored by
 * SetListener, based on the message code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainApplyItem
{
    protected int mNativeObj = 0;
    private int mJniData = 0;

    private native void nativeConstructor(Object mWeakThis);
    private native void nativeDestructor();
    
    public native boolean Apply();
    
    public native void Cancel();
    
    public native boolean CancelApply();
    
    public native TTrainApplyItem CopyFromTTrainApplyItem(TTrainApplyItem item);
    
    public native String GetAddress();
    
    public native int GetAppliedNum();

    public native String GetAppliedTime();
    
    public native String GetApplyTime();
    
    public native String GetDesc();
    
    public native int GetEnableApply();
    
    public native int GetEnableCancelApply();
    
    public native String GetFlag();
    
    public native String GetID();
    
    public native String GetImageURL();
    
    public native int GetIsPass();
    
    public native String GetPlanPerson();
    
    public native String GetTitle();
    
    public native String GetTrainID();
    
    public native String GetTrainTime();
    
    public native boolean Refresh();
    
    public native boolean RequestInfo();
    
    public native boolean RequestScanInfo();

    public native boolean SetAddress(String address);
    
    public native boolean SetAppliedNum(int appliedNum);
    
    public native boolean SetAppliedTime(String appliedTime);   

    public native boolean SetApplyTime(String applyTime);
    
    public native boolean SetDesc(String desc);
    
    public native boolean SetEnableApply(int enableApply);
    
    public native boolean SetEnableCancelApply(int enableCancelApply);

    public native boolean SetFlag(String flag);
    
    public native boolean SetID(String ID);
    
    public native boolean SetImageURL(String imageURL);

    public native boolean SetIsPass(int isPass);
    
    public native boolean SetPlanPerson(String planPerson);
    
    public native boolean SetTitle(String title);
    
    public native boolean SetTrainID(String trainID);
    
    public native boolean SetTrainTime(String trainTime);

    public native boolean Update();

    /**
     * Read by handleMessage on the main thread; while one of these is null, the events meant for
     * it are dropped without notice.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    
    /**
     * Builds the object without calling nativeConstructor, so no weak reference to it reaches
     * native code through this path.
     */
    protected TTrainApplyItem(int nativeObj) {
    }
    
    public TTrainApplyItem() {
        // A weak reference lets native code point back at this object without keeping it
        // reachable; callback checks whether it has been cleared.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        // Native cleanup is tied to garbage collection, so it happens when the collector finalizes
        // this object.
        nativeDestructor();
    }
    
    public void SetListener(IMCommon.IMUpdateDataListener updateDataListener, IMCommon.IMSimpleResultListener simpleResultListener)
    {
        m_pListener1 = updateDataListener;
        m_pListener2 = simpleResultListener;
        // The fields are assigned before native registration, so any event posted once
        // registration completes finds the listeners already in place when the handler runs.
        nativeSetListener(updateDataListener, simpleResultListener);
    }

    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);
    
    // Called from native code; forwards the event to the main thread handler.
    private static void callback(Object object_ref, int what, int arg1, int arg2) {
        // get() returns null once the object has been collected, and in that case the event is
        // logged and discarded.
        TTrainApplyItem pObj = (TTrainApplyItem)((WeakReference)object_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainApplyItem obj from callback is null");
        } else {
            Message msg = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Bound to the main looper, so listener calls run on the main thread whatever thread the
     * native callback came from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // For example, callback(ref, 2, 40, 0) arrives here with what 2 and calls
            // OnUpdateDataFinish(40) on the first listener; code 3 goes to the second listener's
            // OnRequestFinish, and arg2 is not read by any case.
            switch (msg.what) {
                case 1: {
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    break;
                }
                case 2: {
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    break;
                }
                case 3: {
                    if (m_pListener2 != null)
                        m_pListener2.OnRequestFinish(msg.arg1);
                    break;
                }
                default: {
                    Log.e(TAG, "[ TTrainApplyItem handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    private static final String TAG = "TTrainApplyItem-Java";
}
