/*
 * Holds a Java copy of a native contacts list and relays native progress and completion events to
 * an IMUpdateDataListener. Requests such as RequestById, Search and getRecentContacts are native,
 * and their results arrive when native code calls the static callback through the weak reference
 * registered at construction. The callback posts to a main-looper Handler. On a type 2 message the
 * handler pulls new items from the native list into mItems, which is the list size and get read.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 联系人列表
 * 
 *
 */
public class CMContacts {
    private static final String TAG = "CMContacts-Java";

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
                    // Only entries past the current Java size are copied: with 5 contacts held and
                    // a native count of 8, indexes 5 to 7 are read; when IsRefresh is true the
                    // list is cleared and all 8 are read.
                    int from = mItems.size();
                    int to = GetItemCount();

                    if (IsRefresh())
                    {
                        mItems.clear();
                        from = 0;
                    }

                    for ( int i = from; i < to; i++)
                    {
                        TContactsItem item = new TContactsItem();
                        // Contacts for which GetItem returns false are skipped.
                        if (GetItem(i, item))
                        {
                            mItems.add(item);
                        }
                    }
                    // An ESuccessCache result updates the list without calling OnUpdateDataFinish.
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
                    Log.e(TAG, "[ CMContacts handleMessage ] Unknown type: " + nType);
            }
        }
    };

    protected int mNativeObj;
    private int mJniData;
    protected IMCommon.IMUpdateDataListener m_pListener1;
    private ArrayList<TContactsItem> mItems;


    /**
     * Java-side setup only; no native peer is created and nObj is unused.
     */
    protected CMContacts(int nObj)
    {
        mNativeObj = 0;
        m_pListener1 = null;
        mJniData = 0;
        mItems = new ArrayList<TContactsItem>();
    }

    /**
     * The listener given here is stored for the handler only; SetListener also passes it to the
     * native side.
     */
    public CMContacts(IMCommon.IMUpdateDataListener pListener)
    {
        mNativeObj = 0;

        m_pListener1 = pListener;
        mJniData = 0;
        mItems = new ArrayList<TContactsItem>();

        // Passing a weak reference keeps the native side from holding this object alive.
        nativeConstructor(new WeakReference<CMContacts>(this));
    }

    /**
     * Frees the native peer after the object is collected.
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
    public native boolean  Update(TContactsItem item);
    public native boolean  Refresh(TContactsItem item);
    public native boolean  RequestActivityList(String id);
    public native boolean  RequestTrainList(String id);
    public native boolean  RequestOccupantsList(String id);
    public native boolean  RequestByJid(String jid);
    public native boolean  RequestById(String id);

    public native boolean  isAdded(TContactsItem item);
    public native boolean  addRecentContact(TContactsItem item);
    public native boolean  getRecentContacts();
    public native boolean  Search(String keyword);
    public native boolean  QuickSearch(String keyword);

    private native boolean GetItem(int index, TContactsItem item);
    private native int     GetItemCount();

    public int size()
    {
        return mItems.size();
    }

    public TContactsItem get(int nIndex)
    {
        return mItems.get(nIndex);
    }

    public void SetListener(IMCommon.IMUpdateDataListener pListener)
    {
        m_pListener1 = pListener;
        nativeSetListener(pListener);
    }

    public native void  nativeSetListener(Object pListener);

    private static void callback(Object ob, int what, int arg1, int arg2)
    {
        // If the object has already been collected, the event is logged and ignored.
        CMContacts pObj = (CMContacts)((WeakReference)ob).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMContacts obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
}
