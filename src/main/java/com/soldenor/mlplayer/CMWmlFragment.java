package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.LocalScormWebServer;
import com.soldenor.mlplayer.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own listener for several callbacks: comment-send results (OnRequestFinish),
 * rating results (OnRating), the CMBrowser lookup (OnUpdateDataFinish) and the comment dialog's
 * result (onFragmentResult).
 */
@SuppressLint("SetJavaScriptEnabled")
public class CMWmlFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener,
        IMCommon.IMRatingListener, IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

    /**
     * Callback stored in CMGlobal's mCourseInfoData; report() calls it once with the item ID and
     * the learned flag after a successful report, then clears it.
     */
    public interface ReportObserver {
        void updateChangedate(String sId, boolean bChange);
    }

    public static final String Tag = CMWmlFragment.class.getName();
    private WebView webview = null;
    /**
     * Item being shown. It is set from CMGlobal's mWmlUIData or from the first CMBrowser result,
     * and stays null on the plain-URL path.
     */
    private TBrowserItem mItem = null;
    private EditText mEditComment = null;
    /**
     * Comment input bar. It is bound in popcomment and shown or hidden by the title button or the
     * menu's comment row.
     */
    private LinearLayout rCommit = null;
    Button btnCommit = null;
    /**
     * Built lazily by initPopMenu and reused; its rows are rebuilt on every initPopMenu call.
     */
    private PopupWindow mPopMenu = null;
    private Button buttonMore = null;
    ViewGroup titleLayout = null;
    private String sId = null;
    /**
     * Page to load; in the ID-only path it is filled later from the fetched item's URL.
     */
    private String sUrl = null;
    /**
     * Created only in the ID-only path, so emptyRefresh uses its presence to decide whether to
     * repeat the request.
     */
    CMBrowser mBrowser = null;
    String sTitle = null;
    String sType = null;
    /**
     * Upper bound on the trimmed comment length, checked in mCommentListener and passed into the
     * content_over message.
     */
    private static final int COMMENT_MAX = 500;
    private ProgressBar proOpenWeb = null;

    public static final String TYPE_COURSE = "course";
    public static final String TYPE_NEWS = "news";

    public static final int TYPE_GENERAL_TEXT  = 0;
    public static final int TYPE_INNER_TEXT = 1;
    /**
     * Static, so the value from the most recently created instance applies to every instance;
     * onDestroyView reports time only while it equals TYPE_GENERAL_TEXT.
     */
    public static int nCurrentTextType = TYPE_GENERAL_TEXT;

    private LocalScormWebServer mServer;

    /**
     * Time the last page finished loading; 0 means no page has finished yet, and report() measures
     * elapsed seconds from here.
     */
    private long mStartTime = 0;
    /**
     * Minimum viewing time in seconds before onDestroyView reports; multiplied by 1000 to compare
     * with milliseconds.
     */
    private static final int REPROT_TIME = 2;

    /**
     * Image sources sent by the injected page script through getTotalImage; openImage does nothing
     * while this is null.
     */
    String[] imgUrls = null;

    /**
     * Packs the arguments read back in onCreate; no "inner" value is stored, so onCreate falls
     * back to TYPE_GENERAL_TEXT.
     */
    public static CMWmlFragment newInstance(String sClasswareId, String sUrl, String sTitle,
                                            String type) {
        CMWmlFragment f = new CMWmlFragment();
        Bundle bd = new Bundle();
        bd.putString("sId", sClasswareId);
        bd.putString("sUrl", sUrl);
        bd.putString("sTitle", sTitle);
        bd.putString("type", type);
        f.setArguments(bd);
        return f;
    }

    public static CMWmlFragment newInstance(String sClasswareId, String sUrl, String sTitle,
                                            String type, int nInner) {
        CMWmlFragment f = new CMWmlFragment();
        Bundle bd = new Bundle();
        bd.putString("sId", sClasswareId);
        bd.putString("sUrl", sUrl);
        bd.putString("sTitle", sTitle);
        bd.putString("type", type);
        bd.putInt("inner", nInner);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bd = getArguments();
        // Without arguments the method returns early and every field stays null.
        if (bd == null)
            return;
        sId = getArguments().getString("sId");
        sUrl = getArguments().getString("sUrl");
        sTitle = getArguments().getString("sTitle");
        sType = getArguments().getString("type");
        // Defaulted to an empty string so the later contains checks have a non-null value to test.
        if (sType == null)
            sType = "";
        nCurrentTextType = getArguments().getInt("inner", TYPE_GENERAL_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // The landscape detail activity gets its own layout; updateView also adds a tap-to-hide
        // title bar only for that activity.
        if (getActivity() instanceof DetailLandActivity) {
            v = inflater.inflate(R.layout.wmlparse_land, container, false);
        } else {
            v = inflater.inflate(R.layout.wmlparse, container, false);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();

        // The WebView is looked up in the activity's view tree, using an ID from com.emm.sdk's
        // resources, while the other views come from this fragment's view.
        webview = (WebView) getActivity().findViewById(com.emm.sdk.R.id.webview);
        titleLayout = (ViewGroup) getView().findViewById(R.id.titlebar);
        buttonMore = (Button) getView().findViewById(R.id.wmbutton);
        proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);
        WebSettings webSeting = webview.getSettings();

        // Append ".0" to an Android version without a minor part in the user agent
        Pattern p = Pattern.compile("(A|a)ndroid\\s+\\d+((\\.\\d)*)");
        Matcher m = p.matcher(webSeting.getUserAgentString());
        // group(2) holds the repeated ".digit" part of the version. For "Linux; Android 9; Pixel"
        // it is empty, so every match is replaced with "Android 9.0"; "Android 9.1" has ".1" there
        // and is left alone.
        if (m.find() && TextUtils.isEmpty(m.group(2))) {
            String replace = m.replaceAll(m.group() + ".0");
            webSeting.setUserAgentString(replace);
        }

        // Overview mode together with the wide viewport makes pages lay out at full width and open
        // zoomed out to fit the screen.
        webSeting.setLoadWithOverviewMode(true);
        webSeting.setUseWideViewPort(true);
        // JavaScript must be on for the injected image script and for the javascript: URLs that
        // onReceivedError loads.
        webSeting.setJavaScriptEnabled(true);
        webSeting.setBuiltInZoomControls(false);

        // 允许android调用javascript方法自动播放
        if (Build.VERSION.SDK_INT >= 17)
            webSeting.setMediaPlaybackRequiresUserGesture(false);

        webSeting.setSupportZoom(true);
        CMGeneral general = new CMGeneral();
        // When CMGeneral reports offline, cached copies are used before the network.
        if (!general.IsOffline())
            webSeting.setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            webSeting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The name "imagelistener" must match window.imagelistener in the script built by
        // initWebImageJs.
        webview.addJavascriptInterface(new ImageListener(), "imagelistener");
        webview.setWebViewClient(new WDWebViewClient());
        webview.setWebChromeClient(mChromeClient);

        // Three entry paths: with no URL the item is fetched by ID, with a URL and an ID the item
        // is already stored in global data, and with a URL alone the page is shown bare.
        if (sUrl == null || sUrl.length() == 0) {

            // 新闻资讯只有ID时，请求获取
            mBrowser = new CMBrowser(this);

            // Matched with contains, so any type string that includes "course" or "news" selects
            // that request; any other type sends no request, but the wait indicator still starts.
            if (sType.contains(TYPE_COURSE))
                mBrowser.RequestCoursewareById(sId);
            else if (sType.contains(TYPE_NEWS))
                mBrowser.RequestNewsById(sId);

            // Cancelled in OnUpdateDataFinish or in onPageFinished.
            startWait();
        } else if (sId != null) {
            // The caller is expected to have put the item into CMGlobal's mWmlUIData before this
            // fragment was created.
            mItem = CMGlobal.getInstance().mWmlUIData.item;
            updateView();

        } else {
            // mItem stays null on this path, so updateView never runs and no comment, rating or
            // menu controls are set up.
            setTitle(sTitle);
            loadMyUrl(webview, sUrl);
        }
    }

    // 对webview里的图片点击的js
    private void initWebImageJs(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The script gathers img elements from the top document and from every frame it can reach;
        // the try/catch skips frames whose document cannot be read. It sends all sources to
        // getTotalImage, but it only attaches the click handler to images with no A element within
        // three parent levels, so linked images keep following their links.
        String urlJs = "javascript:(function(){"
                + "var objs = [];"
                + "var urls = [];"
                + "var nodes = document.getElementsByTagName(\"img\");"
                + "for(var i=0;i<nodes.length;i++){"
                + "  objs.push(nodes[i]);"
                + "}"
                + "var fms = window.frames;"
                + "for(var i=0;i<fms.length;i++){"
                + "  try{"
                + "  var temp = fms[i].document.getElementsByTagName(\"img\");"
                + "  for(var j=0;j<temp.length;j++)"
                + "  {"
                + "      objs.push(temp[j]);"
                + "  }"
                + "  }catch(e){}"
                + "}"
                + "for(var i=0;i<objs.length;i++)"
                + "  {"
                + "    urls[i]=objs[i].src;"
                + "if(objs[i].parentNode.tagName!=\"A\" && objs[i].parentNode.parentNode.tagName!=\"A\" && objs[i].parentNode.parentNode.parentNode.tagName!=\"A\")"
                + "    objs[i].onclick=function()"
                + "      {"
                + "          window.imagelistener.openImage(this.src);"
                + "      }" + "  }"
                + "window.imagelistener.getTotalImage(urls);" + "})()";
        loadMyUrl(webView, urlJs);
    }

    public class ImageListener {

        @JavascriptInterface
        public void openImage(String src) {
            // Searches for the clicked source by exact string match and falls back to 0 when it is
            // absent. For example, sources [a, b, c] and a click on b open the image viewer at
            // index 1.
            if (imgUrls != null) {
                int indexOfArr = 0;
                for (int i = 0; i < imgUrls.length; i++) {
                    if (imgUrls[i].equals(src)) {
                        indexOfArr = i;
                        break;
                    }
                }
                CMQdeletImageFragement fragment = CMQdeletImageFragement.newInstance(imgUrls, indexOfArr);
                ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
            }
        }

        @JavascriptInterface
        public void getTotalImage(String[] srcs) {
            // Replaces the list each time a page finishes and the script runs again.
            imgUrls = srcs;
        }
    }

    /**
     * Does nothing unless mItem is set. It expects sUrl to be non-null, because it calls
     * sUrl.startsWith, and it loads the page only after all controls are configured.
     */
    private void updateView() {
        if (mItem != null) {
            popcomment();
            // The anonymous update listener refreshes the item when its data update finishes and
            // shows the comment-count button only when the count is at least 1.
            mItem.SetListener(new IMCommon.IMUpdateDataListener() {

                @Override
                public void OnUpdateDataProgress(int nPercent) {

                }

                @Override
                public void OnUpdateDataFinish(int Result) {
                    mItem.Refresh();
                    if (mItem.GetCommentcount() >= 1) {
                        Toast.makeText(getContext(),   getContext().getString(R.string.getrepalynull),
                                Toast.LENGTH_SHORT).show();
                        buttonMore.setText(String.valueOf(mItem.GetCommentcount())
                                + getString(R.string.coursecomment));
                        buttonMore.setVisibility(View.VISIBLE);
                    }
                }
            }, this, null);

            // In the landscape activity, a tap on the title area toggles the title bar between
            // visible and gone.
            if (getActivity() instanceof DetailLandActivity) {
                LinearLayout titleMain = (LinearLayout) getView().findViewById(R.id.titlemain);
                titleMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (titleLayout.getVisibility() == View.VISIBLE) {
                            titleLayout.setVisibility(View.GONE);
                        } else {
                            titleLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Local packaged content gets no right-hand title button and no comment-count button.
            if (sUrl.startsWith("file://")) {
                setRightNaviNone();
                buttonMore.setVisibility(View.GONE);
            } else if (!mItem.GetFlag().equals("") && mItem.GetFlag().equalsIgnoreCase("course")) {
                // Course items: the title button opens a popup menu, and the count button opens
                // the comment list with the course set ID and the item ID. The cast assumes items
                // flagged "course" are TCoursewareItem.
                setRightNaviImg(R.drawable.top_but_more);
                int count = mItem.GetCommentcount();
                buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
                buttonMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 1 is the code onFragmentResult checks to add new comments
                        // to the count.
                        CMCommentFragment fragment = CMCommentFragment.newInstance(
                                getArguments().getString("sTitle"),
                                ((TCoursewareItem) mItem).GetSetID(), mItem.GetFlag(), mItem.GetID(),
                                mItem.GetEnablecomment());
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1,
                                CMWmlFragment.this);
                    }
                });
                initPopMenu();
                setRightOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPopMenu != null) {
                            // xoff is computed once and cached: screen width minus the popup width
                            // minus 15 px. For example, 1080 − 300 − 15 = 765. The menu then drops
                            // 15 px below the title bar.
                            if (xoff == 0) {
                                CMGlobal.getScreenSize();
                                xoff = CMGlobal.mWidth
                                        - getResources().getDimensionPixelSize(R.dimen.pop_right_width)
                                        - 15;
                            }
                            mPopMenu.showAsDropDown(titleLayout, xoff, 15);
                        }
                    }
                });
            } else {
                // Non-course items: the title button toggles the comment input bar, and the count
                // button opens the comment list through mCommentOnClickListener. With comments
                // disabled, the title button is removed.
                setRightNaviImg(R.drawable.top_button_comment);
                setRightOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rCommit.getVisibility() == View.VISIBLE) {
                            rCommit.setVisibility(View.GONE);
                        } else {
                            rCommit.setVisibility(View.VISIBLE);
                        }
                    }
                });
                buttonMore.setText(String.valueOf(mItem.GetCommentcount())
                        + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
                buttonMore.setOnClickListener(mCommentOnClickListener);
                if (!mItem.GetEnablecomment()) {
                    setRightNaviNone();
                }
            }
            // Applied after either branch, so disabled comments always hide the count button.
            if (!mItem.GetEnablecomment()) {
                buttonMore.setVisibility(View.GONE);
            }
            loadMyUrl(webview, sUrl);

        }

    }

    /**
     * Binds the input bar views and keeps the send button disabled while the field is empty. The
     * raw length is used here, so spaces alone enable the button, and mCommentListener rejects
     * them after trimming.
     */
    private void popcomment() {
        rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
        mEditComment = (EditText) rCommit.findViewById(R.id.edit);
        mEditComment.setHint(getString(R.string.addcomment));
        btnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
        btnCommit.setEnabled(false);
        mEditComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    btnCommit.setEnabled(false);
                } else {
                    btnCommit.setEnabled(true);
                }
            }
        });
        btnCommit.setOnClickListener(mCommentListener);
    }

    /**
     * Validates the trimmed text first: "   " gives length 0 and shows content_isempty, and 501
     * characters shows content_over. Otherwise it hides the bar and sends. The field is cleared
     * only when SendComment returns true; a false return shows the sendcommenting toast.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CMGlobal.HideIME(getActivity(), mEditComment);
            if (mEditComment.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT)
                        .show();
            } else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
                Toast.makeText(getActivity(), getString(R.string.content_over, COMMENT_MAX),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (rCommit.getVisibility() == View.VISIBLE) {
                    rCommit.setVisibility(View.GONE);
                }
                // Exact, case-sensitive match: course items send through the item itself with the
                // untrimmed text, and all others go through a shared CMComment with the trimmed
                // text.
                if (mItem.GetFlag().equals("course")) {
                    if (mItem.SendComment(mEditComment.getText().toString(), false))
                        mEditComment.setText("");
                    else
                        Toast.makeText(getActivity(), getString(R.string.sendcommenting),
                                Toast.LENGTH_SHORT).show();
                } else {
                    // Created on the first non-course send and reused; the fragment is registered
                    // as its listener, so the send result arrives in OnRequestFinish.
                    if (comment == null) {
                        comment = new CMComment();
                        comment.setListener(null, CMWmlFragment.this, null);
                    }
                    if (comment.SendComment(mItem.GetFlag(), mItem.GetID(), "",
                            mEditComment.getText().toString().trim(), false))
                        mEditComment.setText("");
                    else
                        Toast.makeText(getActivity(), getString(R.string.sendcommenting),
                                Toast.LENGTH_SHORT).show();
                }
            }

        }
    };
    /**
     * Popup x offset; 0 means not computed yet.
     */
    private int xoff = 0;
    private ListView mPopListView = null;
    private BaseAdapter mPopAdapter = null;
    private CMComment comment;

    /**
     * The PopupWindow is created once, but the row list is rebuilt on every call, which is why
     * OnRating calls this again to refresh the like row. Row order is comment (if enabled), share
     * (if the hasInvi property is "true"), favorite (always) and like (if rating is enabled).
     */
    private void initPopMenu() {
        if (mPopMenu == null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
            mPopListView = (ListView) view.findViewById(R.id.listview);
            mPopMenu = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mPopMenu.setOutsideTouchable(true);
            mPopMenu.setFocusable(true);
            // A transparent background drawable is set so that touches outside the window can
            // dismiss it along with setOutsideTouchable.
            mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
        }
        List<PopAdapterRight.PopItem> list = new ArrayList<PopAdapterRight.PopItem>();
        if (mItem.GetEnablecomment()) {
            PopAdapterRight.PopItem popComment = new PopAdapterRight.PopItem();
            popComment.titleId = R.string.courese_comment;
            popComment.iconId = R.drawable.pop_ic_comment_left;
            list.add(popComment);
        }
        // The share row, handled below, shows where sharing is on (as in the PDF reader's menu).
        if (Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"))) {
            // Boolean.parseBoolean yields true only for "true" in any case, so a missing property
            // hides this row.
            PopAdapterRight.PopItem share = new PopAdapterRight.PopItem();
            share.titleId = com.emm.sdk.R.string.share;
            share.iconId = R.drawable.pop_ic_share_left_fg;
            list.add(share);
        }
        PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
        item.titleId = R.string.courese_favorate;
        item.iconId = R.drawable.pop_ic_favorite_left;
        list.add(item);
        if (mItem.GetEnablerating()) {
            PopAdapterRight.PopItem item1 = new PopAdapterRight.PopItem();
            item1.titleId = R.string.like;
            item1.iconId = R.drawable.pop_ic_like_left;
            // The like row shows as selected once the item has been rated.
            if (mItem.GetIsRated()) {
                item1.isSelected = true;
            } else {
                item1.isSelected = false;
            }
            list.add(item1);
        }

        mPopAdapter = new PopAdapterRight(getActivity(), list);
        mPopListView.setAdapter(mPopAdapter);
        mPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are told apart by their title string resource, so each titleId in the list
                // must be one of the handled cases.
                PopAdapterRight.PopItem popItem = (PopAdapterRight.PopItem) parent.getAdapter().getItem(position);
                CMGlobal gl = CMGlobal.getInstance();
                switch (popItem.titleId) {
                    // Passes the item's model, flag, title, description, thumbnail and ID to the
                    // interactive fragment in share mode.
                    case com.emm.sdk.R.string.share: {
                        Bundle bd = new Bundle();
                        bd.putInt("selectmode", 4);
                        bd.putInt("model", mItem.GetModel());
                        bd.putString("flag", mItem.GetFlag());
                        bd.putString("title", mItem.GetTitle());
                        bd.putString("desc", mItem.GetDescription());
                        bd.putString("image", mItem.GetThumbs());
                        bd.putString("sid", mItem.GetID());
                        CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(CMInteractiveFragment.TYPE_SHARE, bd);
                        ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                        break;
                    }
                    case R.string.courese_comment: {
                        if(rCommit.getVisibility()==View.VISIBLE){
                            rCommit.setVisibility(View.GONE);
                        }else {
                            rCommit.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case R.string.courese_favorate: {
                        gl.FavoriteItem(getActivity(), mItem);
                        break;
                    }
                    // The row is marked selected before the check. An already-rated item shows
                    // duplicaterating and returns early, which skips the notify and dismiss below,
                    // so the menu stays open.
                    case R.string.like: {
                        popItem.isSelected = true;
                        if (mItem.GetIsRated()) {
                            Toast.makeText(getActivity(), getString(R.string.duplicaterating),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The rating result arrives asynchronously in OnRating.
                        mItem.RatingCourseinfo();
                        break;
                    }
                }
                // Reached by every row except an already-rated like, so the menu closes after the
                // action.
                mPopAdapter.notifyDataSetChanged();
                mPopMenu.dismiss();
            }
        });
    }

    /**
     * Used for non-course items: the item ID goes in the slot where the course branch passes its
     * set ID, with an empty string after the flag.
     */
    View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments().getString(
                    "sTitle"), mItem.GetID(), mItem.GetFlag(), "", mItem.GetEnablecomment());
            ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1, CMWmlFragment.this);
        }
    };

    View.OnClickListener mCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener mInvalidOnClickListerner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles geolocation prompts, swapping the WebView for a full-screen custom view, and the
     * load progress bar.
     */
    private WebChromeClient mChromeClient = new WebChromeClient() {
        private View myView = null;
        private WebChromeClient.CustomViewCallback myCallback = null;

        // 配置权限 （在WebChromeClinet中实现）: a page gets the location only when the user allows its origin
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The answer is not retained (third invoke argument false), so the origin is asked
            // again on its next request.
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), 3)
                    .setTitleText(String.format(getString(R.string.geolocation_ask), origin))
                    .setContentText(null)
                    .setCancelText(getString(com.emm.sdk.R.string.cancel))
                    .setConfirmText(getString(R.string.OK))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            callback.invoke(origin, true, false);
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Dismissing the dialog by cancel denies the location to that origin.
                    callback.invoke(origin, false, false);
                }
            });
            dialog.show();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // If a custom view is already tracked, the previous callback is told it was hidden and
            // this request returns without showing the new view.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
                return;
            }

            // The WebView is detached and the custom view takes its place in the same parent;
            // onHideCustomView reverses the swap.
            ViewGroup parent = (ViewGroup) webview.getParent();
            parent.removeView(webview);
            parent.addView(view);
            myView = view;
            myCallback = callback;
            mChromeClient = this;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            proOpenWeb.setProgress(newProgress);
            // The bar is hidden at 100 percent; onPageFinished also resets and hides it.
            if (newProgress == 100) {
                proOpenWeb.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onHideCustomView() {
            // Runs only while a custom view is shown: the callback is notified and the WebView is
            // added back to the custom view's parent.
            if (myView != null) {
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                }

                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                parent.addView(webview);
                myView = null;
            }
        }
    };

    public class WDWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page cancels the wait indicator, restarts the viewing timer used by
            // report(), and injects the image-click script. Viewing time therefore counts from the
            // last finished page.
            super.onPageFinished(view, url);
            cancelWait();
            proOpenWeb.setProgress(0);
            proOpenWeb.setVisibility(View.GONE);
            mStartTime = System.currentTimeMillis();
            initWebImageJs(view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 加载错误的时候，加载空白页面
            loadMyUrl(webview, "about:blank");
            // Shows the empty layout, whose retry calls emptyRefresh; the blank page and the empty
            // body hide any error page the WebView would show.
            getEmptyLayout(0).setVisibility(view.VISIBLE);
            proOpenWeb.setVisibility(view.GONE);
            proOpenWeb.setProgress(0);
            String data = "";
            loadMyUrl(view,"javascript:document.body.innerHTML=\""+data+"\"");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            proOpenWeb.setVisibility(View.VISIBLE);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            LogUtils.e("info-----shouldOverrideUrlLoading",url);
            if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoclass")) {
                String newStr;
                if(!url.contains("&")){
                     newStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    newStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Clears the cached browser item so the course info fragment loads by the parsed
                // ID.
                CMGlobal.getInstance().mBrowserUIData.item = null;
                CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, newStr, 1);
                ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
            }else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotocourseware")) {

                String wareStr;
                if(!url.contains("&")){
                     wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Opens the courseware in a new instance of this fragment with no URL, so it takes
                // the fetch-by-ID path, and with the inner text type so its view time is not
                // reported.
                CMWmlFragment fragment = CMWmlFragment.newInstance(wareStr, null, null, CMWmlFragment.TYPE_COURSE, 1);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotonews")) {
                String wareStr;
                if(!url.contains("&")){
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Same as the courseware case, with the news type, so CMBrowser requests a news
                // item.
                CMWmlFragment fragment =CMWmlFragment.newInstance(wareStr,null,null,CMWmlFragment.TYPE_NEWS, 1);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotosurvey")) {
                String wareStr;
                if(!url.contains("&")){
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Clears the cached survey item before the survey fragment opens with the parsed
                // ID.
                CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1, 1, wareStr, null);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoexam")) {
                String wareStr;
                if(!url.contains("&")){
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Clears the cached exam list and item so the exam opens fresh for the parsed ID.
                CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1, 3, wareStr, null);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoexercise")) {
                String wareStr;
                if(!url.contains("&")){
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Clears the cached exercise list and item before opening.
                CMGlobal.getInstance().mExamExeciseUIData.exexiselist = null;
                CMGlobal.getInstance().mExamExeciseUIData.exciseitem = null;
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1, 2, wareStr, null);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoqa")) {
                String wareStr;
                if(!url.contains("&")){
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                }else{
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                // Clears the cached Q&A list and item so the detail fragment loads the parsed
                // question ID.
                CMGlobal.getInstance().mQaUIData.qaList = null;
                CMGlobal.getInstance().mQaUIData.item = null;
                CMQDetailFragment fragment = CMQDetailFragment.newInstance(wareStr);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else if (url.toLowerCase().contains("flag=course&_cwid=") ||
                    url.toLowerCase().contains("3mv") || url.toLowerCase().contains("mp4")) {
                // Any URL containing "flag=course&_cwid=", "3mv" or "mp4" opens the video player
                // with the full URL, using the item title when there is one.
                CMGlobal.getInstance().mPlayUIData.item = null;
                Intent result = new Intent();
                result.setClass(getActivity(), CMVideoUI.class);
                result.putExtra("url", url);
                result.putExtra("type", "video/3mv");
                result.putExtra("ViedoType", 1);
                result.putExtra("title", mItem == null ? "" : mItem.GetTitle());
                result.putExtra("sClasswareId", "");
                startActivity(result);
            } else {
                // Reloaded through loadMyUrl so local file links are served by the local server
                // and remote links pass through CMGlobal.getUrl.
                loadMyUrl(view, url);
            }
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Reports only for course types, only while the static text type is general, and only
        // after a page has finished and more than 2 s have passed. For example, 1500 ms sends
        // nothing, while 5000 ms reports 5 s.
        if (sType.contains(TYPE_COURSE)) {
            if (nCurrentTextType == TYPE_GENERAL_TEXT) {
                long time = System.currentTimeMillis() - mStartTime;
                if (mStartTime != 0 && time > REPROT_TIME * 1000) {
                    report();
                }
            }
        }
        // Loading is stopped and the WebView is detached before destroy. Setting the field to null
        // turns later loadMyUrl calls into no-ops.
        if (webview != null) {
            webview.stopLoading();
            webview.removeAllViews();
            ViewGroup viewGroup = (ViewGroup) webview.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(webview);
            }
            webview.destroy();
            webview = null;
        }

        // Stops the local server so it does not outlive the view.
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Retry from the empty layout: repeats the ID request when this fragment fetched its item,
     * otherwise reloads sUrl.
     */
    @Override
    protected void emptyRefresh() {
        if ((sUrl == null || sUrl.length() == 0) && mBrowser != null) {
            if (sType.contains(TYPE_COURSE))
                mBrowser.RequestCoursewareById(sId);
            else if (sType.contains(TYPE_NEWS))
                mBrowser.RequestNewsById(sId);
            startWait();
        } else {
            loadMyUrl(webview, sUrl);
        }
        super.emptyRefresh();
    }

    /**
     * Sends the seconds since the last finished page as a "courseware" record with zero duration
     * and an empty course ID. Integer division truncates, so 7500 ms becomes 7. Nothing is sent
     * when sId is null or empty.
     */
    private void report() {
        CMReportData cmReportData = new CMReportData();
        cmReportData.SetListener(new IMCommon.IMSimpleResultListener() {
            @Override
            public void OnRequestFinish(int Result) {
                // On success the registered observer is told once and then cleared, so later
                // reports reach no observer until one is registered again.
                if (Result == 0) {
                    if (CMGlobal.getInstance().mCourseInfoData.mReportObserver != null) {
                        CMGlobal.getInstance().mCourseInfoData.mReportObserver
                                .updateChangedate(sId, cmReportData.Getslearned());
                        CMGlobal.getInstance().mCourseInfoData.mReportObserver = null;
                    }
                }
            }
        });
        TReportItem item = new TReportItem();
        item.SetID(sId);
        item.SetType("courseware");
        item.SetTime((int) ((System.currentTimeMillis() - mStartTime) / 1000));
        item.SetDuration((int) 0);
        item.SetCourseID("");
        if (sId != null && sId.length() != 0)
            cmReportData.report(item);
    }

    /**
     * Send result for non-course comments. It is ignored once the view is gone, and the input bar
     * is hidden whatever the result.
     */
    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {
            if (rCommit != null) {
                rCommit.setVisibility(View.GONE);
            }
            if (Result != 0) {
                Toast.makeText(getContext(), getContext().getText(R.string.networkerr).toString(),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The count is raised locally by one instead of being fetched again, then written
                // back to the item and to any browser list in global data.
                int count = mItem.GetCommentcount() + 1;
                Toast.makeText(getContext(),   getContext().getString(R.string.getrepalynull),
                        Toast.LENGTH_SHORT).show();
                if (count >= 1) {

                    buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
                    buttonMore.setVisibility(View.VISIBLE);
                }
                mItem.SetCommentcount(count);
                mItem.Update();
                mItem.Refresh();
                CMGlobal gl = CMGlobal.getInstance();
                if (gl.mBrowserUIData.browser != null) {
                    gl.mBrowserUIData.browser.Update(mItem);
                    gl.mBrowserUIData.browser.Refresh(mItem);
                }
            }
        }
    }

    /**
     * Result 0 marks the item rated and -14 means it was already rated; any other value shows a
     * network error. The menu is rebuilt afterwards so the like row matches the item.
     */
    @Override
    public void OnRating(int nNewRating, int Result) {
        if (getView() != null) {
            if (Result == 0) {
                Toast.makeText(getActivity(), getString(R.string.ratingsuccess), Toast.LENGTH_SHORT)
                        .show();
                mItem.SetIsRated(true);
                mItem.Update();
                mItem.Refresh();
            } else if (Result == -14)
                Toast.makeText(getActivity(), getString(R.string.duplicaterating),
                        Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT)
                        .show();
            initPopMenu();
        }

    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    /**
     * Result of the fetch-by-ID request. Results 0 and 4 both take the first returned item, build
     * its URL with FormatUrlBySID and continue in updateView. An empty result shows searchfail.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (Result == 0 || Result == 4) {
                if (mBrowser.size() > 0) {
                    mItem = mBrowser.get(0);
                    CMGeneral general = new CMGeneral();
                    sUrl = general.FormatUrlBySID(mItem.GetUrl());
                    updateView();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.searchfail),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (Result == -17) {
                // Result -17 shows the nopowercourseware dialog; both confirm and cancel close the
                // fragment.
                mAlertDialog = new SweetAlertDialog(getActivity(), 1)
                        .setContentText(getString(R.string.nopowercourseware))
                        .setConfirmText(getString(R.string.OK)).setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                });
                mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mAlertDialog.show();
            } else {
                // Any other result shows the empty layout so the user can retry through
                // emptyRefresh.
                getEmptyLayout(0).setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Comes from the comment list opened with request code 1. The returned commentCount
        // (default 0) is added to the current count, so 3 + 2 gives 5, and the new count is synced
        // to the browser list in global data.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int count = data.getIntExtra("commentCount", 0);
                    mItem.SetCommentcount(mItem.GetCommentcount() + count);
                    mItem.Update();
                    mItem.Refresh();
                    buttonMore.setText(String.valueOf(mItem.GetCommentcount())
                            + getString(R.string.coursecomment));
                    buttonMore.setVisibility(View.VISIBLE);
                    CMGlobal gl = CMGlobal.getInstance();
                    if (gl.mBrowserUIData.browser != null) {
                        gl.mBrowserUIData.browser.Update(mItem);
                        gl.mBrowserUIData.browser.Refresh(mItem);
                    }
                }

            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Walks back through the WebView history first; returning false lets the host handle Back.
        if(webview.canGoBack()) {
            webview.goBack();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Null WebViews and empty URLs are ignored. Local file URLs are turned into local-server URLs;
     * every other URL is passed through CMGlobal.getUrl before loading.
     */
    public void loadMyUrl(WebView webview, String url) {
        if (webview == null)
            return;
        if (url == null || url.length() == 0)
            return;
        if (url.startsWith("file://")) {
            // Only one local server runs at a time; the previous one is stopped before a new one
            // is started for this URL.
            if (mServer != null) {
                mServer.stop();
                mServer = null;
            }
            String dir = CMGlobal.getInstance().GetDataDir() + "/dld/download";
            String dirhead = "file://" + dir;
            File f = new File(dir + "/Scripts");
            SharedPreferences spf = getActivity().getSharedPreferences("guide",Context.MODE_PRIVATE);
            // On the first run with this flag in the "guide" preferences, any existing Scripts
            // folder is deleted so that a fresh copy is made from assets. commit writes the flag
            // at once.
            boolean isFirst = spf.getBoolean("scorm_first_120", true);
            if(isFirst){
                if (f.exists()) {
                    FileUtils.deleteFile(f);
                }
                //打开程序后，将首次进入标识设为false
                SharedPreferences.Editor editor = spf.edit();
                editor.putBoolean("scorm_first_120", false);
                editor.commit();
            }
            // The bundled Scripts assets are copied only when the folder is missing. A failed copy
            // deletes the partial folder so the next call tries again.
            if (!f.exists()) {
                if (f.mkdirs()) {
                    try {
                        FileUtils.CopyAssetsTo(getActivity().getAssets(), "Scripts", dir
                                + "/Scripts");
                    } catch (IOException e) {
                        e.printStackTrace();
                        FileUtils.deleteFile(f);
                    }
                }
            }

            LocalScormWebServer.GetScormVer(url);
            Map<String, String> Map = new HashMap<String, String>();
            String index = url.substring(dirhead.length());
            Map.put("@index", index);
            boolean noframeset = LocalScormWebServer.noFrameSet(url);
            // The server gets the download directory, the "@index" path and whether the package
            // lacks a frameset.
            mServer = LocalScormWebServer.RunSimpleWebServer(dir, Map, noframeset);
            try {
                mServer.start();
                String server = "http://127.0.0.10:8000";
                if (!noframeset)
                    url = server.concat(index.concat("/"));
                else
                    url = server.concat("/");
            } catch (Exception e) {
                e.printStackTrace();
                mServer = null;
            }

        } else {
            // Remote and javascript: URLs go through CMGlobal.getUrl before loading.
            url = CMGlobal.getInstance().getUrl(url);
        }
        LogUtils.e("info---------webview",url);
        webview.loadUrl(url);
    }

}
