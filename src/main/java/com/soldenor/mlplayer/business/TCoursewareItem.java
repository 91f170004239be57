/*
 * Java handle for a courseware record that extends TBrowserItem, with its download, file path,
 * orientation and status values held on the native side. The public constructor passes a weak
 * reference to itself to nativeConstructor, and finalize calls nativeDestructor. SetListener
 * stores the three listeners in Java fields and then registers them with native code through
 * nativeSetListener.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class TCoursewareItem extends TBrowserItem {
	private final static String TAG = "TCoursewareItem-Java";
    public TCoursewareItem()
    {
    	super(0);
    	// The WeakReference lets native code refer back to this object without keeping it alive.
    	nativeConstructor(new WeakReference<TCoursewareItem>(this));
    }
    
    /**
     * This constructor does no native setup: obj is ignored and nativeConstructor is not called.
     */
    protected TCoursewareItem(int obj)
    {
    	super(0);   	
    }
    
    private native void nativeConstructor(Object weakThiz);
    private native void nativeDestructor();
    
    /**
     * Called by the collector, so nativeDestructor runs at an unpredictable time after the last
     * reference is dropped.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mJniData是保留字段，请不要改变它，它是用来为native反射指定字段的。
    private int mJniData = 0;
    
    public native String GetDownloadUrl();
    public native boolean SetDownloadUrl(String url);
    
    /**
     * Decompressed and IsLearned cross as booleans, while CheckStatus crosses as an int.
     */
    public native boolean GetDecompressed();
    public native boolean SetDecompressed(boolean decompress);
    
    public native String GetLocalFilePath();
    public native boolean SetLocalFilePath(String path);
    
    public native String GetEntryFilePath();
    public native boolean SetEntryFilePath(String path);
    
    public native String GetOrientation();
    public native boolean SetOrientation(String orientation);
    
    public native boolean GetIsLearned();
    public native boolean SetIsLearned(boolean isLearned);
    
    public native String GetSetID();
    public native boolean SetSetID(String setID);
    
    public native int GetCheckStatus();
    public native boolean SetCheckStatus(int checkStatus);
    
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMRatingListener pRatingListener,
    		IMCommon.IMSimpleResultListener pSimpleListener) {
      // The fields are assigned before nativeSetListener, so they already hold the new listeners
      // when native registration happens.
      m_pListener1 = pUpdateDataListener;
      m_pListener2 = pRatingListener;
      m_pListener3 = pSimpleListener;
      nativeSetListener(pUpdateDataListener, pRatingListener, pSimpleListener);
    }
    
    public native TCoursewareItem CopyFromTBrowserItem(TBrowserItem in);
    
	@Override
	public native void nativeSetListener(Object updateDataListener,
			Object ratingListener, Object simpleListener);

}
