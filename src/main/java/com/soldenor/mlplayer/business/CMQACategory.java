package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Native question category tree, reached through GetInstance. GetTopItem returns a new item
 * that wraps the native node.
 */
public class CMQACategory {
    private final static String TAG = "CMQACategory-Java";

    private static CMQACategory gCMQACategory = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CMQACategory GetInstance() {
        if (gCMQACategory == null) {
            gCMQACategory = new CMQACategory();
        }
        return gCMQACategory;
    }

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
                    Log.e(TAG, "[ CMQACategory handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected CMQACategory() {
        nativeConstructor(new WeakReference<CMQACategory>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMQACategory pObj = (CMQACategory) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMQACategory obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener);

    public native void Cancel();
    public native boolean UpdateData();
    public native boolean IsRunning();
    public native int GetItemCount();
    public native int TopItemCount();
    public native CMQACategoryItem GetTopItem(int nIndex);
}
