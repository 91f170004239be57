/*
 * Base support fragment with helpers for the host activity's title and layout, plus a callback
 * contract the host may implement. onAttach casts the host to OnFragmentInteractionListener and
 * onDetach clears the reference, so mListener is set only while attached to a host that implements
 * it. The layout helpers place a tab container below the toolbar and size a status-bar
 * placeholder. finishActivityAndGoMain reads navigation extras from the host's current intent.
 */
package com.seldarex.emm.baseui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.util.DisplayUtil;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment may implement the
 * {@link EMMBaseFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EMMBaseFragment extends Fragment {

    public OnFragmentInteractionListener mListener;


    protected void setTitle(View parentView, String title) {

        // The lookup uses parentView, not the activity, so the fragment's own root view must be
        // passed.
        TextView titleView = (TextView) parentView.findViewById(R.id.title_content);
        titleView.setText(title);
    }


    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, the ClassCastException is swallowed and
        // mListener keeps its previous value, which is null for a new fragment.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Callbacks into the host. isNetCheckSafety returns an int, while the other checks return a
     * boolean.
     */
    public interface OnFragmentInteractionListener {

        int isNetCheckSafety();

        boolean isCodeSafety();

        boolean isStrategySafety();

        boolean isEquipSafety();

        boolean isMdmSafety();

        boolean isIncidentsSafety();

        boolean isEpuipmentAppCheckSafety();

        boolean isOsSafety();

        void jumpAppStore();

        boolean isShowMessageRedNotice();

        void setMessageRedNoticeShow(int messageCount);

        void setWorkbenchEditMode(boolean isEidt);

        void setAppDownloadSize();
    }

    /**
     * Every query returns 0 or false and every callback does nothing, so a subclass needs to
     * override only the methods it uses.
     */
    public static class OnFragmentInteractionListenerImpl implements OnFragmentInteractionListener{

        @Override
        public int isNetCheckSafety() {
            return 0;
        }

        @Override
        public boolean isCodeSafety() {
            return false;
        }

        @Override
        public boolean isStrategySafety() {
            return false;
        }

        @Override
        public boolean isEquipSafety() {
            return false;
        }

        @Override
        public boolean isMdmSafety() {
            return false;
        }

        @Override
        public boolean isIncidentsSafety() {
            return false;
        }

        @Override
        public boolean isEpuipmentAppCheckSafety() {
            return false;
        }

        @Override
        public boolean isOsSafety() {
            return false;
        }

        @Override
        public void jumpAppStore() {

        }

        @Override
        public boolean isShowMessageRedNotice() {
            return false;
        }

        @Override
        public void setMessageRedNoticeShow(int messageCount) {

        }

        @Override
        public void setWorkbenchEditMode(boolean isEidt) {

        }

        @Override
        public void setAppDownloadSize() {

        }
    }


    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        mListener = null;
    }


    public void onResetViewLayoutParams(Activity activity, View tabLayout) {
        if(activity != null && !activity.isFinishing()) {
            // FrameLayout params replace whatever tabLayout had, so tabLayout is expected to sit
            // in a FrameLayout.
            FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The top margin is the larger of the dp48 dimension in pixels, truncated to int, and
            // the toolbar's measured height. Before the toolbar is measured its height is 0, so
            // dp48 wins. Example: dp48 at 144px with a 168px toolbar gives a margin of 168px.
            int titleBarHeight = (int)activity.getResources().getDimension(R.dimen.dp48);
            Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
            if(toolbar != null) {
                int toolBarHeight = toolbar.getMeasuredHeight();
                if(titleBarHeight < toolBarHeight) {
                    titleBarHeight = toolBarHeight;
                }
            }
            tabLayoutParams.topMargin = titleBarHeight;
            tabLayout.setLayoutParams(tabLayoutParams);
        }
    }

    public void onSetStatusBarView(Activity activity, View statusView, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The LinearLayout params give the placeholder the status bar's height from
            // DisplayUtil, so statusView is expected to sit in a LinearLayout. Below KitKat it is
            // hidden instead.
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtil.getStatusBarHeight(activity));
            statusView.setLayoutParams(statusParams);
            statusView.setBackgroundColor(color);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    public void onUpdateAppState(String appstoreId, String appState) {

    }

    public void onRefresh() {

    }

    /**
     * needGoMain 为真时先跳转到 mainClassStr 指定的主页面，再结束所在的 Activity
     */
    public void finishActivityAndGoMain(){
        // getActivity() returns null once the fragment is detached, so call this only while
        // attached.
        Intent intent = getActivity().getIntent();
        boolean needGoMain = intent.getBooleanExtra("needGoMain",false);
        if (needGoMain){
            String mainClassStr = intent.getStringExtra("mainClassStr");
            // The same intent, with all its extras including needGoMain, is pointed at the class
            // named by mainClassStr in the host's package.
            intent.setComponent(new ComponentName(getActivity(), mainClassStr));
            startActivity(intent);
        }
        // The host is finished whether or not it navigated to the main page.
        getActivity().finish();

    }

}
