/*
 * Wraps a training sign-in record whose field access, info requests and SignInTrain action are
 * native methods, and delivers native events to Java listeners on the main thread.
 * nativeConstructor receives a weak reference to each instance built by the public constructor,
 * and finalize releases the native side through nativeDestructor. The static callback resolves
 * that reference and posts the event code with its arguments to mHandler. The handler routes codes
 * 1 and 2 to the update-data listener and code 3 to the simple-result listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainSignInItem
{
    protected int mNativeObj = 0;
    private int mJniData = 0;

    private native void nativeConstructor(Object mWeakThis);
    private native void nativeDestructor();
    
    public native void Cancel();
    
    public native TTrainSignInItem CopyFromTTrainSignInItem(TTrainSignInItem item);
    
    public native String GetAddress();
    
    public native String GetFlag();
    
    public native String GetID();
    
    public native String GetImageURL();
    
    public native int GetMode();
    
    public native int GetSignInNum();

    public native String GetSignInTime();
    
    public native String GetTime();
    
    public native String GetTitle();
    
    public native String GetTrainID();
    
    public native boolean Refresh();
    
    public native boolean RequestInfo();
    
    public native boolean RequestInfoByTrain(String trainId);

    public native boolean SetAddress(String address);
    
    public native boolean SetFlag(String flag);
    
    public native boolean SetID(String ID);
    
    public native boolean SetImageURL(String imageURL);
    
    public native boolean SetMode(int mode);
    
    public native boolean SetSignInNum(int signInNum);
    
    public native boolean SetSignInTime(String signInTime);   

    public native boolean SetTime(String time);
    
    public native boolean SetTitle(String title);
    
    public native boolean SetTrainID(String trainID);
    
    public native boolean SignInTrain();

    public native boolean Update();

    /**
     * Assigned by SetListener; a null entry makes handleMessage skip the matching event codes.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    
    protected TTrainSignInItem(int nativeObj) {
    }
    
    public TTrainSignInItem() {
        // Passing a WeakReference rather than this keeps native code from holding the object
        // alive.
        nativeConstructor(new WeakReference(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    public void SetListener(IMCommon.IMUpdateDataListener updateDataListener, IMCommon.IMSimpleResultListener simpleResultListener)
    {
        m_pListener1 = updateDataListener;
        m_pListener2 = simpleResultListener;
        // Native registration follows the field writes, so events it triggers find the listeners
        // already stored.
        nativeSetListener(updateDataListener, simpleResultListener);
    }

    public native void nativeSetListener(Object updateDataListener, Object simpleResultListener);
    
    // Called from native code; forwards the event to the main thread handler.
    private static void callback(Object object_ref, int what, int arg1, int arg2) {
        // Null here means the object was collected before the native event arrived; the event is
        // then only logged.
        TTrainSignInItem pObj = (TTrainSignInItem)((WeakReference)object_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainSignInItem obj from callback is null");
        } else {
            Message msg = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            // Posting instead of calling the listener directly moves delivery off the native
            // callback's thread and onto the main looper.
            pObj.mHandler.sendMessage(msg);
        }
    }
    
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Example: what 1 with arg1 75 becomes OnUpdateDataProgress(75); any value outside 1
            // to 3 falls through to the error log.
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
                    Log.e(TAG, "[ TTrainSignInItem handleMessage ] Unknown type: " + msg.what);
                    break;
                }
            }
        }
    };

    /**
     * Static so the static callback can log with it before any instance has been resolved.
     */
    private static final String TAG = "TTrainSignInItem-Java";
}
