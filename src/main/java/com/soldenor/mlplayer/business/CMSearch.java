package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

/**
 * Search over the content lists. The results are the inherited items; the keys searched before
 * are kept as recent keys.
 */
public class CMSearch extends CMContenthandler {
    private static final String TAG = "CMSearch-Java";

    private int mJniData = 0;

    public CMSearch(IMCommon.IMUpdateDataListener pListener) {
        // The parent is built with 0, and this class then sets up its own native object below.
        super(0);
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference<CMSearch>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    public native boolean Search(String flag, String key);
    public native boolean CategorySearch(String flag, String key, String category);

    public native int GetRecentKeyCount();
    public native String GetRecentKeyItem(int nIndex);
}
