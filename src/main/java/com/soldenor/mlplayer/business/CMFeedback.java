package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Sends a user's feedback; the result comes back as a simple result.
 */
public class CMFeedback {
    private final static String TAG = "CMFeedback-Java";

    /**
     * Bound to the main looper, so listener calls run on the main thread.
     * Code 3 is handled; any other code is logged and dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: // simple request result
                    if (m_pListener1 != null)
                        m_pListener1.OnRequestFinish(msg.arg1);
                    break;
                default:
                    Log.e(TAG, "[ CMFeedback handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The listener is stored before nativeConstructor and this class has no setter, so it stays
     * fixed for the object's life.
     */
    public CMFeedback(IMCommon.IMSimpleResultListener pListener1) {
        m_pListener1 = pListener1;
        nativeConstructor(new WeakReference<CMFeedback>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMSimpleResultListener m_pListener1 = null;

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMFeedback pObj = (CMFeedback) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMFeedback obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native boolean CommitFeedback(String suggestion, String contact);
}
