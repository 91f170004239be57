package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Java side of a native chat group, named by the ID set. Its requests join the group, answer
 * applications to it and change its name or description; events come back through callback on
 * the main thread.
 */
public class TGroupInfoItem
{
    protected int mNativeObj = 0;
    private int mJniData = 0;

    private native void nativeConstructor(Object mWeakThis);
    private native void nativeDestructor();

    public native void Cancel();

    public native boolean SetID(String ID);

    public native boolean RequestEnterGroup(String reason);

    public native boolean AcceptUserApply(String userId);

    public native boolean RefuseUserApply(String userId, String reason);

    public native boolean updateGruopInfoWithName(String name);

    public native boolean updateGruopInfoWithDesc(String desc);

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    public TGroupInfoItem() {
        // Native code gets only a weak reference, so it does not keep this object alive.
        nativeConstructor(new WeakReference<TGroupInfoItem>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public void SetListener(IMCommon.IMUpdateDataListener updateDataListener, IMCommon.IMSimpleResultListener simpleResultListener)
    {
        m_pListener1 = updateDataListener;
        m_pListener2 = simpleResultListener;
        nativeSetListener(updateDataListener, simpleResultListener);
    }

    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);

    // Called from native code; forwards the event to the main thread handler.
    private static void callback(Object object_ref, int what, int arg1, int arg2) {
        // A cleared reference means the object was collected, so the event is logged and dropped.
        TGroupInfoItem pObj = (TGroupInfoItem)((WeakReference)object_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TGroupInfoItem obj from callback is null");
        } else {
            Message msg = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(msg);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 2 go to the update-data listener and 3 to the simple-result listener.
            // Only arg1 is passed on, and a null listener drops the event.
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
                    Log.e(TAG, "[ TGroupInfoItem handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    private static final String TAG = "TGroupInfoItem-Java";
}
