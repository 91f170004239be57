package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * A questionnaire being answered. Questions and options are copied into the items passed to
 * GetItem and GetItemOption.
 */
public class CMSurvey {
    private final static String TAG = "CMSurvey-Java";

    /**
     * Bound to the main looper, so listener calls run on the main thread.
     * Codes 1, 2 and 3 are handled; any other code is logged and dropped.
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
                case 3: // simple request result
                    if (m_pListener2 != null)
                        m_pListener2.OnRequestFinish(msg.arg1);
                    break;
                default:
                    Log.e(TAG, "[ CMSurvey handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * The listeners are stored before nativeConstructor and this class has no setter, so they stay
     * fixed for the object's life.
     */
    public CMSurvey(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeConstructor(new WeakReference<CMSurvey>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMSurvey pObj = (CMSurvey) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMSurvey obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void Cancel();
    public native void GetSurvey(String surveyId);
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, TSurveyItem pItem);
    public native int GetItemOptionCount();
    public native boolean GetItemOption(int nOptionIndex, TSurveyOption pOption);
    public native void SetAnswer(int nOptionIndex, boolean bCheck);
    public native void SetAnswer(String strAnswer);
    public native int GetCurIndex();
    public native boolean Next();
    public native boolean Prev();
    public native boolean isLast();
    public native boolean isFirst();
    public native boolean GetCurIsAchieve();
    public native boolean SaveStatus();
    public native void CommitAnswer();
}
