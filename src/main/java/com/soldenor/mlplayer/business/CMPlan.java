/*
 * Wraps a native plan object that loads items with options, tracks a current item, records answers
 * and commits them. The listeners for update events and for simple results are set in the
 * constructor, which also gives native code a weak reference to this instance. Native events come
 * back through callback and are queued on mHandler. handleMessage sends types 1 and 2 to the
 * update listener and type 3 to the simple result listener, on the main thread. Items and options
 * are not copied into Java; callers pass in TPlanItem or TPlanOption objects for the native
 * getters.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMPlan {
    private final static String TAG = "CMPlan-Java";

    // Message types are posted by native code through callback()
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // A null listener drops its event, and unknown types are only logged.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                    break;
                case 2:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                case 3:
                    if (m_pListener2 != null) {
                        m_pListener2.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMPlan handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Both listeners are set only here: there is no SetListener, and neither listener is passed to
     * native code.
     */
    public CMPlan(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so this instance has no native object.
     */
    protected CMPlan(int nativeObj) {}

    /**
     * Releases the native side when this instance is finalized.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * The value a becomes msg.what and b, c become arg1 and arg2, so callback(ref, 2, r, 0) ends
     * in OnUpdateDataFinish(r).
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMPlan pObj = (CMPlan)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMPlan obj from callback is null");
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
    public native void GetPlan(String strPlanId, String strCoursewareId);
    /**
     * Several methods come in pairs: GetCurItem, SetAnswer, SetEditAnswer, GetItemOption and
     * GetItemOptionCount take no item index, while their WithItemIndex or WithIndex forms name the
     * item explicitly.
     */
    public native boolean GetCurItem(TPlanItem pItem);
    public native void SetAnswer(int nOptionIndex, boolean bCheck);
    public native void SetEditAnswer(String strAnswer);
    public native void SetAnswerWithItemIndex(int nItemIndex, int nOptionIndex, boolean bCheck);
    public native void SetEditAnswerWithItemIndex(int nItemIndex, String strAnswer);
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, TPlanItem pItem);
    public native boolean GetItemOption(int nOptionIndex, TPlanOption pOption);
    public native boolean GetItemOptionWithItemIndex(int nItemIndex, int nOptionIndex, TPlanOption pOption);
    public native int GetItemOptionCount();
    public native int GetItemOptionCountWithIndex(int nItemNewIndex);
    public native int GetCurIndex();
    public native boolean Next();
    public native boolean Prev();
    public native boolean isLast();
    public native boolean isFirst();
    public native void CommitAnswer(String courseId);
    public native boolean GetCurIsAchieve();
    public native boolean SaveStatus();
}
