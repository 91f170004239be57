/*
 * Keeps a Java copy of a list of TMyActivityItem records held by a native object, and reports
 * loading progress and completion to an IMUpdateDataListener on the main thread. Native code
 * reaches callback through the weak reference made in the constructor, and callback queues a
 * Message. handleMessage then either forwards progress or copies new items from native code into
 * mItems before reporting. Callers read items only through size and get, which see just the copy,
 * because GetItemCount and GetItem are private.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMMyActivityList {
    private final static String TAG = "CMMyActivityList-Java";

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
                    // Reads only the entries the copy lacks. With 20 items held and GetItemCount
                    // returning 35, indices 20 to 34 are read. If IsRefresh is true, the copy is
                    // cleared and indices 0 to 34 are read.
                    int i_from = mItems.size();
                    int i_to = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        i_from = 0;
                    }

                    for(int i = i_from; i < i_to; i++) {
                        TMyActivityItem item = new TMyActivityItem();
                        // An index for which GetItem returns false is left out of the copy.
                        if(GetItem(i, item)) {
                            mItems.add(item);
                        }
                    }

                    // A result equal to ESuccessCache still updates mItems but does not call
                    // OnUpdateDataFinish; every other result is reported.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                }
                default:
                    Log.e(TAG, "[ CMMyActivityList handleMessage ] Unknown type: " + msg.what);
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
    private ArrayList<TMyActivityItem> mItems = new ArrayList<TMyActivityItem>();

    public CMMyActivityList(){
        super();
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so no native object is created for this instance.
     */
    protected CMMyActivityList(int nativeObj) {}

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public TMyActivityItem get(int nIndex) {
        return mItems.get(nIndex);
    }

    /**
     * Stores the listener for handleMessage and also passes the same object to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    /**
     * Maps a to msg.what and b, c to arg1 and arg2. If the object has been collected, the event is
     * logged and dropped.
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMMyActivityList pObj = (CMMyActivityList)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMMyActivityList obj from callback is null");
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
    public native boolean RequestActivityApplyList();
    public native void SetRequestType(int requestType);
    public native boolean RequestMore();
    public native  boolean IsEnd();
    public native  boolean IsRefresh();
    public native  boolean IsRunning();
    public native boolean Refresh(TMyActivityItem item);
    public native boolean Update(TMyActivityItem item);
    private native int GetItemCount();
    private native boolean GetItem(int nIndex, TMyActivityItem item);
}
