/*
 * Mirrors a native train sign-in list into mItems and relays progress and completion to a listener
 * on the main thread. Native code gets a weak reference at construction, and events passed to
 * callback are queued as Messages on mHandler. Handling a Finish message fetches new entries with
 * GetItemCount and GetItem. SetListener must be called for events to reach a listener, since the
 * constructor leaves it null.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMTrainSignInList {
    private static final String TAG = "CMTrainSignInList-Java";
    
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
                // Example with no refresh: 5 items held and a native count of 12 fetches indices 5
                // to 11. With IsRefresh true the list is cleared and indices 0 to 11 are fetched.
                // Entries whose GetItem returns false are left out.
                int nOldSize = mItems.size();
                int nNewSize = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    nOldSize = 0;
                }
                for(int i = nOldSize; i < nNewSize; i++) {
                    TTrainSignInItem item = new TTrainSignInItem();
                    if (GetItem(i, item)) {
                        mItems.add(item);
                    }
                }
                // ESuccessCache updates the list silently, without OnUpdateDataFinish.
                if (msg.arg1 != IMCommon.TResult.ESuccessCache && m_pListener1 != null) {
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
            }
                break;
            default:
                Log.e(TAG, "[ CMTrainSignInList handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    
    /**
     * Passes a weak reference to native code so the native side does not keep this object alive;
     * no listener is set here.
     */
    public CMTrainSignInList() {
        super();
        WeakReference<CMTrainSignInList> weak_this = new WeakReference<CMTrainSignInList>(this);
        nativeConstructor(weak_this);
    }
    
    protected CMTrainSignInList(int nNativeObj) {
        super();
    }
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
    private ArrayList<TTrainSignInItem> mItems = new ArrayList<TTrainSignInItem>();
    
    public int size() {
        return mItems.size();
    }
    public TTrainSignInItem get(int nIndex) {
        return mItems.get(nIndex);
    }
    
    /**
     * Keeps the listener on the Java side for mHandler and also hands it to native code; passing
     * null stops forwarding from mHandler.
     */
    public void SetListener(IMCommon.IMUpdateDataListener m_pListener) {
        m_pListener1 = m_pListener;
        nativeSetListener(m_pListener);
    }
    
    /**
     * Posting to mHandler moves delivery to the main thread. If the object was already collected,
     * the event is logged and dropped.
     */
    private static void callback(Object obj_ref, int type, int arg1, int arg2) {
        CMTrainSignInList pObj = (CMTrainSignInList) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMTrainSignInList obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    public native void nativeSetListener(Object pListener);
    
    public native void Cancel();
    public native boolean RequestTrainApplyList(String strScheduleId);
    public native boolean RequestByFlagAndId(String trainId, String signInId);
    
    public native void SetRequestType(int menuId);
    
    private native boolean GetItem(int nIndex, TTrainSignInItem pItem);
    private native int GetItemCount();
    public native boolean IsRefresh();
    public native boolean Refresh(TTrainSignInItem pStopItem);
    
    public native boolean RequestMore();
    public native boolean IsEnd();
    public native boolean IsRunning();
    
    public native boolean RemoveSuccessItem(int nIndex);
    
    public native boolean Update(TTrainSignInItem pFirstItem);
}
