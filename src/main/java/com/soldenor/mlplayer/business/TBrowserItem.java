/*
 * Represents one browsable content entry whose many fields are kept in native code and read or
 * written through native getters and setters. Native operations such as Refresh, Update, Rating,
 * RatingCourseinfo and SendComment are started from Java, and events passed to callback are posted
 * to a main-thread Handler. The handler routes types 1 and 2 to an update-data listener, type 3 to
 * a simple-result listener and type 6 to a rating listener. SetListener installs all three at
 * once, and the constructor installs none.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TBrowserItem {
	private static final String TAG = "TBrowserItem-Java";
    
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every case checks its listener for null, so a type arriving before SetListener is
            // dropped silently; unknown types are only logged.
            switch (msg.what) {
            case 1: //Progress
            	if (m_pListener1 != null) {
            		m_pListener1.OnUpdateDataProgress(msg.arg1);
            	}
                break;
            case 2: //Finish
            	if (m_pListener1 != null) {
            		m_pListener1.OnUpdateDataFinish(msg.arg1);
            	}
                break;
            case 3: //Finish
            	if (m_pListener3 != null) {
            		m_pListener3.OnRequestFinish(msg.arg1);
            	}
                break;
            // arg1 is passed as the index and arg2 as the error code, matching
            // IMRatingListener.OnRating(index, errcode).
            case 6: //Rating
            	if (m_pListener2 != null) {
            		m_pListener2.OnRating(msg.arg1, msg.arg2);
            	}
                break;
            default:
                Log.e(TAG, "[ TBrowserItem handleMessage ] Unknown type: " + msg.what);
                break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;
    
    /**
     * Each listener is read only by mHandler and replaced as a group by SetListener.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMRatingListener m_pListener2 = null;
    protected IMCommon.IMSimpleResultListener m_pListener3 = null;
    
    /**
     * Registers a weak reference with native code, so the native side can hold it without keeping
     * this object from being collected.
     */
    public TBrowserItem() {
        super();
        WeakReference<TBrowserItem> weak_this = new WeakReference<TBrowserItem>(this);
        nativeConstructor(weak_this);
    }
    
    /**
     * Skips nativeConstructor, so no weak reference is registered and nNativeObj is not stored.
     */
    protected TBrowserItem(int nNativeObj) {
        super();
    }
    /**
     * Ties release of the native side to garbage collection of this object rather than to any
     * explicit call.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
	/**
	 * All three listeners are replaced together; pass null for any kind of event that should not
	 * be forwarded. The same objects are also handed to nativeSetListener.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMRatingListener pRatingListener, 
			IMCommon.IMSimpleResultListener pSimpleListener) {
		m_pListener1 = pUpdateDataListener;
		m_pListener2 = pRatingListener;
		m_pListener3 = pSimpleListener;
		nativeSetListener(pUpdateDataListener, pRatingListener, pSimpleListener);
	}
	public native void nativeSetListener(Object pUpdateDataListener, Object pRatingListener, 
			Object pSimpleListener);
	
    /**
     * A cleared weak reference means the object was collected, so the event is logged and
     * discarded. Otherwise type, arg1 and arg2 become the Message's what, arg1 and arg2.
     */
    private static void callback(Object obj_ref, int type, int arg1, int arg2) {
    	TBrowserItem pObj = (TBrowserItem) ((WeakReference) obj_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TBrowserItem obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, arg1, arg2, null);
        pObj.mHandler.sendMessage(m);
    }
    
    public native void Cancel();
    public native boolean Refresh();
    public native boolean Rating();
    public native boolean RatingCourseinfo();
	public native boolean Update();
	public native boolean SendComment(String strText, boolean bPrivate);
	
    /**
     * Setters return the native boolean result and store nothing in Java. Flags mix types: isstore
     * and isFinished are int, while israted and the enable flags are boolean.
     */
    public native boolean SetID(String id);
    public native boolean SetTitle(String title);
    public native boolean SetBrief(String brief);
    public native boolean SetDescription(String desc);
    public native boolean SetType(String type);
    public native boolean SetTag(String tag);
    public native boolean SetImage(String image);
    public native boolean SetLargeimage(String image);
    public native boolean SetThumbs(String thumbs);
    public native boolean SetUrl(String url);
    public native boolean SetFlag(String flag);
    public native boolean SetPV(int pv);
    public native boolean SetVC(int vc);
    public native boolean SetMyCompany(boolean mycompany);
    public native boolean SetCoursewarecount(int count);
	public native boolean SetCommentcount(int count);
	public native boolean SetMyStar(int star);
	public native boolean SetCommonStar(int star);
	public native boolean SetPubdate(String pubdate);
	public native boolean SetIsRated(boolean israted);
	public native boolean SetEnablerating(boolean enable);
	public native boolean SetEnablecomment(boolean enable);
	public native boolean SetEnabledownload(boolean enable);
	public native boolean SetIsHeadItem(boolean isheaditem);
	public native boolean SetIsStore(int isstore);
	public native boolean SetFavoritedate(String favoritedate);
	public native boolean SetModel(int model);
	public native boolean SetMarkID(String markId);
	public native boolean SetMarkTitle(String markTitle);
	public native boolean SetMarkPicUrl(String markPicUrl);
	public native boolean SetStarCount(int count);
	public native boolean SetExamId(String examId);
	public native boolean SetIsfinished(int isFinished);
	public native boolean SetStudyDuration(String value);
	
    /**
     * Getters read each field back from native code, and their types match the setters: for
     * example, GetIsStore returns int and GetIsRated returns boolean.
     */
    public native String GetID();
    public native String GetTitle();
    public native String GetBrief();
    public native String GetDescription();
    public native String GetType();
    public native String GetTag();
    public native String GetImage();
    public native String GetLargeimage();
    public native String GetThumbs();
    public native String GetUrl();
    public native String GetFlag();
    public native int GetPV();
    public native int GetVC();
    public native boolean GetMyCompany();
    public native int GetCoursewarecount();
	public native int GetCommentcount();
	public native int GetCommonStar();
	public native int GetMyStar();
	public native String GetPubdate();
	public native boolean GetIsRated();
	public native boolean GetEnablerating();
	public native boolean GetEnablecomment();
	public native boolean GetEnabledownload();
	public native boolean GetIsHeadItem();
	public native int GetIsStore();
	public native String GetFavoritedate();
	public native int GetModel();
	public native String GetMarkID();
	public native String GetMarkTitle();
	public native String GetMarkPicUrl();
	public native int GetStarCount();
	public native String GetExamId();
	public native int GetIsfinished();
	public native String GetStudyDuration();

	public native TBrowserItem CopyFromTBrowserItem(TBrowserItem pBrowserItem);

}
