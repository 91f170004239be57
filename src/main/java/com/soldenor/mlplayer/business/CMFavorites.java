package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

/**
 * Favorites kept on the device, reached through GetInstance. Adding and removing change the list
 * at once, so the items are read again right after each change.
 */
public class CMFavorites extends CMContenthandler {
    private static final String TAG = "CMFavorites-Java";

    private static CMFavorites gCMFavorites = null;

    /**
     * Created on the first call, which loads the stored favorites; later calls return the same
     * instance.
     */
    public static CMFavorites GetInstance() {
        if (gCMFavorites == null) {
            gCMFavorites = new CMFavorites();
        }
        return gCMFavorites;
    }

    private int mJniData = 0;

    protected CMFavorites() {
        super(0);
        nativeConstructor(new WeakReference<CMFavorites>(this));
        ReloadItems();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Returns 0 when the item could not be stored, 1 when it was added and 2 when it was there
     * already.
     */
    public int AddFavorite(TBrowserItem item) {
        int nResult = nativeAddFavorite(item);
        if (nResult == 1) {
            ReloadItems();
        }
        return nResult;
    }

    public boolean RemoveItem(int nIndex) {
        boolean bRemoved = nativeRemoveItem(nIndex);
        if (bRemoved) {
            ReloadItems();
        }
        return bRemoved;
    }

    private native void nativeConstructor(Object weak_ref);
    private native void nativeDestructor();

    private native int nativeAddFavorite(TBrowserItem item);
    private native boolean nativeRemoveItem(int nIndex);
}
