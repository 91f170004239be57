package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Questions being answered one at a time, with the answers kept per question. Base of CMExam and
 * CMExercise, which create the native object and use this class's handler and listeners.
 */
public class CMWrongQuestion {
    private final static String TAG = "CMWrongQuestion-Java";

    /**
     * Bound to the main looper, so listener calls run on the main thread. Codes 1 and 2 go to the
     * update listener and 3 to the simple-result listener; any other code is logged and dropped.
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
                    Log.e(TAG, "[ CMWrongQuestion handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Creates no native object; subclasses call this and then create their own.
     */
    protected CMWrongQuestion(int nativeObj) {
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Either may be null; that kind of event then reaches no listener on the Java side.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeSetListener(pListener1, pListener2);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMWrongQuestion pObj = (CMWrongQuestion) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMWrongQuestion obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    public native void nativeSetListener(Object pListener1, Object pListener2);

    public native void Cancel();
    public native boolean IsRunning();
    public native void setExamId(String examId);

    public native int size();
    public native boolean GetQuestionItem(int nIndex, TQuestionItem pItem);
    public native int GetItemOptionCount();
    public native boolean GetItemOption(int nOptionIndex, TOption pOption);
    public native String GetRightAnswer();

    public native int GetCurIndex();
    public native void SetCurIndex(int nIndex);
    public native boolean isFirst();
    public native boolean isLast();

    public native void SetAnswer(int nOptionIndex, boolean bCheck);
    public native void SetAnswer(String strAnswer);
    public native boolean ClearAnswer();
    public native void SetIsChecked(boolean bChecked);
    public native void SetExerciseAnswer(boolean bAnswered);
    public native int GetDoneCount();
    public native boolean IsQuestionComplete(int nIndex);

    public native boolean isOptionAnswerRight();
    public native boolean isOptionAnswerRight(int nIndex);
    public native boolean isWrong();
    public native void SetWrong(boolean bWrong);
    public native void setRight();
    public native void UpdateWrongTime(int nTime);

    public native boolean SaveStatus();
    public native boolean SaveExerciseStatus();
    public native boolean SaveWrongStatus();

    public native boolean Commit();
}
