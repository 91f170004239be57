package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Content named by a push message or polled in the background, reached through GetInstance.
 * GetItemType(i) tells which getter reads item i: 1 and 2 browser, 3 exam, 4 exercise, 5 survey.
 */
public class CMGetNewContent {
    private final static String TAG = "CMGetNewContent-Java";

    private static CMGetNewContent gCMGetNewContent = null;

    /**
     * Created on the first call; later calls return the same instance. The content service's timer
     * threads call it too, so the first call is made by one thread alone.
     */
    public static synchronized CMGetNewContent GetInstance() {
        if (gCMGetNewContent == null) {
            gCMGetNewContent = new CMGetNewContent();
        }
        return gCMGetNewContent;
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
                    Log.e(TAG, "[ CMGetNewContent handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected CMGetNewContent() {
        nativeConstructor(new WeakReference<CMGetNewContent>(this));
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
        CMGetNewContent pObj = (CMGetNewContent) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMGetNewContent obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener);

    public native void Set_isPush(boolean isPush);
    public native void Set_cmdtype(String cmdType);
    public native void Set_cmdID(String cmdId);
    public native boolean GetNewContent(String cmdId, String cmdType);
    public native boolean Update();
    public native int GetItemCount();
    public native int GetItemType(int nIndex);
    public native boolean GetBrowserItem(int nIndex, TBrowserItem pItem);
    public native boolean GetExamItem(int nIndex, TExamListItem pItem);
    public native boolean GetExerciseItem(int nIndex, TExerciseListItem pItem);
    public native boolean GetSurveyItem(int nIndex, TSurveyListItem pItem);
    public native boolean GetQuestionItem(int nIndex, TQAItem pItem);
    public native boolean GetApplyItem(int nIndex, TTrainApplyItem pItem);
    public native boolean GetSignInItem(int nIndex, TTrainSignInItem pItem);
    public native boolean GetMyTrainItem(int nIndex, TMyTrainItem pItem);
}
