/*
 * Recent-content list on top of CMContenthandler: the constructor puts the listener into the
 * inherited m_pListener1 before creating the native object, which gets a weak reference to this
 * one.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

/**
 * The content opened lately; Update loads it into the inherited items.
 */
public class CMRecentContent extends CMContenthandler {
    private static final String TAG = "CMRecentContent-Java";

    private int mJniData = 0;

    public CMRecentContent(IMCommon.IMUpdateDataListener pListener) {
        super(0);
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMRecentContent>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native boolean Update();
}
