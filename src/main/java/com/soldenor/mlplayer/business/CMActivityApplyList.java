/*
 * Mirrors a natively held list of TActivityApplyItem records on the Java side and relays native
 * progress and completion events to an IMUpdateDataListener. The public constructor hands the
 * native layer a weak reference, and native code later calls the static callback, which posts a
 * Message to a Handler on the main looper. On a type 2 message the handler copies new items from
 * the native list into mItems. size and get read that copy, so they see new data only after that
 * message has been handled on the main thread.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMActivityApplyList {
    private static final String TAG = "CMActivityApplyList-Java";

    /**
     * Runs on the main thread, so listener calls and changes to mItems all happen there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message m)
        {
            int nType = m.what;
            switch(nType)
            {
                case 1:
                {
                    if (m_pListener1 != null)
                        m_pListener1.OnUpdateDataProgress(m.arg1);
                }
                break;
                case 2:
                {
                    // Appends only what is new: with 20 items already copied and a native count of
                    // 30, indexes 20 to 29 are fetched; after a refresh the list is cleared and
                    // all 30 are fetched from index 0.
                    int from = mItems.size();
                    int to = GetItemCount();

                    if (IsRefresh())
                    {
                        mItems.clear();
                        from = 0;
                    }

                    for ( int i = from; i < to; i++)
                    {
                        TActivityApplyItem item = new TActivityApplyItem();
                        // An item for which GetItem returns false is left out of mItems.
                        if (GetItem(i, item))
                        {
                            mItems.add(item);
                        }
                    }
                    // A result equal to ESuccessCache still updates mItems but does not signal
                    // finish to the listener.
                    if (m.arg1 != IMCommon.TResult.ESuccessCache)
                    {
                        if (m_pListener1 != null)
                        {
                            m_pListener1.OnUpdateDataFinish(m.arg1);
                        }
                    }
                }

                break;
                default:
                    Log.e(TAG, "[ CMActivityApplyList handleMessage ] Unknown type: " + nType);
            }
        }
    };

    protected int mNativeObj;
    private int mJniData;

    protected IMCommon.IMUpdateDataListener m_pListener1;
    private ArrayList<TActivityApplyItem> mItems;

    /**
     * Builds only the Java state: no native peer is created and nObj is not stored.
     */
    protected CMActivityApplyList(int nObj)
    {
        mNativeObj = 0;
        m_pListener1 = null;
        mJniData = 0;
        mItems = new ArrayList<TActivityApplyItem>();
    }

    public CMActivityApplyList()
    {
        mNativeObj = 0;
        m_pListener1 = null;
        mJniData = 0;
        mItems = new ArrayList<TActivityApplyItem>();

        // The weak reference lets native code reach this object through callback without keeping
        // it from being collected.
        nativeConstructor(new WeakReference<CMActivityApplyList>(this));
    }

    /**
     * Releases the native peer when the object is garbage collected.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ob);
    private native void nativeDestructor();

    public native void     Cancel();
    public native boolean  IsEnd();
    public native boolean  IsRefresh();
    public native boolean  IsRunning();
    public native boolean  RequestMore();
    public native void     SetRequestType(int nType);
    public native boolean  Update(TActivityApplyItem item);
    public native boolean  Refresh(TActivityApplyItem item);
    public native boolean  RequestActivityApplyList(String id);
    public native boolean  RemoveSuccessItem(int index);

    private native boolean GetItem(int index, TActivityApplyItem item);
    private native int     GetItemCount();

    public int size()
    {
        return mItems.size();
    }

    public TActivityApplyItem get(int nIndex)
    {
        return mItems.get(nIndex);
    }

    public void SetListener(IMCommon.IMUpdateDataListener pListener)
    {
        m_pListener1 = pListener;
        // The listener is kept both here, for the handler, and passed to the native side.
        nativeSetListener(pListener);
    }

    public native void  nativeSetListener(Object pListener);

    private static void callback(Object ob, int what, int arg1, int arg2)
    {
        // If the object has already been collected, the event is logged and dropped.
        CMActivityApplyList pObj = (CMActivityApplyList)((WeakReference)ob).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMActivityApplyList obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
}
