/*
 * Wraps a native login object and delivers its asynchronous events to one IMLoginListener on the
 * main thread. The constructor stores the listener and gives native code a weak reference to this
 * instance. Native code calls the static callback with that reference, which queues a Message on
 * mHandler, and handleMessage turns the message type into OnLogin or OnSMSCode. The native methods
 * start login, offline login, SMS code and enterprise info requests, or read stored values.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMLogin {
    private final static String TAG = "CMLogin-Java";

    // Message types are posted by native code through callback()
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread whatever thread called callback, because the handler is bound to
        // the main looper. Type 4 passes both int arguments to OnLogin, type 5 passes only arg1 to
        // OnSMSCode, and a null listener drops the event.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    if (m_pListener1 != null) {
                        m_pListener1.OnLogin(msg.arg1, msg.arg2);
                    }
                    break;

                case 5:
                    if (m_pListener1 != null) {
                        m_pListener1.OnSMSCode(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMLogin handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMCommon.IMLoginListener m_pListener1 = null;

    /**
     * The listener is set only here; there is no setter, so only a subclass can change it later,
     * through the protected field.
     */
    public CMLogin(IMCommon.IMLoginListener pListener) {
        m_pListener1 = pListener;
        // Native code receives only a weak reference, so it does not keep this object alive; once
        // the object is collected, later callbacks are logged and dropped.
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so no native object is created for this instance, though the
     * handler and fields are still initialized.
     */
    protected CMLogin(int nativeObj) {}

    /**
     * Releases the native side when the garbage collector finalizes this instance.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * obj_ref must be a WeakReference, or the cast throws ClassCastException. The value a becomes
     * msg.what and b, c become arg1 and arg2, so callback(ref, 4, r, s) ends in OnLogin(r, s).
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMLogin pObj = (CMLogin)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMLogin obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(a, b, c, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /*
     * JNI function
     */
    private native void nativeConstructor(Object obj_ref);
    private native void nativeDestructor();

    public native void Cancel();
    /**
     * The three Login overloads take the same strings: the first and third differ only in whether
     * strGUID comes before or after bSave, and the second has no strGUID.
     */
    public native void Login(String strUserName, String strPassWord, String strDomain, String strVCode, String strGUID, boolean bSave);
    public native void Login(String strUserName, String strPassWord, String strDomain, String strVCode, boolean bSave);
    public native void Login(String strUserName, String strPassWord, String strDomain, String strVCode, boolean bSave, String strGUID);
    public native void CancelLogin();
    public native String GetUserName();
    public native String GetPassWord();
    public native boolean GetAutoLogin();
    public native void LoginOffline(String strUserName, String strPassWord, String strDomain, boolean bSave);
    public native boolean isFirstLogin(String previousFile);
    public native void LoadFromDbs();
    public native int GetItemCount();
    public native boolean Refresh(CMEnterpriseInfo item);
    public native boolean Update(CMEnterpriseInfo item);
    public native boolean GetItem(int nIndex, CMEnterpriseInfo item);
    public native int GetImagesItemCount();
    public native boolean GetImagesItem(int nIndex, TADImages item);
    public native boolean RequestSMSCode(String strLoginName, String strOTPCode, String strDomain, String strUid, String strGUID);
    public native boolean GetEnterpriseInfo(CMEnterpriseInfo item);
    public native void SetRequestType(int requestType);
    public native boolean RequestMore();
    public native  boolean IsEnd();
    public native  boolean IsRefresh();
    public native  boolean IsRunning();
}
