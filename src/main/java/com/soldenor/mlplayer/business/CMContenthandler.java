package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native content list (courses, news and the like) with its head items, the
 * slides shown above the list. Base of CMBrowser, CMSearch, CMFavorites and CMRecentContent,
 * which use its handler, items and listeners.
 */
public class CMContenthandler {
    private final static String TAG = "CMContenthandler-Java";

    /**
     * Bound to the main looper, so listener calls and changes to mItems run on the main thread.
     * Codes 1 and 2 go to the update listener and 6 to the rating listener; any other code is
     * logged and dropped.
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
                    int nIndex1 = mItems.size();
                    int nCount1 = GetItemCount();
                    if (IsRefresh()) {
                        mItems.clear();
                        nIndex1 = 0;
                    }
                    for (int index = nIndex1; index < nCount1; ++index) {
                        TBrowserItem pItem = NewItem(index);
                        // Items GetItem rejects are skipped, so positions in mItems can differ
                        // from native indices.
                        if (GetItem(index, pItem)) {
                            mItems.add(pItem);
                        }
                    }
                    // The head items come with the first page, so they are read whole each time.
                    mHeadItems.clear();
                    int nHeadCount = GetHeadItemCount();
                    for (int index = 0; index < nHeadCount; ++index) {
                        TBrowserItem pHeadItem = new TBrowserItem();
                        if (GetHeadItem(index, pHeadItem)) {
                            mHeadItems.add(pHeadItem);
                        }
                    }
                    // When arg1 is 100 the items are still pulled, but no finish event is sent.
                    if (msg.arg1 != IMCommon.TResult.ESuccessCache) {
                        if (m_pListener1 != null) {
                            m_pListener1.OnUpdateDataFinish(msg.arg1);
                        }
                    }
                    break;
                case 6: // rating result
                    if (m_pListener2 != null) {
                        // Both message arguments are passed through unchanged.
                        m_pListener2.OnRating(msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMContenthandler handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    public CMContenthandler() {
        nativeConstructor(new WeakReference<CMContenthandler>(this));
    }

    /**
     * Creates no native object; subclasses call this and then create their own.
     */
    protected CMContenthandler(int nativeObj) {
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected int mNativeObj = 0;
    private int mJniData = 0;
    private ArrayList<TBrowserItem> mItems = new ArrayList<TBrowserItem>();
    private ArrayList<TBrowserItem> mHeadItems = new ArrayList<TBrowserItem>();

    /**
     * mItems and mHeadItems change only on the main thread, so call these there as well.
     */
    public int size() {
        return mItems.size();
    }

    public TBrowserItem get(int index) {
        return mItems.get(index);
    }

    public int head_size() {
        return mHeadItems.size();
    }

    public TBrowserItem head_get(int index) {
        return mHeadItems.get(index);
    }

    /**
     * Courseware (course items of model 1) comes out as TCoursewareItem, because the views that
     * open it cast to that class; every other item is a TBrowserItem.
     */
    private TBrowserItem NewItem(int nIndex) {
        if (GetItemKind(nIndex) == 1) {
            return new TCoursewareItem();
        }
        return new TBrowserItem();
    }

    /**
     * Reads all items again at once, for lists kept on the device that change without a request.
     */
    protected void ReloadItems() {
        mItems.clear();
        int nCount = GetItemCount();
        for (int index = 0; index < nCount; ++index) {
            TBrowserItem pItem = NewItem(index);
            if (GetItem(index, pItem)) {
                mItems.add(pItem);
            }
        }
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMRatingListener m_pListener2 = null;

    public void SetListener(IMCommon.IMUpdateDataListener pListener) {
        SetListener(pListener, null);
    }

    /**
     * Either may be null; that kind of event then reaches no listener on the Java side.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMRatingListener pRatingListener) {
        m_pListener1 = pListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pListener, pRatingListener);
    }

    // Called from native code; forwards the event to the main-thread handler
    private static void callback(Object obj_ref, int what, int arg1, int arg2) {
        // The weak reference may already be cleared; the event is then logged and dropped.
        CMContenthandler pObj = (CMContenthandler) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMContenthandler obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener, Object pRatingListener);

    public native void SetRequestType(int nType);
    public native void Cancel();
    public native boolean RequestMore();
    public native boolean IsEnd();
    public native boolean Update(TBrowserItem pItem);
    public native boolean Refresh(TBrowserItem pItem);
    public native boolean Rating(String id);

    private native boolean IsRefresh();
    private native int GetItemCount();
    private native int GetItemKind(int nIndex);
    private native boolean GetItem(int nIndex, TBrowserItem pItem);
    private native int GetHeadItemCount();
    private native boolean GetHeadItem(int nIndex, TBrowserItem pItem);
}
