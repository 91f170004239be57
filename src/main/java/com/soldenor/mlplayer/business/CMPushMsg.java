/*
 * Wraps a native push-message list and mirrors its items into a Java list that callers read with
 * size and get. The constructor gives native code a weak reference to this object, and native
 * events come back through callback, which posts them to a handler on the main thread. When a
 * finish event arrives, the handler copies new items out of native storage with GetItemCount and
 * GetItem, then notifies the listener registered through SetListener. Requests such as
 * RequestMessage, RequestMore and Refresh are native methods, and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMPushMsg {
    private final static String TAG = "CMPushMsg-Java";

    /**
     * Bound to the main looper, so every listener call and every change to mItems made here runs
     * on the main thread, whatever thread posted the event.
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
                    // Copying starts where the Java list ends, so only items added natively since
                    // the last event are fetched. For example, with 20 local items and a native
                    // count of 30, indices 20 to 29 are read and appended. A refresh instead
                    // clears the list and rereads from index 0.
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                        TPushItem pPushItem = new TPushItem();
                        // Each index gets a fresh item for native code to fill; if GetItem returns
                        // false, that item is not added.
                        if(GetItem(index, pPushItem)) {
                            mItems.add(pPushItem);
                        }
                    }
                    // A result equal to ESuccessCache still merges the items but raises no
                    // OnUpdateDataFinish, so the listener hears only other results.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if(m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMPushMsg handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMPushMsg() {
        // Native code receives only a weak reference, so holding it does not keep this Java object
        // alive.
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Builds the object without calling nativeConstructor; the argument is not used.
     */
    protected CMPushMsg(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Tied to garbage collection, so the native side is torn down only when the collector
        // finalizes this object, not at a fixed point.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TPushItem> mItems = new ArrayList<>();

    public int size() {
        // Counts only items already copied into Java, which can trail GetItemCount until the next
        // finish event is handled.
        return mItems.size();
    }

    public TPushItem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        // The listener is kept for the Java handler and also passed to native code.
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object cmPushMsg_ref, int msg, int arg1, int arg2) {
        // The reference is cleared once this object has been collected; the event is then only
        // logged and dropped.
        CMPushMsg cmPushMsg = (CMPushMsg) ((WeakReference) cmPushMsg_ref).get();
        if (cmPushMsg == null) {
            Log.e(TAG, "CMPushMsg obj from callback is null");
        } else {
            // The native msg becomes what, arg1 and arg2 pass through unchanged, and no object is
            // attached.
            Message m = cmPushMsg.mHandler.obtainMessage(msg, arg1, arg2, null);
            cmPushMsg.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void SetRequestType(int nStart);
    public native void Cancel();

    public native boolean RequestMessage();

    public native boolean IsRunning();

    public native boolean IsRefresh();

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TPushItem pPushItem);

    public native boolean Refresh(TPushItem pPushItem);

    public native boolean RequestMore();

    public native boolean IsEnd();

    public native boolean Update(TPushItem pPushItem);

    public native void nativeSetListener(Object pListener1);

    public native int GetUnReadCount();

    public native boolean Clear();

    public native boolean ClearCache();

    public native boolean LoadFromDB();

    public native boolean AddPushMsg(TPushItem pushItem);

    public native boolean RemoveItem(int nIndex);
}
