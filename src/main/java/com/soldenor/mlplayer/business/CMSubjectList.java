/*
 * Mirrors a native subject list into mItems and reports loading to one listener on the main
 * thread. The native side gets a weak reference at construction, and events passed to callback are
 * posted to mHandler. On a Finish event the handler pulls new entries with GetItemCount and
 * GetItem. size and get read only this Java copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMSubjectList {
    private static final String TAG = "CMSubjectList-Java";
    
    /**
     * Bound to the main looper, so mItems changes only on the main thread, whichever thread calls
     * callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: //Progress
                if (m_pListener1 != null) {
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
                break;
            case 2: //Finish
            {
                // Fetches only indices not yet held. With 20 held and a native count of 30 it
                // fetches 20 to 29, while a refresh clears first and fetches 0 to 29. Entries for
                // which GetItem returns false are skipped.
                int nOldSize = mItems.size();
                int nNewSize = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    nOldSize = 0;
                }
                for(int i = nOldSize; i < nNewSize; i++) {
                    TSubjectListiItem item = new TSubjectListiItem();
                    if (GetItem(i, item)) {
                        mItems.add(item);
                    }
                }
                // ESuccessCache still updates mItems but skips OnUpdateDataFinish.
                if (msg.arg1 != IMCommon.TResult.ESuccessCache && m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
            }
                break;
            default:
                Log.e(TAG, "[ CMSubjectList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    /**
     * The listener lives only on the Java side. With null, progress is dropped and a finish still
     * updates mItems.
     */
    public CMSubjectList(IMCommon.IMUpdateDataListener m_pListener) {
        super();
        m_pListener1 = m_pListener;
        // A weak reference lets this object be collected while native code holds it; callback then
        // logs and drops events.
        WeakReference<CMSubjectList> weak_this = new WeakReference<CMSubjectList>(this);
        nativeConstructor(weak_this);
    }
    
    protected CMSubjectList(int nNativeObj) {
        super();
    }
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
    private ArrayList<TSubjectListiItem> mItems = new ArrayList<TSubjectListiItem>();
    
    public int size() {
        return mItems.size();
    }
    public TSubjectListiItem get(int nIndex) {
        return mItems.get(nIndex);
    }
    
    private static void callback(Object obj_ref, int type, int arg1, int arg2) {
        CMSubjectList pObj = (CMSubjectList) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMSubjectList obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    public native void Cancel();
    public native boolean GetList();
    public native boolean GetSubjectById(String id);
    
    public native void SetRequestType(int menuId);
    
    private native boolean GetItem(int nIndex, TSubjectListiItem pItem);
    private native int GetItemCount();
    public native boolean IsRefresh();
    public native boolean Refresh(TSubjectListiItem pStopItem);
    
    public native boolean RequestMore();
    public native boolean IsEnd();
    public native boolean IsRunning();
    
    public native boolean Update(TSubjectListiItem pFirstItem);
}
