package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Downloads a new version of the application; GetPathName gives the downloaded file.
 */
public class CMUpdate {
    private final static String TAG = "CMUpdate-Java";

    /**
     * Bound to the main looper, so listener calls run on the main thread.
     * Codes 1 and 2 are handled; any other code is logged and dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // update progress
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    break;
                case 2: // update finished
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    break;
                default:
                    Log.e(TAG, "[ CMUpdate handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The listener is stored before nativeConstructor and this class has no setter, so it stays
     * fixed for the object's life.
     */
    public CMUpdate(IMCommon.IMUpdateDataListener pListener1) {
        m_pListener1 = pListener1;
        nativeConstructor(new WeakReference<CMUpdate>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMUpdate pObj = (CMUpdate) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMUpdate obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void Cancel();
    public native boolean Update();
    public native String GetPathName();
}
