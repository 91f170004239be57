/*
 * Keeps a Java copy of a native list of course search items. Native code reports events through
 * callback, which posts them to mHandler; on a finish event the handler copies new items from
 * native into mItems. Callers read that copy through size and get, so they see new items only
 * after a finish event has been handled on the main thread. While m_pListener1 is null, progress
 * and finish calls are skipped, but items are still copied.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of the native list of course search keys.
 */
public class CMSearchCourse {
    private final static String TAG = "CMSearchCourse-Java";

    /**
     * Bound to the main looper, so listener calls and changes to mItems run on the main thread.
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
                case 2: // update finished: pull the new items from native
                    // Appends by default: with 10 cached items and a native count of 15, indices
                    // 10 to 14 are fetched. When IsRefresh is true, the cache is cleared and all
                    // 15 are fetched from index 0.
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                        CMcourseSeachitem pItem = new CMcourseSeachitem();
                        // An item that GetItem fails to fill is skipped, so mItems can hold fewer
                        // entries than the native count.
                        if (GetItem(index, pItem)) {
                            mItems.add(pItem);
                        }
                    }
                    // A cached result still updates mItems but is not passed to the listener.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMSearchCourse handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    public CMSearchCourse() {
        nativeConstructor(new WeakReference<CMSearchCourse>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    /**
     * Changed only inside mHandler; get throws IndexOutOfBoundsException for an index outside 0 to
     * size() - 1.
     */
    private ArrayList<CMcourseSeachitem> mItems = new ArrayList<CMcourseSeachitem>();

    public int size() {
        return mItems.size();
    }

    public CMcourseSeachitem get(int index) {
        return mItems.get(index);
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        // The same listener goes to the Java handler and to native code; a null listener only
        // makes the handler skip its listener calls.
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference lets this object be collected; an event that arrives after that is
        // logged and dropped.
        CMSearchCourse pObj = (CMSearchCourse) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMSearchCourse obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener);

    public native boolean GetCourseKey();

    private native boolean IsRefresh();
    private native int GetItemCount();
    private native boolean GetItem(int nIndex, CMcourseSeachitem pItem);
}
