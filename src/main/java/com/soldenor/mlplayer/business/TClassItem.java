/*
 * Java handle for a class record built on TBrowserItem, with its data held on the native side.
 * Every getter, every setter and CommitStar is a native call. The public constructor registers a
 * weak reference to the new object through nativeConstructor, and finalize hands cleanup to
 * nativeDestructor. SetListener keeps the three listeners in Java fields and also passes them to
 * native code.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class TClassItem extends TBrowserItem {
	private final static String TAG = "TClassItem-Java";
    public TClassItem()
    {
    	super(0);
    	// A WeakReference lets native code reach this object without keeping it from being garbage
    	// collected.
    	nativeConstructor(new WeakReference<TClassItem>(this));
    }
    
    /**
     * This constructor skips nativeConstructor and ignores obj, so no weak reference is registered
     * from here.
     */
    protected TClassItem(int obj)
    {
    	super(0);   	
    }
    
    private native void nativeConstructor(Object weakThiz);
    private native void nativeDestructor();
    
    /**
     * Runs only when the collector reclaims the object, so when nativeDestructor is called depends
     * on the collector, not on the caller.
     */
    protected void finalize() throws Throwable
    {
    	nativeDestructor();
    }
    
    //mJniData是保留字段，请不要改变它，它是用来为native反射指定字段的。
    private int mJniData = 0;
    
    public native String GetLaststudydate();
    public native boolean SetLaststudydate(String laststudydate);
    public native int GetStudyduration();
    public native boolean SetStudyduration(int studyduration);
    public native int GetStudyprogress();
    public native boolean SetStudyprogress(int studyprogress);
    public native String GetCredit();
    public native boolean SetCredit(String credit);

    public native boolean CommitStar(int starNum);
    public native String GetSpecialtopic();
    public native boolean SetSpecialtopic(String specialtopic);
    
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMRatingListener pRatingListener,
    		IMCommon.IMSimpleResultListener pSimpleListener) {
      // The fields keep strong references to the listeners, so the listeners stay reachable for as
      // long as this item does.
      m_pListener1 = pUpdateDataListener;
      m_pListener2 = pRatingListener;
      m_pListener3 = pSimpleListener;
      nativeSetListener(pUpdateDataListener, pRatingListener, pSimpleListener);
    }
    
    public native TClassItem CopyFromTBrowserItem(TBrowserItem in);
    
	@Override
	public native void nativeSetListener(Object updateDataListener,
			Object ratingListener, Object simpleListener);
}
