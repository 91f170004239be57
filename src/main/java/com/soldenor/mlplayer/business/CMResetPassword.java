package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Changes the password, with the old one (Commit) or with an SMS check code (ChangePWD).
 */
public class CMResetPassword {
    private final static String TAG = "CMResetPassword-Java";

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
                    Log.e(TAG, "[ CMResetPassword handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The listener is stored before nativeConstructor and this class has no setter, so it stays
     * fixed for the object's life.
     */
    public CMResetPassword(IMCommon.IMSimpleResultListener pListener1) {
        m_pListener1 = pListener1;
        nativeConstructor(new WeakReference<CMResetPassword>(this));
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
        CMResetPassword pObj = (CMResetPassword) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMResetPassword obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native boolean Commit(String oldPassword, String newPassword);
    public native boolean ChangePWD(String userName, String checkCode, String newPassword);
}
