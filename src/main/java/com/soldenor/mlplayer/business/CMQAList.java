/*
 * Wraps a native question-and-answer list and mirrors its items into a Java list that callers read
 * with size and get. Native events reach callback through a weak reference and are posted to a
 * main-thread handler. That handler routes them by type to three listeners set together in
 * SetListener. Progress and finish events go to the update listener, and a finish event first
 * copies new items out of native storage with GetItemCount and GetItem. Simple request results go
 * to the second listener, and rating results, which carry two values, go to the third. Requests
 * such as GetNew, AskQuestion, AnswerQuestion or Search are native calls whose outcome arrives
 * later as one of these events.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMQAList {
    private final static String TAG = "CMQAList-Java";

    /**
     * On the main looper, so all three listeners are called on the main thread and mItems is
     * changed only there by this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // update progress
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    break;
                case 2: // update finished: pull the new items from native
                    // Appends only items past the current Java count. For example, with 10 local
                    // items and a native count of 25, indices 10 to 24 are fetched. When IsRefresh
                    // is true, the list is emptied and all 25 are reread from index 0.
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                        TQAItem pQAItem = new TQAItem();
                        // A new item is built for each index and kept only if GetItem fills it
                        // successfully.
                        if(GetItem(index, pQAItem)) {
                            mItems.add(pQAItem);
                        }
                    }
                    // An ESuccessCache result updates the items silently, without calling
                    // OnUpdateDataFinish.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if(m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                case 3: // simple request result
                    // Type 3 events carry only a result code in arg1 and bypass the item list
                    // entirely.
                    if(m_pListener2 != null) {
                        m_pListener2.OnRequestFinish(msg.arg1);
                    }

                    break;
                case 6: // rating result
                    // Type 6 is the only case here that forwards both arg1 and arg2.
                    if(m_pListener3 != null) {
                        m_pListener3.OnRating(msg.arg1, msg.arg2);
                    }

                    break;
                default:
                    Log.e(TAG, "[ CMQAList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMQAList() {
        // Native code keeps only a weak reference, so it cannot keep this object from being
        // collected.
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Skips nativeConstructor and ignores its argument.
     */
    protected CMQAList(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Native teardown happens only when the collector finalizes this object.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TQAItem> mItems = new ArrayList<>();

    public int size() {
        // Reflects what the handler has copied so far, not the native count.
        return mItems.size();
    }

    public TQAItem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    protected IMCommon.IMRatingListener m_pListener3 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pListener2, IMCommon.IMRatingListener pListener3) {
        m_pListener1 = pListener;
        m_pListener2 = pListener2;
        m_pListener3 = pListener3;
        // Each listener may be null; the handler checks each one before use. All three are also
        // handed to native code in the same order.
        nativeSetListener(pListener, pListener2, pListener3);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object cmQAList_ref, int msg, int arg1, int arg2) {
        // If this object has already been collected, get returns null and the event is logged and
        // discarded.
        CMQAList cmQAList = (CMQAList) ((WeakReference) cmQAList_ref).get();
        if (cmQAList == null) {
            Log.e(TAG, "CMQAList obj from callback is null");
        } else {
            // The message type, arg1 and arg2 come straight from native code; no object payload is
            // attached.
            Message m = cmQAList.mHandler.obtainMessage(msg, arg1, arg2, null);
            cmQAList.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void SetRequestType(int nStart);
    public native void Cancel();

    public native boolean GetNew();
    public native boolean GetHot();

    public native boolean AskQuestion(String qatitle, int open, int dropnumber, String textinfo, String categoryId, String attachment);

    //问题回复
    public native boolean AnswerQuestion(String atitle, int open, String textinfo);
    /**
     * Overload that adds attachment and at strings to the three-argument form.
     */
    public native boolean AnswerQuestion(String atitle, int open, String textinfo, String attachment, String at);

    public native boolean GetMyQuestion();

    public native boolean GetMyAnswer();

    public native boolean GetAllQAByCategoryId(String categoryId);

    public native boolean NewQuestion(String keyword, int begin, int count, String categoryId);

    public native boolean Search(String keyword, String categoryId, String type);

    public native boolean Update(TQAItem pQAItem);

    public native void nativeSetListener(Object pListener1, Object pListener2, Object pListener3);

    public native boolean IsRunning();

    public native boolean IsRefresh();

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TQAItem pQAItem);

    public native boolean Refresh(TQAItem pQAItem);

    public native boolean RequestMore();

    public native boolean IsEnd();

    public native boolean GetQuestionbyId(String messageid);

    public native boolean ReplayQuestion(String atitle, int open, String textinfo, String sysKeyId);

    public native boolean GetMyAttention();

    public native boolean AttentionQuestion(String atitle);

    /**
     * Overload of ReplayQuestion with an extra at string.
     */
    public native boolean ReplayQuestion(String atitle, int open, String textinfo, String sysKeyId, String at);

    public native boolean GetByCategory(String categoryId);
}
