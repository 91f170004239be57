/*
 * Issues content requests of various kinds through native methods and reports through the
 * IMUpdateDataListener inherited as m_pListener1 from CMContenthandler. The public constructor
 * passes 0 to the parent constructor, stores the listener and registers a weak reference with the
 * native side. finalize frees the native peer.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class CMBrowser extends CMContenthandler {
    private static final String TAG = "CMBrowser-Java";

    private int mJniData;

    public CMBrowser(IMCommon.IMUpdateDataListener pListener)
    {
        super(0);
        mJniData = 0;

        m_pListener1 = pListener;

        nativeConstructor(new WeakReference<CMBrowser>(this));
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Only calls the parent constructor; no native peer is made here.
     */
    protected CMBrowser(int nObj)
    {
        super(0);
    }

    private native void nativeConstructor(Object ob);
    private native void nativeDestructor();

    public native boolean Request(String type, String id);
    public native boolean RequestByOrder(String type, String id, String order);
    public native boolean RequestBySubject(String type, String id);
    public native boolean RequestCoursewareById(String id);
    public native boolean RequestLectureInfo(String id, String anonymous);
    public native boolean RequestMarkClass(String id);
    public native boolean RequestNewsById(String id);
    public native boolean RequestActivity(String type, String id);
    public native boolean RequestTrain(String type, String id);
    public native boolean RequestPisitionCourse();
    public native boolean RequestTaskList(String id);
	public native boolean RequestScanTaskList(String id);

}
