/*
 * Mirrors a native list of CMCourseCategoryItem entries on the Java side and reports native
 * progress and completion to an IMUpdateDataListener. Native requests such as RequestCategoryID
 * and UpdateCategoryList report back by calling the static callback through the weak reference
 * given at construction. That callback posts to a main-looper Handler. On a type 2 message the
 * handler copies new native entries into mItems before notifying the listener, so size and get
 * reflect new categories only after that message is handled.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMCourseCategory {
    private static final String TAG = "CMCourseCategory-Java";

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
                    // New entries are appended from the current Java size: with 4 categories held
                    // and a native count of 6, indexes 4 and 5 are copied; if IsRefresh is true
                    // the list is cleared and indexes 0 to 5 are copied.
                    int from = mItems.size();
                    int to = GetItemCount();

                    if (IsRefresh())
                    {
                        mItems.clear();
                        from = 0;
                    }

                    for ( int i = from; i < to; i++)
                    {
                        // Each entry is created with its own native peer and then filled by
                        // GetItem; entries for which GetItem fails are left out.
                        CMCourseCategoryItem item = new CMCourseCategoryItem();
                        if (GetItem(i, item))
                        {
                            mItems.add(item);
                        }
                    }
                    // ESuccessCache results update the list but do not call OnUpdateDataFinish.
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
                    Log.e(TAG, "[ CMCourseCategory handleMessage ] Unknown type: " + nType);
            }
        }
    };

    protected int mNativeObj;
    private int mJniData;
    protected IMCommon.IMUpdateDataListener m_pListener1;
    private ArrayList<CMCourseCategoryItem> mItems;


    /**
     * Sets up Java fields only; no native peer is created and nObj is ignored.
     */
    protected CMCourseCategory(int nObj)
    {
        mNativeObj = 0;
        m_pListener1 = null;
        mJniData = 0;
        mItems = new ArrayList<CMCourseCategoryItem>();
    }

    public CMCourseCategory()
    {
        mNativeObj = 0;
        m_pListener1 = null;
        mJniData = 0;
        mItems = new ArrayList<CMCourseCategoryItem>();

        // A weak reference lets native code call back without keeping this object from being
        // collected.
        nativeConstructor(new WeakReference<CMCourseCategory>(this));
    }

    /**
     * Frees the native peer once the object is collected.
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
    public native boolean  Update(CMCourseCategoryItem item);
    public native boolean  Refresh(CMCourseCategoryItem item);

    public native boolean  RequestCategoryID(String categoryid);
    public native boolean  UpdateCategoryList();

    private native boolean GetItem(int index, CMCourseCategoryItem item);
    private native int     GetItemCount();

    public int size()
    {
        return mItems.size();
    }

    public CMCourseCategoryItem get(int nIndex)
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
        // If the object has already been collected, the event is logged and dropped.
        CMCourseCategory pObj = (CMCourseCategory)((WeakReference)ob).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMCourseCategory obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
}
