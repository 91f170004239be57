/*
 * Keeps a Java copy of a native comment list and routes native events to up to three listeners:
 * progress and list updates to an IMUpdateDataListener, request results to an
 * IMSimpleResultListener, and rating events to an IMRatingListener. Native code calls the static
 * callback through the weak reference registered by the public constructor, and the callback posts
 * each event to a main-looper Handler. Message types 2 and 6 both update mItems from the native
 * list before notifying: type 2 appends or refreshes, while type 6 always rebuilds. Listeners are
 * set through setListener, since the public constructor leaves all three null.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMComment {
    private static final String TAG = "CMComment-Java";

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
                    // Appends only the new tail: with 10 comments held and a native count of 15,
                    // indexes 10 to 14 are copied; when IsRefresh is true the list is cleared
                    // first and copying starts at 0.
                    int from = mItems.size();
                    int to = GetItemCount();

                    if (IsRefresh())
                    {
                        mItems.clear();
                        from = 0;
                    }

                    for ( int i = from; i < to; i++)
                    {
                        TCommentItem item = new TCommentItem();
                        if (GetItem(i, item))
                        {
                            mItems.add(item);
                        }
                    }
                    // With a result of ESuccessCache the list is still updated, but
                    // OnUpdateDataFinish is not called.
                    if (m.arg1 != IMCommon.TResult.ESuccessCache)
                    {
                        if (m_pListener1 != null)
                        {
                            m_pListener1.OnUpdateDataFinish(m.arg1);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (m_pListener2 != null)
                        m_pListener2.OnRequestFinish(m.arg1);
                }
                break;
                case 6:
                {
                    // Unlike type 2, this branch always discards the held list and copies every
                    // native item before reporting the rating.
                    int from = 0;
                    int to = GetItemCount();
                    mItems.clear();

                    for ( int i = from; i < to; i++)
                    {
                        TCommentItem item = new TCommentItem();
                        if (GetItem(i, item))
                        {
                            mItems.add(item);
                        }
                    }
                    if (m_pListener3 != null)
                    {
                        // Both message arguments are passed to OnRating unchanged.
                        m_pListener3.OnRating(m.arg1, m.arg2);
                    }
                }
                break;
                default:
                    Log.e(TAG, "[ CMComment handleMessage ] Unknown type: " + nType);
            }
        }
    };

    protected int mNativeObj;
    private int mJniData;

    protected IMCommon.IMUpdateDataListener m_pListener1;
    protected IMCommon.IMSimpleResultListener m_pListener2;
    protected IMCommon.IMRatingListener m_pListener3;
    private ArrayList<TCommentItem> mItems;

    /**
     * Sets only Java fields; no native peer is created and nObj is not stored.
     */
    protected CMComment(int nObj)
    {
        mNativeObj = 0;
        m_pListener1 = null;
        m_pListener2 = null;
        m_pListener3 = null;
        mJniData = 0;
        mItems = new ArrayList<TCommentItem>();
    }

    public CMComment()
    {
        mNativeObj = 0;
        mJniData = 0;
        mItems = new ArrayList<TCommentItem>();

        // The weak reference lets native code call back without keeping this object alive.
        nativeConstructor(new WeakReference<CMComment>(this));
    }

    /**
     * Frees the native peer when this object is collected.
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
    public native boolean  Update(TCommentItem item);
    public native boolean  Refresh(TCommentItem item);
    public native boolean  RequestBriefComment(String id, String type, String userId);
    public native boolean  RequestCommentById(String id, String userId);
    public native boolean  CommentLike(String id, String type, String userId, String userName);
    public native boolean  RequestCommentList(String id, String type, String userId);
    public native boolean  SendComment(String id, String type, String userId, String comment, boolean bAnonymous);

    private native boolean GetItem(int index, TCommentItem item);
    private native int     GetItemCount();

    public int size()
    {
        return mItems.size();
    }

    public TCommentItem get(int nIndex)
    {
        return mItems.get(nIndex);
    }

    public void setListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener, IMCommon.IMRatingListener pRatingListener)
    {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        m_pListener3 = pRatingListener;
        // Each listener is held here for the handler and is also passed to the native side; a null
        // argument leaves that kind of event unreported in Java.
        nativesetListener(pUpdateDataListener, pSimpleResultListener, pRatingListener);
    }

    public native void  nativesetListener(Object pUpdateDataListener,Object pSimpleResultListener,Object pRatingListener);

    private static void callback(Object ob, int what, int arg1, int arg2)
    {
        // Events for an object that has already been collected are logged and dropped.
        CMComment pObj = (CMComment)((WeakReference)ob).get();
        if (pObj == null)
        {
            Log.e(TAG, "CMComment obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
}
