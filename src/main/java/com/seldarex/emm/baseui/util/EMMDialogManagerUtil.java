/*
 * Keeps one process-wide list of dialogs so they can be closed together. Callers register dialogs
 * through onAddDialog, and onCleanAllDialog later dismisses those still showing and empties the
 * list.
 */
package com.seldarex.emm.baseui.util;

import android.app.Dialog;

import java.util.ArrayList;

public class EMMDialogManagerUtil {
    private static EMMDialogManagerUtil mDialogManagerUtil;

    private EMMDialogManagerUtil(){
        // Creates the list up front so onAddDialog does not start from null.
        getDialogList();
    }

    private ArrayList<Dialog> mDialogList;

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static EMMDialogManagerUtil getInstance(){
        if(mDialogManagerUtil == null){
            synchronized (EMMDialogManagerUtil.class){
                if(mDialogManagerUtil == null){
                    mDialogManagerUtil = new EMMDialogManagerUtil();
                }
            }
        }
        return mDialogManagerUtil;
    }

    private ArrayList<Dialog> getDialogList(){
        if(mDialogList == null){
            mDialogList = new ArrayList<>();
        }
        return mDialogList;
    }

    public void onAddDialog(Dialog dialog) {
        // Null is ignored; the same dialog may be added twice, and dismissed dialogs stay listed
        // until the next clean.
        if (dialog != null) {
            getDialogList().add(dialog);
        }
    }

    public void onRemoveDialog(){
    }

    /**
     * Only dialogs still showing are dismissed, then the whole list is emptied. An exception
     * from one dialog is printed and the remaining dialogs are still dismissed.
     */
    public void onCleanAllDialog() {
        try {
            if (mDialogList == null || mDialogList.isEmpty()) {
                return;
            }
            for (Dialog dialog : mDialogList) {
                if (dialog != null) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mDialogList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
