package com.soldenor.mlplayer.business;

/**
 * Exams whose answers could not be committed, kept on the device for a retry and reached through
 * GetInstance. Every call is synchronous, so this class has no listener.
 */
public class CMExamFailedList {
    private static CMExamFailedList gCMExamFailedList = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CMExamFailedList GetInstance() {
        if (gCMExamFailedList == null) {
            gCMExamFailedList = new CMExamFailedList();
        }
        return gCMExamFailedList;
    }

    protected CMExamFailedList() {
        nativeConstructor();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native boolean LoadFromDB();//本地化加载
    public native int GetItemCount();
    public native boolean GetItem(int nIndex, CMExamFailedListItem pItem);
    public native boolean AddExamFailed(CMExamFailedListItem pItem);
    /**
     * Removes the record of the exam that pItem names by its ID.
     */
    public native boolean RemoveItem(CMExamFailedListItem pItem);

    private native void nativeConstructor();
    private native void nativeDestructor();

    protected int mNativeObj = 0;
}
