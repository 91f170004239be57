/*
 * Shows a 3x3 pattern lock whose drawn pattern serves as a PIN, either to set a new one or to
 * check the stored one. onResume picks the mode: if PINManager holds no PIN, the fragment needs
 * the same pattern twice before EMMToolsUtil.setPinPwd saves it; otherwise each completed pattern
 * goes to EMMToolsUtil.authByPinPwd. All decisions start in the listener's onComplete, and both
 * success paths end in goToLoading, which marks the user logged in on CMGlobal and pushes
 * CMLoadingFragment. Some auth failures send the user back to CMLoginUI, in some cases after
 * removing the stored PIN.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.auth.callback.EmmCallback;
import com.seldarex.emm.baseui.util.DialogUtil;
import com.seldarex.emm.baseui.util.EMMDialog;
import com.seldarex.emm.pattern.PINManager;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;
import com.soldenor.mlplayer.lockview.patternlockview.listener.PatternLockViewListener;
import com.soldenor.mlplayer.lockview.patternlockview.utils.PatternLockUtils;
import com.soldenor.mlplayer.lockview.patternlockview.utils.ResourceUtils;
import com.soldenor.mlplayer.lockview.rxpatternlockview.RxPatternLockView;
import com.soldenor.mlplayer.lockview.rxpatternlockview.events.PatternLockCompleteEvent;
import com.soldenor.mlplayer.lockview.rxpatternlockview.events.PatternLockCompoundEvent;

import io.reactivex.functions.Consumer;

import java.util.List;

public class CMPinFragment extends BaseFragment {
    private PatternLockView mPatternLockView;
    /**
     * True when no PIN is stored; recomputed in every onResume, so the mode follows the stored PIN
     * rather than this initial value.
     */
    Boolean mIsSetPIN = false;
    /**
     * firstPin holds the first entry in set mode and is empty until one is made; both fields go
     * back to empty after a mismatch or a successful save.
     */
    String secondPin = "";
    String firstPin = "";

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static CMPinFragment newInstance() {

        CMPinFragment fragment = new CMPinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ui_pin, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has returned the layout, so initView can call getView() and find
        // the lock view.
        setLeftBack();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        String strPin = PINManager.getInstance(getContext()).getPIN();
        mIsSetPIN = TextUtils.isEmpty(strPin);

        setRightNaviNone();

        setTitle(mIsSetPIN?getString(R.string.pin_set_title):getString(R.string.pin_check_title));

    }

    private void initView(){
        mPatternLockView = (PatternLockView) getView().findViewById(R.id.patter_lock_view);
        // Three dots per side give a 3x3 grid.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(getContext(), R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(getContext(), R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(getContext(), R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(getContext(), R.color.theme_light));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        // This listener holds the PIN logic; the Rx subscriptions below do not change any PIN
        // state.
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        RxPatternLockView.patternComplete(mPatternLockView)
                .subscribe(new Consumer<PatternLockCompleteEvent>() {
                    @Override
                    public void accept(PatternLockCompleteEvent patternLockCompleteEvent) throws Exception {
                        Log.d(getClass().getName(), "Complete: " + patternLockCompleteEvent.getPattern().toString());
                    }
                });

        RxPatternLockView.patternChanges(mPatternLockView)
                .subscribe(new Consumer<PatternLockCompoundEvent>() {
                    @Override
                    public void accept(PatternLockCompoundEvent event) throws Exception {
                        if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_STARTED) {
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_PROGRESS) {
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_COMPLETE) {
                        } else if (event.getEventType() == PatternLockCompoundEvent.EventType.PATTERN_CLEARED) {
                        }
                    }
                });
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The string made from the pattern is the PIN value itself; a result shorter than 4
            // characters is rejected and cleared without touching firstPin or secondPin.
            String tempPin = PatternLockUtils.patternToString(mPatternLockView, pattern);
            if(tempPin.length() < 4){
                setTimeOutClear();
                showToast(getContext(), getString(R.string.setting_pin_nums));
            } else {
                // Set mode: the first entry is stored and the user is asked to repeat it, and the
                // second must equal it exactly. E.g. entries giving "0125" then "0125" call
                // setEMMPin("0125"), while "0125" then "0126" empties both fields and the user
                // starts over.
                if(mIsSetPIN){
                    if(TextUtils.isEmpty(firstPin)){
                        firstPin = tempPin;
                        showToast(getContext(), getString(R.string.pin_set_again));
                    } else {
                        secondPin = tempPin;
                        if(!TextUtils.isEmpty(secondPin) && firstPin.equals(secondPin)){
                            setEMMPin(secondPin);
                        } else {
                            firstPin = "";
                            secondPin = "";
                            showToast(getContext(), getString(R.string.pin_set_not_same));
                        }
                    }
                } else {
                    // Check mode: every completed pattern of 4 or more characters triggers its own
                    // authByPinPwd call, with no comparison made in this class.
                    authByPinPwd(tempPin);
                }
                // The grid is cleared after 800 ms whether or not the entry was accepted, so the
                // next attempt starts empty.
                setTimeOutClear();
            }
        }

        @Override
        public void onCleared() {
        }
    };


    /**
     * Sends the pattern string to EMMToolsUtil.authByPinPwd; success goes on to goToLoading, and
     * every failure shows its message before branching on errorCode.
     */
    private void authByPinPwd(String strPin){

        EMMToolsUtil.authByPinPwd(getContext(), strPin, new EmmCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String s) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                goToLoading();
            }

            @Override
            public void onError(String s) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                showToast(getContext(), s);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                showToast(getContext(), msg);

                // In both dialog branches nothing leaves the screen until the user confirms;
                // CMLoginUI is then started with NEW_TASK and CLEAR_TOP, and finish() is called.
                if(6023 == errorCode
                        || 6003 == errorCode) {
                    // 清除本地 PIN 后返回登录页
                    EMMDialog.showDialog(getContext(), msg, getString(com.emm.sdk.R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            EMMToolsUtil.removePinPwd(getContext());
                            Intent intent = new Intent(getContext(), CMLoginUI.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }, true);
                } else if(6002 == errorCode) {
                    // 保留本地 PIN，返回登录页
                    EMMDialog.showDialog(getContext(), msg, getString(com.emm.sdk.R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(getContext(), CMLoginUI.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }, true);
                } else if(6028 == errorCode) {
                    showLoginAgain();
                } else if(msg.contains("锁定")) {
                    showLoginAgain();
                }
            }
        });
    }

    /**
     * Turns the right navigation item into a button that removes the stored PIN and returns to
     * CMLoginUI; nothing happens until the user taps it.
     */
    private void showLoginAgain(){
        setRightNaviTxt(getString(R.string.setting_pin_agagin));
        setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EMMToolsUtil.removePinPwd(getContext());
                Intent intent = new Intent(getContext(), CMLoginUI.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * On success both entries are cleared before moving on; on error or failure they keep the
     * matched value, so a later entry that matches again retries the save.
     */
    private void setEMMPin(String strPin){
        EMMToolsUtil.setPinPwd(getContext(), strPin, new EmmCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String s) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                showToast(getContext(), getString(R.string.pin_set_success));
                firstPin = "";
                secondPin = "";
                goToLoading();
            }

            @Override
            public void onError(String s) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                showToast(getContext(), getString(R.string.pin_set_fail));
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                //关闭提示框
                DialogUtil.getInstance().cancelProgressDialog();
                showToast(getContext(), getString(R.string.pin_set_fail));
            }
        });
    }

    /**
     * The new Handler is bound to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread; each call schedules its own independent clear.
     */
    public void setTimeOutClear(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPatternLockView.clearPattern();
            }
        }, 800);
    }

    /**
     * Sets the shared login flags (mblogin true, mLogout false) before pushing CMLoadingFragment;
     * the cast requires the hosting activity to be a BaseActivity, or a ClassCastException is
     * thrown.
     */
    public void goToLoading() {
        setTimeOutClear();
        final CMGlobal info = CMGlobal.getInstance();

        info.mLoginUIData.mblogin = true;
        info.mLoginUIData.mLogout = false;

        BaseFragment fragment = CMLoadingFragment.newInstance();
        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
    }
}
