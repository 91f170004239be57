/*
 * Runs the startup sequence: pick the server address, show the enterprise title and slogan, get a
 * single-sign-on response from the EMM library, log in through CMLogin, then load the category
 * list before opening CMMainUI. Each step starts the next from its callback: onActivityCreated
 * calls initEMMData, whose success calls initNet, whose Login reports to OnLogin, which calls
 * getMainCategory, whose result comes to OnUpdateDataFinish and then GoMain. The URL, host, user
 * name and token are shared with the rest of the app through CMGlobal's login data and CMSettings.
 * A mapped login failure or a category failure with nothing cached shows a toast and finishes; an
 * SSO failure only shows a toast and leaves the screen open.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.auth.callback.EmmCallback;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMEnterpriseInfo;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TADImages;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the listener for both the login object and the category list, so each stage reports back
 * into this class.
 */
public class CMLoadingFragment extends BaseFragment implements
        IMCommon.IMLoginListener, IMCommon.IMUpdateDataListener {
    /**
     * Test and release pairs of EMM app id and server URL; onCreate copies one pair into MY_AID
     * and MY_URLS.
     */
    private static final String ISAID_TEST = "YOUR_EMM_AID_TEST";
    private static final String URL_TEST = "http://203.0.113.60:8300/api";

    private static final String ISAID_RELEASE = "YOUR_EMM_AID_RELEASE";
    private static final String URL_RELEASE = "http://203.0.113.40:8300/api";
    /**
     * While this is false, onCreate replaces the test values set below with the release pair.
     */
    boolean isBuildDebug =false;

    private String MY_AID = ISAID_TEST;
    private String MY_URLS = URL_TEST;

    private TextView textView;
    private TextView textlogo;
    private TextView textlable;
    public static CMLoadingFragment newInstance() {
        CMLoadingFragment f = new CMLoadingFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    public CMLoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isBuildDebug){
            MY_AID = ISAID_TEST;
            MY_URLS = URL_TEST;
        }else{
            MY_AID = ISAID_RELEASE;
            MY_URLS = URL_RELEASE;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_loading, container, false);
        return v;
    }

    private CMGeneral general;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The server of this machine, where the setting the engine reads names one, stands in for the built-in one.
        String local = System.getProperty("mlplayer.server.url", "");
        // An empty property keeps the built-in URL. When set, the port parsed from it is recorded
        // too, and Uri.getPort gives -1 if the URL names no port.
        if (local.length() > 0) {
            MY_URLS = local;
            CMGlobal.getInstance().mLoginUIData.port = Uri.parse(local).getPort();
        }
        // The URL and its host are published to the shared login data and settings before any
        // login request runs.
        CMGlobal.getInstance().mLoginUIData.mServiceUrl = MY_URLS;
        CMGlobal.getInstance().mLoginUIData.mServiceHost = Uri.parse(MY_URLS).getHost();
        CMSettings.GetInstance().SetCenterServerUrl(MY_URLS);

        if (general == null) {
            general = new CMGeneral();
        }
        CMGlobal gl = CMGlobal.getInstance();
        gl.CopyRawFile();

        CMFavorites.GetInstance();

        textView = (TextView) getView().findViewById(R.id.textviewLogin);
        textlogo = (TextView)getView().findViewById(R.id.textlogo);
        textlable = (TextView)getView().findViewById(R.id.textlable);

        // Created once, with this fragment as the listener that OnLogin and OnSMSCode serve.
        if (mLogin == null) {
            mLogin = new CMLogin(this);
        }

        CMEnterpriseInfo item=new CMEnterpriseInfo();

        // Enterprise info is fetched only when an enterprise id is already stored. Otherwise the
        // new item is left as constructed and the default title and slogan are used.
        if(CMGlobal.getInstance().mLoginUIData.mEid==null||CMGlobal.getInstance().mLoginUIData.mEid.length()==0) {
        }else {
            item.SetID(CMGlobal.getInstance().mLoginUIData.mEid);
            mLogin.GetEnterpriseInfo(item);
        }

        // An empty title or slogan falls back to the app's own string resource.
        if(item.GetTitle().equals("")||item.GetTitle()==null)
        {
            textlogo.setText(getString(R.string.companytitle));
        }else {
            textlogo.setText(item.GetTitle());
        }
        if(item.GetSlogan().equals("")||item.GetSlogan()==null)
        {
            textlable.setText(getString(R.string.slogan));
        }else {
            textlable.setText(item.GetSlogan());
        }
        // Starts the asynchronous chain; the rest of startup happens in callbacks.
        initEMMData();
    }

    /**
     * Holds the whole JSON response text from the SSO call, not one field of it, and is passed to
     * Login unchanged.
     */
    String mToken;
    String muserName;
    private void initEMMData() {
        // onError and onFailure only show a toast, so startup stops with the loading screen still
        // open and nothing retried.
        EMMToolsUtil.getSSOToken(getContext(), MY_AID, new EmmCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String s) {
                showToast(getContext(), s);
            }

            @Override
            public void onSuccess(final String s) {
                try {
                    final JSONObject json = new JSONObject(s);
                    // A "result" of "0" takes the response and its "useraccount". Any other value
                    // shows "errordescription", and the empty check below then adds the SSO error
                    // toast.
                    if (json.getString("result").equals("0")) {
                        //鉴权成功得到token和用户名
                        mToken = s;
                        muserName = json.getString("useraccount");
                    } else {
                        String err = json.getString("errordescription");
                        showToast(getContext(), err);
                    }
                    if (!TextUtils.isEmpty(muserName) && !TextUtils.isEmpty(mToken)) {
                        initNet();
                    } else {
                        showToast(getContext(), getString(R.string.sso_error));
                    }
                } catch (Exception e) {
                    showToast(getContext(), e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, String s) {
                showToast(getContext(), s);
            }
        });
    }

    private void initNet() {
        CMGlobal gl = CMGlobal.getInstance();
        // URL mode true is set before login and reset to false in OnLogin after a successful
        // login.
        gl.setUrl(true);
        CMGlobal.CMLoginUIData data = gl.mLoginUIData;
        CMSettings.GetInstance().SetUserName(muserName);
        data.mUserName = muserName;
        data.mToken = mToken;
        data.mEid = "YOUR_ENTERPRISE_ID";
        data.mPassWord = "123456";
        // The code is cleared and then, being empty, replaced by "blank", so it always ends as
        // "blank".
        data.mSmsCode = "";
        if (data.mSmsCode == null || data.mSmsCode.length() == 0) {
            data.mSmsCode = "blank";
        }

        // 登陆
        if (mLogin != null) {
            // The outcome arrives asynchronously in OnLogin.
            mLogin.Login(data.mEid, data.mUserName, data.mPassWord, "", data.mToken, false);
        }

    }

    /**
     * Stays null until getMainCategory runs. OnUpdateDataFinish reads it, and that callback can
     * only arrive after getMainCategory has registered this listener.
     */
    private CMCategory mCategory = null;
    private CMLogin mLogin = null;
    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {

        // On success, today's date as an eight-digit year-month-day string and the app's about
        // text are saved in the "cat_info" preferences, each in its own synchronous commit.
        if (Result == 0) {
            SharedPreferences spf = getActivity().getSharedPreferences("cat_info", Context.MODE_PRIVATE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String newDate = sdf.format(new Date());
            spf.edit().putString("update_date", newDate).commit();
            spf.edit().putString("update_ver", getString(R.string.abouttext)).commit();
            GoMain();
        } else {
            // A failed update still goes on when earlier categories are present; with none it
            // reports a network error and closes.
            if (mCategory.size() != 0) {
                GoMain();
            } else {
                Toast.makeText(getContext(),getString(R.string.networkerr),Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Loads stored data through the login object, then opens the main screen; this fragment does
     * not finish itself here.
     */
    private void GoMain() {
        if (mLogin != null) {
            mLogin.LoadFromDbs();
        }
        Intent result = new Intent();
        result.setClass(getContext(), CMMainUI.class);
        startActivity(result);
    }
    /**
     * Result 0 reads the first ad image, index 0, into the shared login data and loads the
     * categories. The listed nonzero codes map to messages, and -5 and -6 also clear the saved
     * certificate. A code not listed leaves sInfo null, so nothing happens.
     */
    @Override
    public void OnLogin(int Result, int HasNewVersion) {
        String sInfo = null;

        switch (Result) {
            case 0:
                TADImages mImages = new TADImages();
                if (mLogin != null) {
                    mLogin.GetImagesItem(0, mImages);
                }
                CMGlobal.getInstance().mLoginUIData.mAdertUrl = mImages.GetImage();
                CMGlobal.getInstance().setUrl(false);
                getMainCategory();
                break;

            case -5:
                sInfo = getText(R.string.smscode_error).toString();
                CMSettings.GetInstance().setCer("");
                break;

            case -6:
                sInfo = getString(R.string.cer_error);//证书错误
                CMSettings.GetInstance().setCer("");
                break;

                case -3:
                sInfo = getText(R.string.versionerror).toString();
                break;

            case -10:
                sInfo = getText(R.string.userorpasserror).toString();
                break;

            case -13:
                sInfo = getText(R.string.userdisabled).toString();
                break;

            case -12:
                sInfo = getText(R.string.userusing).toString();
                break;
            case -1:
                sInfo = getText(R.string.unknownerror).toString();
                break;
            case 2:
                sInfo = getText(R.string.nettimeout).toString();
                break;
            case 1:
                sInfo = getText(R.string.networkerr).toString();
                break;
        }

        // Any mapped failure shows its message and closes the screen.
        if (sInfo != null) {
            Toast.makeText(getContext(),sInfo,Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void getMainCategory() {
        mCategory = CMCategory.GetInstance();
        // The listener is set before the update starts so its result reaches OnUpdateDataFinish.
        mCategory.SetListener(this);
        mCategory.UpdateCategoryList();
        if (textView != null) {
            textView.setText(R.string.loadingmsg);
        }
    }


    /**
     * SMS code results are ignored on this screen.
     */
    @Override
    public void OnSMSCode(int Result) {
    }

}
