/*
 * Adapts EMMBaseFragment.OnFragmentInteractionListener for callers that only need the store jump.
 * Every other callback is a no-op that returns false or 0. jumpAppStore forwards to the abstract
 * jumpToStore, which each subclass supplies.
 */
package com.seldarex.emm.baseui.view;

import com.seldarex.emm.baseui.EMMBaseFragment;

public abstract class OnJumpStoreInteractionListener implements EMMBaseFragment.OnFragmentInteractionListener {

    @Override
    public void setWorkbenchEditMode(boolean isEidt) {

    }

    @Override
    public boolean isShowMessageRedNotice() {
        return false;
    }

    @Override
    public void setMessageRedNoticeShow(int unReadCount) {

    }

    @Override
    public void jumpAppStore() {
        jumpToStore();
    }

    @Override
    public boolean isOsSafety() {
        return false;
    }

    @Override
    public boolean isEpuipmentAppCheckSafety() {
        return false;
    }

    @Override
    public boolean isIncidentsSafety() {
        return false;
    }

    @Override
    public boolean isMdmSafety() {
        return false;
    }

    @Override
    public boolean isEquipSafety() {
        return false;
    }

    @Override
    public boolean isStrategySafety() {
        return false;
    }

    @Override
    public boolean isCodeSafety() {
        return false;
    }

    /**
     * This check returns an int rather than a boolean, and it reports 0 here.
     */
    @Override
    public int isNetCheckSafety() {
        return 0;
    }

    @Override
    public void setAppDownloadSize() {

    }

    public abstract void jumpToStore();
}
