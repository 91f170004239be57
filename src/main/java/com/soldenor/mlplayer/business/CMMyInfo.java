/*
 * Exposes the current user's profile data, held by a native object, through one shared instance
 * from GetInstance. Two listeners receive events on the main thread: update progress and
 * completion go to an IMUpdateDataListener, and simple request results go to an
 * IMSimpleResultListener. Native code calls the static callback with the weak reference made in
 * the constructor, and callback queues a Message that handleMessage dispatches by type. The
 * getters and setters read or change native state directly, and no profile data is cached in Java.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMMyInfo {
    private final static String TAG = "CMMyInfo-Java";

    /**
     * Once created, the instance stays reachable through this field, because nothing in the shown
     * code clears it, so it is not finalized.
     */
    private static CMMyInfo gCMMyInfo = null;

    /**
     * The first call creates the instance; later calls return the same object.
     */
    public static CMMyInfo GetInstance() {
        if (null == gCMMyInfo) {
            gCMMyInfo = new CMMyInfo();
        }
        return gCMMyInfo;
    }

    // Message types are posted by native code through callback()
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Types 1 and 2 go to the update listener as progress and finish, and type 3 goes to the
        // simple result listener. Each event is skipped when its listener is null, and unknown
        // types are logged.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                    break;
                case 2:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                case 3:
                    if (m_pListener2 != null) {
                        m_pListener2.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ CMMyInfo handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Protected, so code outside the package that is not a subclass has to obtain the object
     * through GetInstance.
     */
    protected CMMyInfo(){
        super();
        nativeConstructor(new WeakReference<Object>(this));
    }

    /**
     * Calls no nativeConstructor, so no native object is created for this instance.
     */
    protected CMMyInfo(int nativeObj) {}

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Replaces both listeners together; passing null for one stops its events in handleMessage.
     * Both objects are also passed to native code.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener, IMCommon.IMSimpleResultListener pListener2) {
        m_pListener1 = pListener;
        m_pListener2 = pListener2;
        nativeSetListener(pListener, pListener2);
    }


    /**
     * The value a becomes msg.what and b, c become arg1 and arg2, so callback(ref, 3, r, 0) ends
     * in OnRequestFinish(r). A collected instance only produces a log line.
     */
    private static void callback(Object obj_ref, int a, int b, int c) {
        CMMyInfo pObj = (CMMyInfo)((WeakReference<?>)obj_ref).get();
        if (null == pObj) {
            Log.e(TAG, "CMMyInfo obj from callback is null");
        }
        else {
            Message m = pObj.mHandler.obtainMessage(a, b, c, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    private native void nativeConstructor(Object obj_ref);
    private native void nativeDestructor();

    public native void Cancel();
    public native void nativeSetListener(Object obj_ref, Object obj_ref2);
    public native boolean UpdateData();
    public native boolean RequestMore();
    public native void SetRequestType(int requestType);
    public native String GetUid();
    public native String GetFullName();
    public native String GetDep();
    public native String GetOrg();
    public native String GetSex();
    public native String GetTitle();
    public native String GetJobnumber();
    public native String GetDetailUrl();
    public native String GetRankUrl();
    public native int GetPositionCourseCount();
    public native void SetPositionCourseCount(int nCount);
    public native String GetPosition();
    public native  boolean IsEnd();
    public native  boolean IsRefresh();
    public native  boolean IsRunning();
    public native boolean Refresh(TDummyItem item);
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, TDummyItem item);
    public native int GetCredit();
    public native int GetValue();
    public native int GetLevel();
    public native int GetCurrentminvalue();
    public native int GetNextvalue();
    public native int GetWrongQa();
    public native int GetUndoExam();
    public native  boolean SetWrongQa(int nCount);
    public native  int GetStudyrecord();
    public native  void SetStudyrecord(int nRecord);
    public native boolean Update(TDummyItem item);
    public native boolean isFetched();
    public native boolean ClearTagsAlias();
    public native boolean UpdatePushInfo(String strTag, String strAlias);
    public native boolean CompareTags();
    public native boolean CompareAlias();
    public native boolean UpheadPhoto(String pPath);
    public native String GetHeadimage();
    public native String GetTags();
}
