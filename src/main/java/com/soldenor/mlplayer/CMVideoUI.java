/*
 * Plays one courseware video full screen and measures how long it was actually watched, then
 * reports that watch time and a progress percentage through CMReportData. onCreate reads the URL
 * and ids from the intent extras, rewrites the URL, wires the player callbacks in initView and
 * starts playback after a short delay. Player callbacks and info events call resumeValid and
 * pauseValid, which add milliseconds to validTime, with mStartTime marking the start of the open
 * interval. report settles that interval and sends it when playback completes, when the activity
 * is finishing and on destroy. The CMGlobal play item drives a popup menu for favorite, comment,
 * rating and share, and it is cleared when the screen is left.
 */
package com.soldenor.mlplayer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gsyvideo.utils.CommonUtil;
import com.gsyvideo.video.base.GSYVideoView;
import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.adapter.VideoSpeedAdapter;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.videocontroller.CustomVideoLayout;
import com.soldenor.mlplayer.ui.videocontroller.SampleVideoCallback;

/**
 * Implements the rating listener so OnRating receives the result of the RatingCourseinfo call
 * started from the like button; the two update-data callbacks do nothing.
 */
public class CMVideoUI extends BaseActivity implements IMCommon.IMRatingListener, IMCommon.IMUpdateDataListener {

    public static final int TYPE_GENERAL_VIDEO = 0;   // 普通视频
    public static final int TYPE_INNER_VIDEO = 1;    // 内置视频

    private String sFlagType = "";  // 类型标志

    private String sClasswareId = "";  // 课件id
    private String sClassId = "";  // 课程id
    /**
     * Chooses the progress sent by report: general videos send a computed percentage, inner videos
     * send 0, and any other value sends nothing.
     */
    private int mCurrentViedoType = TYPE_GENERAL_VIDEO;
    /**
     * Snapshot of the shared play item taken in initView; when it is null no popup menu is built,
     * and report sends only when it is a TCoursewareItem.
     */
    private TBrowserItem mComment = null;
    private CustomVideoLayout detailPlayer = null;
    /**
     * Start of the currently open timing interval in epoch milliseconds; 0 means no interval is
     * open, so pauseValid adds nothing.
     */
    private long mStartTime = 0;
    private static final int REPORT_TIMING = 60000;
    /**
     * Adapter positions index this array, and index 1 (1.0) is the default speed applied in
     * setInitSpeed.
     */
    private Double[] currentSpeeds = new Double[]{0.75, 1.0, 1.25, 1.5, 2.0};
    /**
     * Once completion has fired, report sends 100 as progress instead of the computed percentage.
     */
    private boolean isPlayEnd = false;

    private ImageButton btnFullscreen;
    private Button mSpeedButton;
    private RecyclerView mSpeedListview;
    private ViewGroup speedListviewLayout;  // 速度控制的父布局

    private View getBottomLayout;
    private PopupWindow mPopMenu = null;

    /**
     * Lets the speed list be set up lazily on the first tap of the speed button, and only once.
     */
    boolean isInitSpeed = false;


    /**
     * Needs setContentView to have run, since it looks up the player view, and it must take the
     * mComment snapshot before CreatePopMenu reads it.
     */
    private void initView() {
        mComment = CMGlobal.getInstance().mPlayUIData.item;
        detailPlayer = (CustomVideoLayout) findViewById(R.id.myvideoplayer);

        detailPlayer.setStandardVideoAllCallBack(new SampleVideoCallback() {
            @Override
            public void onPrepared(String url, Object... objects) {
                // Each prepare opens a new timing interval and re-enables seeking on the progress
                // bar.
                resumeValid();
                setVideoPlayerConfig();
            }

            @Override
            public void onPlayError(String url, Object... objects) {
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                // The flag is set before report so the progress sent becomes 100; pauseValid
                // closes the interval here, so the pauseValid inside report then adds nothing
                // because mStartTime is already 0.
                isPlayEnd = true;

                pauseValid();
                report();

                if (speedListviewLayout != null) {
                    speedListviewLayout.setVisibility(View.GONE);
                }
            }

        });

        // 根据播放状态信息统计有效时长
        detailPlayer.setOnInfoListener(new GSYVideoView.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                // Info code 2 opens a timing interval and code 5 closes it; other codes leave the
                // timing untouched.
                switch (what) {
                    case 2:
                        resumeValid();
                        break;
                    case 5:
                        pauseValid();
                        break;
                    default:
                        break;
                }
            }
        });

        detailPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The popup is built only when a play item exists, because CreatePopMenu dereferences
        // mComment.
        if (mComment != null) {
            CreatePopMenu();
            detailPlayer.setRightOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopMenu.isShowing()) {
                        mPopMenu.dismiss();
                    } else {
                        // Toggles the menu, dropping it 50 px right and 15 px below the tapped
                        // view.
                        mPopMenu.showAsDropDown(v, 50, 15);
                        mPopMenu.update();
                    }
                }
            });
        } else {
            detailPlayer.setRightNavNone();
        }

        getBottomLayout = detailPlayer.getBottomLayout();

        btnFullscreen = detailPlayer.getFullScreen();
        btnFullscreen.setVisibility(View.VISIBLE);
        btnFullscreen.setImageResource(R.drawable.video_shrink2);
        btnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current orientation; onConfigurationChanged then
                // swaps the button icon.
                int mCurrentOrientation = getResources().getConfiguration().orientation;

                if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

        });

        speedListviewLayout = detailPlayer.getSpeedListviewLayout();
        mSpeedButton = detailPlayer.getSpeedBtn();
        mSpeedButton.setVisibility(View.GONE);
        if (mSpeedButton != null && speedListviewLayout != null) {
            mSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The first tap builds the speed list and applies the default speed before
                    // toggling its visibility.
                    if (!isInitSpeed) {
                        setInitSpeed();
                    }

                    if (speedListviewLayout.getVisibility() == View.VISIBLE) {
                        speedListviewLayout.setVisibility(View.GONE);
                    } else {
                        speedListviewLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Sets the flag first so later taps skip this, installs the close handler and the adapter
     * whose item click applies the chosen speed, updates the label, marks the selection and hides
     * the list; then it applies index 1 as the starting speed.
     */
    public void setInitSpeed() {
        isInitSpeed = true;

        if (speedListviewLayout != null) {
            speedListviewLayout.findViewById(R.id.speedClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speedListviewLayout.setVisibility(View.GONE);
                }
            });

            mSpeedListview = (RecyclerView) detailPlayer.getSpeedListviewLayout().findViewById(R.id.speedListview);
            mSpeedListview.setAdapter(new VideoSpeedAdapter(currentSpeeds, new VideoSpeedAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    if (detailPlayer != null) {
                        detailPlayer.setSpeed(currentSpeeds[position].floatValue(), false);
                    }

                    // The label comes from the float value, so 1.5 shows as "1.5x" and 1.0 as
                    // "1.0x".
                    mSpeedButton.setText(currentSpeeds[position].floatValue() + "x");
                    if (mSpeedListview != null) {
                        if (mSpeedListview.getAdapter() != null) {
                            ((VideoSpeedAdapter) mSpeedListview.getAdapter()).setCurrentPosition(position);
                            mSpeedListview.getAdapter().notifyDataSetChanged();

                            speedListviewLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }));

            if (detailPlayer != null) {
                // The default is index 1, so the button reads "1.0x" and the adapter marks
                // position 1.
                detailPlayer.setSpeed(currentSpeeds[1].floatValue(), false);
            }
            mSpeedButton.setText(currentSpeeds[1].floatValue() + "x");
            if (mSpeedListview != null) {
                if (mSpeedListview.getAdapter() != null) {
                    ((VideoSpeedAdapter) mSpeedListview.getAdapter()).setCurrentPosition(1);
                    mSpeedListview.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Runs on every prepare, so seeking is enabled by both the bar and touch gestures.
     */
    public void setVideoPlayerConfig() {
        //启用播放条上的进度拖动
        detailPlayer.getSeekProgressBar().setEnabled(true);
        detailPlayer.setEnableTouchSeek(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ui_player_gsy);

        // All extras, URL handling and player setup are on the logged-in path only; otherwise
        // detailPlayer stays null.
        if (CMGlobal.getInstance().mLoginUIData.mblogin == false) {
            CMGlobal.getInstance().BackToLogin(this);
        } else {

            setNavigationHide();
            String sUrl = getIntent().getExtras().getString("url");
            String sName = getIntent().getExtras().getString("title");
            sClassId = getIntent().getExtras().getString("sClassId");
            sClasswareId = getIntent().getExtras().getString("sClasswareId");
            mCurrentViedoType = getIntent().getExtras().getInt("ViedoType", TYPE_GENERAL_VIDEO);
            sFlagType = getIntent().getExtras().getString("flag");
            if (sFlagType == null) {
                sFlagType = "";
            }
            CMGeneral wml = new CMGeneral();
            // The URL is rewritten three times in order: session-id formatting by CMGeneral,
            // CMGlobal.getUrl, then the proxy.
            sUrl = wml.FormatUrlBySID(sUrl);

            // Opens a timing interval at creation; onPrepared restarts it once the video is ready.
            mStartTime = System.currentTimeMillis();

            sUrl = CMGlobal.getInstance().getUrl(sUrl);
            // played through the app's caching proxy (CMMPlayer.getProxy), which keeps the file
            sUrl = CMMPlayer.getProxy(this).getProxyUrl(sUrl);

            // initView runs before setUp and the delayed start, so the callbacks and info listener
            // are in place when preparation reports back.
            initView();

            initValidTime();

            detailPlayer.setNeedLockFull(true);
            //设置非wifi情况下提示
            detailPlayer.setNeedShowWifiTip(false);
            //是否跟随系统旋转
            detailPlayer.setRotateWithSystem(false);
            // A missing title is shown as an empty string.
            detailPlayer.setUp(sUrl, false, sName == null ? "" : sName);

            // 播放
            detailPlayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detailPlayer.startPlayLogic();
                }

            }, 500);

        }
    }

    /**
     * 隐藏虚拟按键，并且全屏
     */
    private void setNavigationHide() {
        CommonUtil.hideNavKey(this);
    }

    @Override
    public void onBackPressed() {
        // 释放所有
        CMGlobal.getInstance().mPlayUIData.item = null;
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        // Without a login there is no player: onCreate went back to the login.
        if (detailPlayer != null) detailPlayer.onVideoResume();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Reports only when finishing, so sending the app to the background keeps the time
        // accumulated; after that report validTime is 0, so the report in onDestroy sends nothing
        // unless at least a second more was counted.
        if (detailPlayer != null) detailPlayer.onVideoPause();

        super.onPause();

        if (isFinishing()) {
            report();
        }
    }

    @Override
    protected void onDestroy() {

        // Reports while the player still exists, because report reads its duration, position and
        // state before release.
        report();
        CMGlobal.getInstance().mPlayUIData.item = null; // 清除当前播放数据

        mSpeedButton = null;

        if (mSpeedListview != null) {
            mSpeedListview.setAdapter(null);
            mSpeedListview = null;
        }


        if (detailPlayer != null) {
            detailPlayer.clearCurrentCache();
            detailPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
        // Progress updates are ignored here.
        return;
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        return;
    }

    @Override
    public void OnRating(int nNewRating, int Result)
    {
        // Only a zero result counts as success: the item is marked rated, so a later tap shows the
        // duplicate-rating toast, and the like button shows as selected.
        if (Result == 0)
        {
            Toast.makeText(this, getString(R.string.ratingsuccess), Toast.LENGTH_SHORT).show();
            // 点赞评价之后，需要使原数据出现同步，这样下次再进入点赞图片就会出现亮图
            mComment.SetIsRated(true);
            likeButton.setSelected(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait shows the enlarge icon and landscape the shrink icon, matching what a tap on
        // the button will request.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            btnFullscreen.setImageResource(R.drawable.video_enlarge2);
        } else {
            btnFullscreen.setImageResource(R.drawable.video_shrink2);
        }

    }

    /**
     * Watched milliseconds not yet reported; report turns them into whole seconds.
     */
    private int validTime = 0;
    private void initValidTime() {
        validTime = 0;
    }

    private void resumeValid() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Closes the open interval: if it started at 10000 and now is 25500, 15500 ms is added;
     * calling it again with no open interval adds nothing.
     */
    private void pauseValid() {
        if (mStartTime != 0) {
            validTime += (int) (System.currentTimeMillis() - mStartTime);
        }
        mStartTime = 0;
    }

    /**
     * On a zero result the listener passes the courseware id and the learned value from
     * CMReportData to the registered observer, then clears the observer so it gets one update.
     */
    private void report() {

        final CMReportData cmReportData = new CMReportData();
        cmReportData.SetListener(new IMCommon.IMSimpleResultListener() {
            @Override
            public void OnRequestFinish(int Result) {

                if (Result == 0) {

                    if (CMGlobal.getInstance().mCourseInfoData.mReportObserver != null) {
                        CMGlobal.getInstance().mCourseInfoData.mReportObserver.updateChangedate(sClasswareId, cmReportData.Getslearned());
                        CMGlobal.getInstance().mCourseInfoData.mReportObserver = null;
                    }
                }
            }
        });
        if (mComment != null && mComment instanceof TCoursewareItem) {
            if (detailPlayer != null) {
                // 结算时长
                pauseValid();
                // 转换成秒
                int pastTime = validTime / 1000;
                if (detailPlayer.getDuration() != 0 && pastTime > 0) {
                    // 需要清零
                    initValidTime();

                    // 正在播放则继续计时
                    if (detailPlayer.getCurrentState() == 2) {
                        resumeValid();
                    }

                    TReportItem item = new TReportItem();
                    // Without a courseware id no report item is sent.
                    if (sClasswareId != null && sClasswareId.length() > 0) {
                        item.SetID(sClasswareId);
                        item.SetType("courseware");
                        item.SetTime(pastTime);

                        if (mCurrentViedoType == TYPE_GENERAL_VIDEO) {
                            int nCurPos = (int) detailPlayer.getCurrentPositionWhenPlaying();
                            int nTotal = (int) detailPlayer.getDuration();

                            // Rounds half up: at 30000 of 120000 ms the result is 25, and at 59900
                            // of 120000 ms it is 49.9 plus 0.5, giving 50.
                            int percentNum = (int) (nCurPos / (double) nTotal * 100 + 0.5);

                            if (!isPlayEnd) {
                                item.SetDuration(percentNum);
                            } else { // 当视频播放完成，则代表视频进度已经100%了
                                item.SetDuration(100);
                            }

                            // The course id is attached only when it is not blank.
                            if (sClassId != null && !sClassId.trim().equals("")) {
                                item.SetCourseID(sClassId);
                            }

                            cmReportData.report(item);
                        } else if (mCurrentViedoType == TYPE_INNER_VIDEO) {
                            // Inner videos report the watched seconds with a progress of 0.
                            item.SetDuration(0);
                            cmReportData.report(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the share arguments from the shared play item as it is at tap time, not from the
     * mComment snapshot.
     */
    View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
			TBrowserItem item = CMGlobal.getInstance().mPlayUIData.item;
			Bundle bundle = new Bundle();
			bundle.putInt("selectmode", 4); //分享必填参数
			bundle.putInt("model", item.GetModel());
			bundle.putString("flag", item.GetFlag());
			bundle.putString("title", item.GetTitle());
			bundle.putString("desc", item.GetDescription());
			bundle.putString("image", item.GetThumbs());
			bundle.putString("sid", item.GetID());

            CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(CMInteractiveFragment.TYPE_SHARE, bundle); // 分享
            PushFragmentToDetails(fragment);
        }
    };

    /**
     * Closes the popup first, then hands the shared play item to CMGlobal to be added as a
     * favorite.
     */
    View.OnClickListener mFavoriteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPopMenu != null) {
                if (mPopMenu.isShowing()) {
                    mPopMenu.dismiss();
                }
            }
            CMGlobal gl = CMGlobal.getInstance();
            gl.FavoriteItem(CMVideoUI.this, gl.mPlayUIData.item);
        }
    };

    View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPopMenu != null) {
                if (mPopMenu.isShowing()) {
                    mPopMenu.dismiss();
                }
            }
            CMCommentFragment fragment;
            CMGlobal gl = CMGlobal.getInstance();
            // Courseware items pass their set id second and their own id fourth; other items pass
            // their own id second and an empty string fourth.
            if (gl.mPlayUIData.item instanceof TCoursewareItem) {
                TCoursewareItem item = (TCoursewareItem) gl.mPlayUIData.item;
                fragment = CMCommentFragment.newInstance(item.GetTitle(), item.GetSetID(), item.GetFlag(), item.GetID(),
                        item.GetEnablecomment());
            } else {
                fragment = CMCommentFragment.newInstance(gl.mPlayUIData.item.GetTitle(), gl.mPlayUIData.item.GetID(),
                        gl.mPlayUIData.item.GetFlag(), "", gl.mPlayUIData.item.GetEnablecomment());
            }

            PushFragmentTo(fragment, null, 0);
        }
    };
    Button likeButton = null;

    /**
     * Requires mComment to be non-null; the comment and like rows follow the item's enable flags,
     * and the share row depends on a property read from CMGlobal.
     */
    public void CreatePopMenu() {
        //引入窗口配置文件
        View view = LayoutInflater.from(this).inflate(R.layout.pop_courseware_video, null);
        //创建PopupWindow对象
        // 需要设置一下的，否则不会自动关闭popupwindow,背景色将后面的半透明灰度去掉
        mPopMenu = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置点击窗口外边窗口消失
        mPopMenu.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        mPopMenu.setFocusable(true);
        //设置PopupWindow的背景
        mPopMenu.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button btF = (Button) view.findViewById(R.id.favorite);
        if (btF != null) {
            btF.setOnClickListener(mFavoriteOnClickListener);
        }

        Button btC = (Button) view.findViewById(R.id.comment);
        if (btC != null) {
            btC.setOnClickListener(mCommentOnClickListener);
        }

        View commentView = view.findViewById(R.id.commentView);
        // 按钮判别初始化评论按钮
        if (mComment.GetEnablecomment() == true) {
            btC.setVisibility(View.VISIBLE);
            commentView.setVisibility(View.VISIBLE);
        } else {
            btC.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
        }

        //点评
        likeButton = (Button) view.findViewById(R.id.likebutton);
        View likeView = view.findViewById(R.id.likeView);
        // 判断是否需要初始评论点赞按钮
        if (mComment.GetEnablerating() == false) {
            likeButton.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
        } else {
            likeButton.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.VISIBLE);
        }

        //分享
        Button btS = (Button) view.findViewById(R.id.share);
        //如果可以分享
        boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
        if (!canShare) {
            // Hides the whole parent layout of the share button, not only the button.
            ViewGroup likeLayout = (ViewGroup) btS.getParent();
            likeLayout.setVisibility(View.GONE);
        }
        btS.setOnClickListener(mShareListener);

        // 已点赞则显示选中状态
        if (mComment.GetIsRated()) {
            likeButton.setSelected(true);
        }
        if (likeButton != null) {
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopMenu.dismiss();
                    // The duplicate check uses the rated flag on the snapshot, which OnRating sets
                    // after a successful rating.
                    if (mComment.GetIsRated()) {
                        Toast.makeText(CMVideoUI.this, getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
                    } else {

                        CMGlobal gl = CMGlobal.getInstance();
                        // This local shadows the field and reads the shared item, registering this
                        // activity as its rating listener so OnRating receives the result.
                        TBrowserItem mComment = gl.mPlayUIData.item;
                        mComment.SetListener(null, CMVideoUI.this, null);
                        mComment.RatingCourseinfo();
                    }
                }
            });
        }
    }
}
