/*
 * Wraps a native favorites object that adds or cancels a favorite course by id and reports each
 * request's result to an IMSimpleResultListener on the main thread. The constructor gives native
 * code a weak reference to this instance. Events come back through the static callback, which
 * queues a Message on mHandler, and handleMessage passes type 3 results to OnRequestFinish.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMMyFavorites {
    private final static String TAG = "CMMyFavorites-Java";

    // Message types are posted by native code through callback()
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Handles only message type 3; other types are logged and ignored, and a null listener
        // drops the result.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    if (m_pListener1 != null) {
                        m_pListener1.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMMyFavorites handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMSimpleResultListener m_pListener1 = null;

    public CMMyFavorites(){
        super();
        nativeConstructor(new WeakReference<Object>(this));
    }

    protected CMMyFavorites(int nativeObj) {}

    /**
     * Releases the native side when this instance is finalized.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Stores the listener used by handleMessage and passes the same object to native code.
     */
    public void SetListener(IMCommon.IMSimpleResultListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }


    /**
     * The value a becomes msg.what and b becomes arg1, so callback(ref, 3, r, 0) ends in
     * OnRequestFinish(r); c goes into arg2 and is not read.
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMMyFavorites pObj = (CMMyFavorites)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMMyFavorites obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(a, b, c, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object obj_ref);
    private native void nativeDestructor();

    public native void Cancel();
    public native void nativeSetListener(Object obj_ref);
    public native boolean AddFavorite(String strCourseId);
    public native boolean CancelFavorite(String strCourseId);


}
