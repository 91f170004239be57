/*
 * Bridges a native report component to a Java listener for request results. The constructor passes
 * a weak reference to native code, which sends events through callback onto a main-thread handler.
 * That handler accepts only type 3 events, which it forwards as OnRequestFinish, and it logs any
 * other type. Calls such as report, Getslearned and Setslearned are native methods whose outcome
 * comes back as such an event.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMReportData {
    private final static String TAG = "CMReportData-Java";

    /**
     * Runs on the main looper, so OnRequestFinish is always called on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: // simple request result
                    // Passes on only arg1 as the result code; arg2 is not used.
                    if(m_pListener1 != null) {
                        m_pListener1.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    // Progress and finish event types are not handled here and end up in this log.
                    Log.e(TAG, "[ CMReportData handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMReportData() {
        // Only a weak reference reaches native code, so this object stays collectable.
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Leaves the native side uninitialized; the argument is ignored.
     */
    protected CMReportData(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Native cleanup is tied to finalization by the garbage collector.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TReportItem> mItems = new ArrayList<>();

    public int size() {
        // Returns the size of the Java-side list.
        return mItems.size();
    }

    public TReportItem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMSimpleResultListener m_pListener1 = null;

    public void SetListener(IMCommon.IMSimpleResultListener pListener) {
        m_pListener1 = pListener;
        // Keeps the listener locally and also registers it with native code.
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object cmReportData_ref, int msg, int arg1, int arg2) {
        // Handles the case where the object was collected before the event arrived by logging and
        // dropping it.
        CMReportData cmReportData = (CMReportData) ((WeakReference) cmReportData_ref).get();
        if (cmReportData == null) {
            Log.e(TAG, "CMReportData obj from callback is null");
        } else {
            // Forwards the native event type and both integer arguments unchanged.
            Message m = cmReportData.mHandler.obtainMessage(msg, arg1, arg2, null);
            cmReportData.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void SetRequestType(int nStart);
    public native void Cancel();

    public native boolean Getslearned();

    public native boolean Setslearned(boolean slearned);

    public native boolean Update(TReportItem pReportItem);

    public native void nativeSetListener(Object pListener1);

    public native boolean report(TReportItem pReportItem);

    public native boolean IsRunning();

    public native boolean IsRefresh();

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TReportItem pReportItem);

    public native boolean Refresh(TReportItem pReportItem);

    public native boolean RequestMore();

    public native boolean IsEnd();
}
