package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Top of the native category tree, reached through GetInstance. Nodes are copied into the
 * item passed to GetTopItem.
 */
public class CMCategory {
    private final static String TAG = "CMCategory-Java";

    private static CMCategory gCMCategory = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CMCategory GetInstance() {
        if (gCMCategory == null) {
            gCMCategory = new CMCategory();
        }
        return gCMCategory;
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
                    Log.e(TAG, "[ CMCategory handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected CMCategory() {
        nativeConstructor(new WeakReference<CMCategory>(this));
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
        CMCategory pObj = (CMCategory) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMCategory obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener);

    public native boolean UpdateCategoryList();
    public native int size();
    public native boolean GetTopItem(int nIndex, CMCategoryItem pItem);
    public native boolean Refresh(CMCategoryItem pItem);
}
