/*
 * Keeps a Java copy of a task list held by a native object, and reports loading progress and
 * completion to an IMUpdateDataListener on the main thread. RequestTaskList and RequestMore start
 * native requests. Events come back through the static callback, using the weak reference made in
 * the constructor, and are queued on mHandler. On completion, handleMessage copies the new
 * TMyTaskItem entries into mItems before notifying, so size and get already show them when
 * OnUpdateDataFinish runs.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMyTaskList {
    private final static String TAG = "CMMyTaskList-Java";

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
                    // With 10 items held and GetItemCount returning 10, the loop reads nothing.
                    // With IsRefresh true, the copy is cleared first and indices 0 to 9 are read
                    // again.
                    int i_from = mItems.size();
                    int i_to = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        i_from = 0;
                    }

                    for(int i = i_from; i < i_to; i++) {
                        TMyTaskItem item = new TMyTaskItem();
                        // An index for which GetItem returns false is skipped rather than added as
                        // an empty item.
                        if(GetItem(i, item)) {
                            mItems.add(item);
                        }
                    }

                    // ESuccessCache results refresh mItems silently; only other results reach
                    // OnUpdateDataFinish.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                }
                default:
                    Log.e(TAG, "[ CMMyTaskList handleMessage ] Unknown type: " + msg.what);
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
    private ArrayList<TMyTaskItem> mItems = new ArrayList<TMyTaskItem>();


    public CMMyTaskList(){
        super();
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so this instance has no native object.
     */
    protected CMMyTaskList(int nativeObj) {}

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Reads the Java copy and throws IndexOutOfBoundsException outside 0 to size() - 1.
     */
    public TMyTaskItem get(int nIndex) {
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
     * The value a selects the message type and b, c become arg1 and arg2; events for a collected
     * instance are logged and dropped.
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMMyTaskList pObj = (CMMyTaskList)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMMyTaskList obj from callback is null");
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
    public native boolean RequestTaskList(String strKeywords);
    public native void SetRequestType(int requestType);
    public native boolean RequestMore();
    public native  boolean IsEnd();
    public native  boolean IsRefresh();
    public native  boolean IsRunning();
    public native boolean Refresh(TMyTaskItem item);
    public native boolean Update(TMyTaskItem item);
    private native int GetItemCount();
    private native boolean GetItem(int nIndex, TMyTaskItem item);
}
