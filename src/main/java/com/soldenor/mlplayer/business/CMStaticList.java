/*
 * Wraps a native content list, fetched by category, content id and search text, and mirrors its
 * items into a Java list read through size and get. Native code holds a weak reference to this
 * object and reports events through callback, which forwards them to a main-thread handler. That
 * handler passes progress to the listener. On a finish event it copies new items via GetItemCount
 * and GetItem before reporting the result. GetList, RequestMore and Refresh are native requests,
 * and finalize calls nativeDestructor.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMStaticList {
	private final static String TAG = "CMStaticList-Java";
    /**
     * Uses the main looper, so the listener and every list update made here run on the main
     * thread.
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
                    // Resumes copying at the current Java size. For example, with 8 local items
                    // and 8 native items, the loop runs zero times and nothing is added. A refresh
                    // resets the start to 0 after clearing.
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                    	mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                    	TStaticItem pStaticItem = new TStaticItem();
                        // Items that GetItem fails to fill are skipped rather than added empty.
                        if(GetItem(index, pStaticItem)) {
                            mItems.add(pStaticItem);
                        }
                    }
                    // ESuccessCache results change the list but stay silent toward the listener.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if(m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMStaticList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMStaticList() {
        // Only a weak reference goes to native code, so it does not pin this object in memory.
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Does not set up the native side; the argument is unused.
     */
    protected CMStaticList(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Invoked by the garbage collector at finalization, not at a fixed point.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TStaticItem> mItems = new ArrayList<>();

    public int size() {
        // Counts items already copied to Java, not the native total.
        return mItems.size();
    }

    public TStaticItem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        // Kept for the handler and registered with native code as well.
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object cmStaticList_ref, int msg, int arg1, int arg2) {
    	// If the object was collected, get returns null and the event is only logged.
    	CMStaticList cmStaticList = (CMStaticList) ((WeakReference) cmStaticList_ref).get();
        if (cmStaticList == null) {
            Log.e(TAG, "CMStaticList obj from callback is null");
        } else {
            // The native type and both integers go into the message unchanged, with no object
            // attached.
            Message m = cmStaticList.mHandler.obtainMessage(msg, arg1, arg2, null);
            cmStaticList.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void SetRequestType(int nStart);
    public native void Cancel();

    public native boolean GetList(String categoryId, String contentId, String searchContent);

    public native boolean Update(TStaticItem pStaticItem);

    public native void nativeSetListener(Object pListener1);

    public native boolean IsRunning();

    public native boolean IsRefresh();

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TStaticItem pStaticItem);

    public native boolean Refresh(TStaticItem pStaticItem);

    public native boolean RequestMore();

    public native boolean IsEnd();
}
