/*
 * Wraps a native department list filtered by category and keeps a Java copy of its items for size
 * and get. The constructor gives native code a weak reference, and native events come back through
 * callback, which posts them to a main-thread handler. Progress events go to the listener. A
 * finish event first syncs new items with GetItemCount and GetItem, then reports the result unless
 * it is ESuccessCache. GetList starts the request with a category id, and RequestMore and Refresh
 * are further native requests.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMStaticDepartmentList {
	private final static String TAG = "CMStaticDepartmentList-Java";
    /**
     * Created on the main looper, so listener callbacks and item copying happen on the main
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
                    // Only the tail beyond the current Java count is fetched. For example, with 5
                    // local items and a native count of 12, indices 5 to 11 are read. When
                    // IsRefresh is true, the list is cleared first and all 12 are read from 0.
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                    	mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                    	TStaticDepartItem pStaticDepartItem = new TStaticDepartItem();
                        // A new item is created for each index and added only if native code fills
                        // it.
                        if(GetItem(index, pStaticDepartItem)) {
                            mItems.add(pStaticDepartItem);
                        }
                    }
                    // A cached result updates the list but does not raise OnUpdateDataFinish.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if(m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMStaticDepartmentList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMStaticDepartmentList() {
        // Native code holds this object only weakly, so it can still be garbage collected.
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Creates the object without calling nativeConstructor; the argument is ignored.
     */
    protected CMStaticDepartmentList(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Native teardown depends on finalization, so it happens whenever the collector gets to
        // this object.
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TStaticDepartItem> mItems = new ArrayList<>();

    public int size() {
        // Reports the Java copy's size, which is updated only when a finish event is handled.
        return mItems.size();
    }

    public TStaticDepartItem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        // Saved for the handler and also handed to native code.
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object cmStaticDepartmentList_ref, int msg, int arg1, int arg2) {
    	// The weak reference may already be cleared; in that case the event is logged and dropped.
    	CMStaticDepartmentList cmStaticDepartmentList = (CMStaticDepartmentList) ((WeakReference) cmStaticDepartmentList_ref).get();
        if (cmStaticDepartmentList == null) {
            Log.e(TAG, "CMStaticDepartmentList obj from callback is null");
        } else {
            // Uses the native event type as what and passes both arguments as they are.
            Message m = cmStaticDepartmentList.mHandler.obtainMessage(msg, arg1, arg2, null);
            cmStaticDepartmentList.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void SetRequestType(int nStart);
    public native void Cancel();

    public native boolean GetList(String categoryId);

    public native boolean Update(TStaticDepartItem pStaticDepartItem);

    public native void nativeSetListener(Object pListener1);

    public native boolean IsRunning();

    public native boolean IsRefresh();

    private native int GetItemCount();

    private native boolean GetItem(int nIndex, TStaticDepartItem pStaticDepartItem);

    public native boolean Refresh(TStaticDepartItem pStaticDepartItem);

    public native boolean RequestMore();

    public native boolean IsEnd();
}
