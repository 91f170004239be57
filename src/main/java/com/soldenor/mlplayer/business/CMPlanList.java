/*
 * Keeps a Java copy of a list of TPlanListItem records held by a native object, and reports
 * loading progress and completion to an IMUpdateDataListener on the main thread. GetPlanById,
 * GetTrainList and RequestMore start native requests, whose events return through the static
 * callback and are queued on mHandler. On completion, handleMessage extends or rebuilds mItems
 * from native data and then notifies the listener. Callers read items through size and get, since
 * GetItemCount and GetItem are private.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMPlanList {
    private final static String TAG = "CMPlanList-Java";

    // Message types are posted by native code through callback()
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                    break;
                case 2:
                {
                    // With 5 items held and GetItemCount returning 12, indices 5 to 11 are
                    // appended. If IsRefresh is true, mItems is cleared and indices 0 to 11 are
                    // read.
                    int i_from = mItems.size();
                    int i_to = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        i_from = 0;
                    }

                    for(int i = i_from; i < i_to; i++) {
                        TPlanListItem item = new TPlanListItem();
                        // Indices for which GetItem returns false are not added.
                        if(GetItem(i, item)) {
                            mItems.add(item);
                        }
                    }

                    // A result of ESuccessCache updates the copy without notifying the listener;
                    // any other result reaches OnUpdateDataFinish.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                }
                default:
                    Log.e(TAG, "[ CMPlanList handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    /**
     * Changed only inside handleMessage, so it is modified only on the main thread.
     */
    private ArrayList<TPlanListItem> mItems = new ArrayList<TPlanListItem>();

    public CMPlanList(){
        super();
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so this instance has no native object.
     */
    protected CMPlanList(int nativeObj) {}

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Reads the Java copy and throws IndexOutOfBoundsException outside 0 to size() - 1.
     */
    public TPlanListItem get(int nIndex) {
        return mItems.get(nIndex);
    }

    /**
     * Stores the listener for handleMessage and passes the same object to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    /**
     * The value a becomes msg.what and b, c become arg1 and arg2. If the object has been
     * collected, the event is logged and dropped.
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMPlanList pObj = (CMPlanList)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMPlanList obj from callback is null");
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
    public native void nativeSetListener(Object obj_ref);
    public native boolean GetPlanById(String strId, String strType);
    public native boolean GetTrainList(String strKeywords, boolean bNeedPlanOnly);
    public native void SetRequestType(int requestType);
    public native boolean RequestMore();
    public native  boolean IsEnd();
    public native  boolean IsRefresh();
    public native  boolean IsRunning();
    public native boolean Refresh(TPlanListItem item);
    public native boolean Update(TPlanListItem item);
    private native int GetItemCount();
    private native boolean GetItem(int nIndex, TPlanListItem item);
    /**
     * UpdateItem and RemoveItem act through native code only and leave mItems as it is; the copy
     * changes only when a type 2 message arrives.
     */
    public native boolean UpdateItem(TPlanListItem item);
    public native boolean RemoveItem(int nIndex);
}
