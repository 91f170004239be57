/*
 * Ties a native training item to the Java listeners. The constructor hands native code a weak
 * reference, and SetListener stores both listeners here and passes them to native code too. Native
 * events enter the static callback as a code and two ints and are posted to a handler on the main
 * looper, which picks the listener by code. The getters read native state on each call, with no
 * copy kept on the Java side.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Java side of a native item of a training the user takes part in. RequestInfo loads its details
 * for the ID set, and events come back through callback on the main thread.
 */
public class TMyTrainItem
{
    protected int mNativeObj = 0;
    private int mJniData = 0;

    private native void nativeConstructor(Object mWeakThis);
    private native void nativeDestructor();

    public native void Cancel();

    public native boolean RequestInfo();

    public native String GetID();

    public native boolean SetID(String ID);

    public native String GetTitle();

    public native String GetDesc();

    public native String GetIcon();

    public native String GetAddress();

    public native String GetTrainTime();

    public native String GetTrainNumber();

    public native int GetUserCount();

    public native String GetTabList();

    public native String GetRoomID();

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    public TMyTrainItem() {
        // Native code gets only a weak reference, so it does not keep this object alive.
        nativeConstructor(new WeakReference<TMyTrainItem>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        // Native code holds only a weak reference, so collection can happen while a request is
        // running; later events then find null in callback.
        nativeDestructor();
    }

    public void SetListener(IMCommon.IMUpdateDataListener updateDataListener, IMCommon.IMSimpleResultListener simpleResultListener)
    {
        m_pListener1 = updateDataListener;
        m_pListener2 = simpleResultListener;
        // The handler reads these fields on the main thread, so a null listener silently drops its
        // kind of event.
        nativeSetListener(updateDataListener, simpleResultListener);
    }

    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);

    // Called from native code; forwards the event to the main thread handler.
    private static void callback(Object object_ref, int what, int arg1, int arg2) {
        TMyTrainItem pObj = (TMyTrainItem)((WeakReference)object_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TMyTrainItem obj from callback is null");
        } else {
            // arg2 travels with the message, but the handler never reads it.
            Message msg = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(msg);
        }
    }

    /**
     * Field initializers run before the constructor body, so the handler already exists when
     * nativeConstructor receives the weak reference.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 pass arg1 to the update listener, and code 3 passes it to the
            // simple-result listener: what=3 with arg1=0 becomes OnRequestFinish(0).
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
                    Log.e(TAG, "[ TMyTrainItem handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    private static final String TAG = "TMyTrainItem-Java";
}
