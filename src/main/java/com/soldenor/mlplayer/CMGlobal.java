/*
 * Holds the app's process-wide state and shared helpers. It keeps one holder object per screen
 * family, whose public fields screens fill to hand selected items to each other, and offers
 * directory, network-type, dialog, file-copy, crypto and reflection helpers. NavgateItem routes a
 * content item by its flag and MIME type to a fragment, the video activity or the flash activity.
 * Every session-ending path closes the chat connection, stops CMBackService, resets login flags
 * and brings CMLoginUI to the front. getInstance reads the instance held by the application
 * object, so the static mApp must be a CMMPlayer before any helper runs.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.seldarex.emm.thirdapp.tools.EMMToolsUtil;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMCourseCategory;
import com.soldenor.mlplayer.business.CMCourseCategoryItem;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TActivityApplyItem;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TMyActivityItem;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.iharder.Base64;

public class CMGlobal {

	/**
	 * Holders are created with this object and never replaced, so screens share them by reference;
	 * for example NavgateItem writes mWmlUIData.item before it opens the web view.
	 */
	public final CMLoginUIData mLoginUIData = new CMLoginUIData();
	public final CMBrowserUIData mBrowserUIData = new CMBrowserUIData();
	public final CMWmlUIData mWmlUIData = new CMWmlUIData();
	public final CMFlashUIData mFlashUIData = new CMFlashUIData();
	public final CMPlayUIData mPlayUIData = new CMPlayUIData();
	public final CMEaxmExeciseData mExamExeciseUIData = new  CMEaxmExeciseData();
	public final CMTrainUIData mTrainUIData = new  CMTrainUIData();
	public final CMActivityUIData mActivityUIData = new CMActivityUIData();
	public final CMCourseInfoData mCourseInfoData = new CMCourseInfoData();
	/**
	 * Filled only by getScreenSize; both stay 0 until it is called.
	 */
	public static int mHeight,mWidth;
	public final CMQaUIData mQaUIData = new CMQaUIData();
	public final CMPushMesageData mPushMessageData = new CMPushMesageData();
	/**
	 * Set by getCurrLang; stays null if the locale matches none of its cases.
	 */
	public static String mCurrLang;
	/**
	 * Read by nearly every helper for resources, directories and system services; getInstance
	 * casts it to CMMPlayer, so it must hold that application before first use.
	 */
	public static Application mApp = null;   
      

	/**
	 * Creates nothing: it returns the mGlobal field of the application object, so all callers
	 * share one instance.
	 */
	public static synchronized CMGlobal getInstance() { //取变量
		return ((CMMPlayer) mApp).mGlobal;
	}

	/**
	 * Runs DeleteTempFiles when the collector finalizes this object.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DeleteTempFiles();
	}
	
	/**
	 * Deletes only direct children of the tmp directory; File.delete fails on a subdirectory that
	 * still has content, and failures are not reported. listFiles returns null when the path is
	 * not a readable directory, hence the check.
	 */
	private void DeleteTempFiles(){
		String spath = mApp.getFilesDir()+"/tmp/";
		File f = new File(spath);
		if (f.exists()){
			File[] mfiles = f.listFiles();
			if (mfiles != null){
				for (int i = 0;i < mfiles.length;i ++) {
				    mfiles[i].delete();
				}
			}
		}	
	}
	
	public CMPlayerUtility GetPlayUtility(){ //获取播放工具
		return mPlayerUtility;
	}
	
	public Application GetApplication(){  //获取运行的Application
		return mApp;
	}
	
	/**
	 * Returns the app's internal files path, or an empty string when the directory is missing and
	 * cannot be created, so callers must check for empty before building paths on it.
	 */
	public String GetDataDir(){ //得到程序默认的缓存目录
		String sFilePath = mApp.getFilesDir().getPath();
		File f = new File(sFilePath);
		if (!f.exists()) {
			if (!f.mkdirs())
				sFilePath = "";
		}
		return sFilePath;
	}
	
	/**
	 * Same rule as GetDataDir, but the result ends in a slash so a file name can be appended
	 * directly, e.g. GetTempDir() + GetTempFileName(url, "jpg").
	 */
	public String GetTempDir() { //获取缓存目录
		String sTempPath = mApp.getFilesDir() + "/tmp/";
		File f = new File(sTempPath);
		if (!f.exists()) {
			if (!f.mkdirs())
				sTempPath = "";
		}
		return sTempPath;
	}
	
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call; with no dialer
	 * installed the exception is swallowed and nothing happens.
	 */
	public void MakeCall(Activity act ,String sNumber) {  //拨打电话号码
		try {
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
					"tel", sNumber, null));
			act.startActivity(it);
		} catch (ActivityNotFoundException ex) {
		}
	}
	
	/**
	 * ACTION_SENDTO with an sms: URI opens a message composer addressed to sNumber; a missing
	 * handler is ignored silently.
	 */
	public void OpenSMSG(Activity act ,String sNumber) { //发送短信
		try {
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"sms", sNumber, null));
			act.startActivity(it);
		} catch (ActivityNotFoundException ex) {
		}
	}
	

	/**
	 * Chooses the fragment by type, then pushes it onto whatever hosts the context. PDFs get
	 * CMPDFViewFragment; every other type goes to CMWmlFragment with the URL always passed through
	 * FormatUrlBySID.
	 */
	public void OpenWebBrowser(Context act,String sTitle, String sUrl, String sType,
			String sFlag,String sClassId,String sClasswareId,String sClasswareDate,Boolean sClasswareIsrate,int sClasswarePv,String orientation) {//打开一个网页
		BaseFragment fragment;
		if (sType.equalsIgnoreCase("application/pdf")){
			// startsWith("http") already covers "https"; the test keeps values that are not web
			// URLs, such as a file path, from being rewritten.
			if (sUrl.startsWith("http")||sUrl.startsWith("https")) { //拼链接
				CMGeneral wml = new CMGeneral();
				sUrl = wml.FormatUrlBySID(sUrl);
			}
			fragment = CMPDFViewFragment.newInstance(sClasswareId, sUrl, null, sType);
		}else{
			CMGeneral wml = new CMGeneral();
			sUrl = wml.FormatUrlBySID(sUrl);

			fragment = CMWmlFragment.newInstance(sClasswareId,sUrl,null,sFlag);
		}
		// A context that is not an Activity is cast to CMBackService, and an Activity is cast to
		// BaseActivity; any other kind of context fails with a ClassCastException.
		if(!(act instanceof Activity) ){
			((CMBackService)act).PushFragmentToDetails(fragment);
		}else {
			((BaseActivity) act).PushFragmentTo(fragment,null,0,orientation);
		}
	}

	
	/**
	 * Starts as an empty string rather than null, so callers can test its length until
	 * SetUpdateUrl stores something else.
	 */
	private String m_sUpdateUrl = new String();
	
	public String GetUpdateUrl() {  //获取版本更新Url，为空则为最新版本
		return m_sUpdateUrl;
	}
	
	public void SetUpdateUrl(String sUpdateUrl){
		m_sUpdateUrl = sUpdateUrl;
	}
	
	
	/**
	 * Fetched lazily by CurrentType on first use, then reused.
	 */
	private ConnectivityManager mConnMgr = null;

	/**
	 * One shared dialog; each Wait call replaces the reference, and CancelWait and IsWaiting act
	 * on the latest one.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Shows a non-dismissable-by-touch spinner with the custom dialog_loading layout.
	 * setContentView comes after show because the dialog builds its own layout when first shown,
	 * which would replace a view set earlier.
	 */
	public void Wait(Context context) {  //开启长时间方法等待提示
		LayoutInflater inflater = LayoutInflater.from(context);
		View content = inflater.inflate(R.layout.dialog_loading, null);
		// The layout was inflated with a null root, so its XML layout params are dropped; that is
		// why explicit WRAP_CONTENT params are passed to setContentView below.
		LinearLayout ll = (LinearLayout) content.findViewById(R.id.dialog_view);
		mDialog = new ProgressDialog(context,R.style.loading_dialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
		mDialog.show();
		mDialog.setContentView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Dismisses any current dialog first, then shows the stock spinner with the string resource
	 * strid as its message.
	 */
	public void Wait(Context context,int strid){
		CancelWait();
		mDialog = new ProgressDialog(context);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(context.getString(strid));
		mDialog.setCancelable(true);
		mDialog.show();
	}
	
	
	/**
	 * Dismisses without clearing the reference, so IsWaiting reports false afterwards through
	 * isShowing rather than a null check.
	 */
	public void CancelWait() { //取消长时间方法等待提示
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public boolean IsWaiting() {
		return mDialog == null ? false : mDialog.isShowing();
	}

	/**
	 * Deterministic: the same src always yields the same name, so repeated requests for one source
	 * map to one cache file. With ext "jpg" the result is the digest string from MD5.getMD5ofStr
	 * plus ".jpg"; a null or empty ext adds no dot.
	 */
	public String GetTempFileName(String src, String ext) { //得到一个临时文件的文件名
		MD5 md5 = new MD5();
		String ret = md5.getMD5ofStr(src);
		if (ext != null && ext.length() > 0) {
			ret += ".";
			ret += ext;
		}

		return ret;
	}

	/**
	 * Copies the raw resource into the data directory as mlplayer.cfg only when that file is
	 * absent, so a copy already on disk is never overwritten. name and cfg are parallel arrays,
	 * and the loop bound of 1 matches their length; adding a file means extending both arrays and
	 * the bound.
	 */
	public void CopyRawFile() { //复制一些文件
		String[] name = new String[1];
		int[] cfg = new int[1];
		name[0] = "mlplayer.cfg";
		cfg[0] = R.raw.mlplayer;
		for (int i = 0; i < 1; i++) {
			File f = new File(GetDataDir(), name[i]);
			if (!f.exists()) {
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					f.createNewFile();
					fos = new FileOutputStream(f);
					is = mApp.getResources().openRawResource(
							cfg[i]);
					// Copies one byte per read call until read returns -1 at end of stream.
					int val = is.read();
					while (val >= 0) {
						fos.write(val);
						val = is.read();
					}

					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					f.delete();
				} catch (IOException e) {
					f.delete();
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) {
					}
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}
	
	/**
	 * Evaluated once, when the instance is built; CurrentType reads it on every call.
	 */
	private final boolean mOphone = BeOphone(); //判断手机是否是OPhone

	/**
	 * Probes by reflection: on SDK 2 it needs the class android.net.DataConnection, otherwise a
	 * getApType method declared on NetworkInfo. Any failure, including a non-numeric
	 * Build.VERSION.SDK, leaves the result false.
	 */
	private boolean BeOphone() {
		boolean bRet = false;
		try {
			if (Integer.valueOf(Build.VERSION.SDK) == 2){
				Class.forName("android.net.DataConnection");
			}
			else {
				Class<?> connectivitServiceClass = Class
						.forName("android.net.NetworkInfo");
				connectivitServiceClass
						.getDeclaredMethod("getApType");
			}
			bRet = true;
		} catch (Exception e) {
		}

		return bRet;
	}

	/**
	 * A connected active Wi-Fi network gives 3; a connected non-Wi-Fi one gives 1 when its extra
	 * info matches one of the four names, case-insensitively, and 2 otherwise. Example: a mobile
	 * network reporting "CMWAP" gives 1, while one with null extra info gives 2.
	 */
	public int CurrentType() {  //判断当前网络类型：0 无网络，1 wap，2 其他移动网络，3 WIFI
		int iRet = 0;
		if (mConnMgr == null)
			mConnMgr = (ConnectivityManager) mApp
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo;
		nInfo = mConnMgr.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected()) {
			if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				iRet = 3;
			} else {
				String s = nInfo.getExtraInfo();
				boolean bCMWap = (s != null && (s.equalsIgnoreCase("cmwap")
						|| s.equalsIgnoreCase("ctwap")
						|| s.equalsIgnoreCase("uniwap") || s
						.equalsIgnoreCase("3gwap")));
				iRet = bCMWap ? 1 : 2;
			}
		} else if (mOphone) { //OPhone 上查找已连接的网络
			NetworkInfo nis[] = mConnMgr.getAllNetworkInfo();
			if (nis != null) {
				for (NetworkInfo tmpis : nis) {
					if (tmpis.isConnected()) {
						String s = tmpis.getExtraInfo();
						iRet = (s != null && (s.equalsIgnoreCase("cmwap")
								|| s.equalsIgnoreCase("ctwap")
								|| s.equalsIgnoreCase("uniwap") || s.equalsIgnoreCase("3gwap"))) ? 1
								: 2;
						break;
					}
				}
			}
		}
		return iRet;
	}

	/**
	 * Returns null when no proxy host property is set; otherwise host and port joined by a colon,
	 * e.g. host "h" and port "80" give "h:80". An unset port is concatenated as the text "null".
	 */
	public static String CurrentProxy() { //获取当前网络的代理
		String s = System.getProperty("http.proxyHost");
		if (s != null && s.length() > 0) {
			s += ":" + System.getProperty("http.proxyPort");
		}
		return s;
	}

	/**
	 * Maps the AddFavorite result to a toast: 0 fail, 1 success, 2 already saved; any other value
	 * and a null item show nothing.
	 */
	public void FavoriteItem(Context act ,TBrowserItem item) { //收藏
		if (item != null) {
			int posion = CMFavorites.GetInstance().AddFavorite(item);
			if(posion==0){
				Toast.makeText(act,
						mApp.getString(R.string.favoritefail), Toast.LENGTH_SHORT).show();
			}else if(posion == 1){
				Toast.makeText(act,
						mApp.getString(R.string.favoritesuccess), Toast.LENGTH_SHORT).show();
			}else if (posion == 2){
				Toast.makeText(act,
						mApp.getString(R.string.favoritehave), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Shared static category and tab state; this class only initializes these fields and never
	 * reads them.
	 */
	public static ArrayList<CMCourseCategoryItem> categoryItemList = new ArrayList<CMCourseCategoryItem>();
	public static CMCourseCategory category = null;
	public static CMCourseCategoryItem categoryItem = null;
	public static boolean isTrainTab = false;
	public static boolean isTask = false;
	/**
	 * Course items in model 0 never open content here: coursepos -1 opens CMCourseInfoFragment
	 * with the item's own model, -2 opens it with model 3, and any other value returns without
	 * doing anything. Every other item is dispatched by MIME type to a web view, the video
	 * activity or the flash activity, and unknown types show the nottype toast. Items with a null
	 * or empty flag are ignored.
	 */
	public void NavgateItem(Context act ,TBrowserItem item ,int coursepos) { //打开一个连接，同时导航连接到具体内容
		if (item != null) {
			String sFlag = item.GetFlag();	
			if (sFlag != null && sFlag.length() > 0) { 
				String sTitle = null;
				String sUrl = null;
				String sType = null;
				String sClassId = null;
				String sClasswareId = null;
				String sClasswareDate = null;
				boolean sClasswareIsrate = false;
				String orientation = null;
				int sClasswarePv = 0;
				if(sFlag.equalsIgnoreCase("course")&&item.GetModel()==0){
					if (coursepos < 0){
							// Stored in the shared browser data before the fragment is pushed, so
							// the pushed screen can read it.
							getInstance().mBrowserUIData.item = item;
							if(coursepos == -1){
								CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.GetID(), item.GetModel());
								// Only the -1 case checks the context kind; the -2 case always
								// casts to BaseActivity, so it needs an Activity context.
								if(!(act instanceof Activity)){
									((CMBackService)act).PushFragmentToDetails(fragment);
								}else{
									((BaseActivity)act).PushFragmentToDetails(fragment,null);
								}
							}else if(coursepos == -2){
								CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-2, item.GetID(), 3);
								((BaseActivity)act).PushFragmentToDetails(fragment,null);
							}						
					}
					return;
				}else{	
					sTitle = item.GetTitle();
					sUrl = item.GetUrl();
					sType = item.GetType();
					sClasswareId = item.GetID();
					// Unlike the case-insensitive test above, this compare is exact, so a flag
					// such as "Course" leaves the set id, orientation, date, rating and view count
					// at their defaults.
					if(sFlag.equals("course")){
					 sClassId = ((TCoursewareItem)item).GetSetID();
					 orientation = ((TCoursewareItem)item).GetOrientation();
					 sClasswareDate = item.GetPubdate();
					 sClasswareIsrate = item.GetIsRated();
					 sClasswarePv = item.GetVC();
					}
				}
				// sType is dereferenced here, so any item reaching this point must have a non-null
				// type.
				if( sType.equalsIgnoreCase("text/html") ||  sType.equalsIgnoreCase("text/vnd.wap.wml") ||  sType.equalsIgnoreCase("application/pdf")) { 
					//打开WEB页
					if(sFlag.equalsIgnoreCase("course")&&item.GetModel()==1){
						mWmlUIData.item = ((TCoursewareItem)item);	
						mWmlUIData.bool = ((TCoursewareItem)item).GetIsRated();
					}
					else if(!sFlag.equalsIgnoreCase("course")){
						mWmlUIData.item = item;
					}
					OpenWebBrowser(act, sTitle, sUrl, sType,sFlag,sClassId,sClasswareId,sClasswareDate,sClasswareIsrate,sClasswarePv,orientation);
				} else if (sType.equalsIgnoreCase("video/3mv")||sType.equalsIgnoreCase("audio/3ma")||sType.equalsIgnoreCase("audio/aac")||sType.equalsIgnoreCase("video/mp4")) {
					if (sFlag.equalsIgnoreCase("course")&&item.GetModel()==1) {
							mPlayUIData.item = ((TCoursewareItem)item);
							// The rated flag goes into mWmlUIData.bool for video too, since
							// CMPlayUIData has no such field.
							mWmlUIData.bool = ((TCoursewareItem)item).GetIsRated();
						}										
					//播放视频
					Intent result = new Intent();
					result.setClass(act, CMVideoUI.class);
					// The extras are plain string keys, spelled as here, that the receiving
					// activity must read verbatim.
					result.putExtra("ViedoType", 0);
					result.putExtra("flag", sFlag);
					result.putExtra("url", sUrl);
					result.putExtra("type", sType);
					result.putExtra("title", sTitle);
					result.putExtra("sClassId", sClassId);
					result.putExtra("sClasswareId", sClasswareId);
					// Starting an activity from a non-Activity context needs
					// FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
					if(!(act instanceof Activity)){
						result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
					}
					
			
					act.startActivity(result);
				} else if (sType.equalsIgnoreCase("application/x-shockwave-flash")) { //打开FLASH页
					// Opens CMFlashUI only when IsFlashEnabled finds the player package; the
					// formatted URL and title travel under CMWmlUI-prefixed keys.
					if(IsFlashEnabled()){ 
						mFlashUIData.item = item;
						Intent result = new Intent();
						result.putExtra("com.soldenor.mlplayer.CMWmlUI.title", sTitle);
						CMGeneral wml = new CMGeneral();
						sUrl = wml.FormatUrlBySID(sUrl);
						result.putExtra("com.soldenor.mlplayer.CMWmlUI.url", sUrl);	
						result.putExtra("com.soldenor.mlplayer.CMWmlUI.type", sType);
						result.setClass(act, CMFlashUI.class);
						act.startActivity(result);
					}else{
						Toast.makeText(act,
								mApp.getString(R.string.notflash), Toast.LENGTH_SHORT).show();
					}
				}
				else { //不支持的类型
					Toast.makeText(act,
							mApp.getString(R.string.nottype), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Empties the temp directory and the FileUtils storage directory, then returns only the result
	 * of CMGeneral.ClearCache; the outcome of the local deletes does not affect the return value.
	 */
	public boolean ClearCache() { //清除缓存
		String spath = GetTempDir();
		File fTemp  = new File(spath);
		deleteFile(fTemp);
		FileUtils.deleteFile(new File(FileUtils.getStorageDir()));
		CMGeneral cmGeneral = new CMGeneral();
		return cmGeneral.ClearCache();
	}
	
	/**
	 * Walks the tree depth-first and deletes files only, so the directories themselves remain, now
	 * empty. Always returns true.
	 */
	private boolean deleteFile(File file) {   
		if(file.exists()){
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			} else {
				file.delete();
			}
		}
        return true;
     }

	
	public static int GetPlatID() {
		return 33;
		
	}
	
	/**
	 * Stores the default display's size in pixels at call time; call again after a rotation to
	 * refresh mWidth and mHeight.
	 */
	public static void getScreenSize() {
		WindowManager manager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
	}
	
	/**
	 * Tests Locale.toString(), e.g. "zh_CN", in order, and "en" is checked first. "zh_CN" gives
	 * "zh-Hans", "zh_TW" gives "zh-Hant", and an unmatched locale keeps the previous value.
	 */
	public static void getCurrLang (){
		String locale = Locale.getDefault().toString();
		if(locale.contains("en"))
			mCurrLang = "en";
		else if(locale.contains("zh_CN"))
			mCurrLang = "zh-Hans";
		else if(locale.contains("zh_TW"))
			mCurrLang = "zh-Hant";
		
	}
		
	 /**
	  * Expects message as Base64 text, decodes it with convertHexString, then decrypts with DES in
	  * CBC mode and PKCS5 padding. The key's UTF-8 bytes serve as both the key and the IV, and DES
	  * needs an 8-byte IV, so the key must encode to exactly 8 bytes or init throws. The plaintext
	  * is built with the platform default charset.
	  */
	 public static String decrypt(String message,String key) throws Exception{  
		 byte[] bytesrc = convertHexString(message); 
		        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); 
		         
		        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8")); 
		         
		        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); 
		        SecretKey secretKey = keyFactory.generateSecret(desKeySpec); 
		         
		        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8")); 
		        cipher.init(Cipher.DECRYPT_MODE, secretKey,iv); 
		       
		        byte[] retByte = cipher.doFinal(bytesrc); 
		        return new String(retByte); 
		    }  
		  
		    /**
		     * Despite its name it decodes Base64, not hex, and throws IOException on malformed
		     * input.
		     */
		    public static byte[] convertHexString(String ss) throws IOException {
		    	return Base64.decode(ss);
		    } 
		    
		    /**
		     * Masking with 0xff stops sign extension: byte -1 becomes "ff" rather than "ffffffff",
		     * and byte 10 gives "a", padded to "0a". The output is always two characters per byte.
		     */
		    public static  String toHexString(byte b[]) {
		        StringBuffer hexString = new StringBuffer();   
		        for (int i = 0; i < b.length; i++) {   
		            String plainText = Integer.toHexString(0xff & b[i]);   
		            if (plainText.length() < 2)   
		                plainText = "0" + plainText;   
		            hexString.append(plainText);   
		        }   
		          
		        return hexString.toString();   
		    }


			 /**
			  * getPackageInfo throws NameNotFoundException for a package that is not installed, so
			  * the catch turns that into false.
			  */
			 public static boolean IsFlashEnabled(){
           	PackageManager packageManager = mApp.getPackageManager();
           	try {  
           		packageManager.getPackageInfo("com.adobe.flashplayer", PackageManager.GET_SERVICES);
           		return true;
           	} catch (PackageManager.NameNotFoundException e) { 
           		return false;
           	}
             }

    /**
     * Newest context last. References are weak so a screen can be collected even without
     * DelCurContext; cleared entries stay in the list until removed.
     */
    private ArrayList<WeakReference<Context>> mContextList = new ArrayList<WeakReference<Context>>();

    /**
     * The first call also creates mHandler on the calling thread's Looper, so it must run on a
     * thread with a Looper, normally the main thread, or the Handler constructor throws.
     */
    public void AddCurContext(Context context) {
    	mContextList.add(new WeakReference<Context>(context));
    	if (mHandler == null) {
    		mHandler = new Handler();
    	}
    }

    /**
     * Searches from the newest entry back and removes only the latest reference to this exact
     * context; an unknown context leaves the list unchanged.
     */
    public void DelCurContext(Context context) {
    	ListIterator<WeakReference<Context>> iter = mContextList.listIterator(mContextList.size());
    	WeakReference<Context> r;
    	while (iter.hasPrevious()){
    		r = iter.previous();
    		if (r.get() == context) {
    			iter.remove();
    			break;
    		}
    	}
	}

    /**
     * Order matters: the connection and background service stop before the flags are reset, the
     * session id is cleared, and the PIN and the group and user caches are dropped. Only then does
     * the login screen come forward, with the jointoemm extra; mLogout is set true only on this
     * path.
     */
    public void LogOut(final Context con) {
    	
    	XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);
		mLoginUIData.mblogin = false;
		mLoginUIData.mLogout = true;
		CMSettings.GetInstance().LogoutWithClearSid();
		EMMToolsUtil.removePinPwd(con);
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		result = new Intent();
		result.setClass(con, CMLoginUI.class);
         // 清除任务栈中位于登录页之上的Activity
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("jointoemm", true);
		con.startActivity(result);
	}
    
    /**
     * Same as LogOut but leaves mLogout false, keeps the group and user caches and adds no extra.
     */
    public void BackToLogin(final Context con) {    	
    	XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);
		mLoginUIData.mblogin = false;
		mLoginUIData.mLogout = false;
		EMMToolsUtil.removePinPwd(con);
		CMSettings.GetInstance().LogoutWithClearSid();
		result = new Intent();
		result.setClass(con, CMLoginUI.class);
         // 清除任务栈中位于登录页之上的Activity
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(result);
	}
    
    private Handler mHandler = null;
    
    /**
     * Kept so KickOut can tell whether its dialog is already visible; the confirm handler clears
     * it.
     */
    SweetAlertDialog mLogotDialog = null;
    
	/**
	 * Does nothing until AddCurContext has created mHandler. The posted task takes the newest
	 * context that has not been collected and shows a kick-out dialog whose confirm button runs
	 * LogOut with that context.
	 */
	public void KickOut() {
		if (mHandler != null){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Context acon = null;
					try {
						ListIterator<WeakReference<Context>> iter = mContextList.listIterator(mContextList.size());
						while (iter.hasPrevious()){
							acon = iter.previous().get();
							if (acon != null)
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					if (acon != null) {
						final Context con = acon;
						// reuse the dialog already shown on the login view
						if (mLogotDialog == null || !mLogotDialog.isShowing() || !(acon instanceof CMLoginUI)) {
							mLogotDialog = new SweetAlertDialog(con, 1)
		                    .setContentText(con.getString(R.string.kickout))
		                    .setCancelText(null)
		                    .setConfirmText(con.getString(R.string.OK))
		                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		                        @Override
		                        public void onClick(SweetAlertDialog sDialog) {
		                        	CMGlobal.this.LogOut(con);
		                        	sDialog.cancel();
		                        	mLogotDialog = null;
		                        }
		                    });
						}
	                   mLogotDialog.show();
					}
				}
			});
		}
	}
	
	/**
	 * Unlike LogOut it calls CMSettings.Logout, closes the chat list and keeps the PIN. The intent
	 * first used to stop the service is reused, and setClass replaces its target with CMLoginUI,
	 * which gets the exitflag extra.
	 */
	public void Exit(final Context con) {
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);
		mLoginUIData.mblogin = false;
		mLoginUIData.mLogout = false;
		CMSettings.GetInstance().Logout();
		CMChatList.getInstance().Close();
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		result.setClass(con, CMLoginUI.class);
         // 清除任务栈中位于登录页之上的Activity
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("exitflag", true);
		con.startActivity(result);
	}
	
	/**
	 * Same sequence as Exit, plus removing the PIN before the login screen opens.
	 */
	public void ExitAndClearPin(final Context con){
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);
		mLoginUIData.mblogin = false;
		mLoginUIData.mLogout = false;
		CMSettings.GetInstance().Logout();
		CMChatList.getInstance().Close();
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		EMMToolsUtil.removePinPwd(con);
		result.setClass(con, CMLoginUI.class);
         // 清除任务栈中位于登录页之上的Activity
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("exitflag", true);
		con.startActivity(result);
	}

	/**
	 * Calls hideSoftInputFromWindow through reflection with flags 0; any failure, including a null
	 * edt, is swallowed and the keyboard stays as it was.
	 */
	public static void HideIME(Context con, final EditText edt) {
		try {
			Class<?> clazz = Class.forName("android.view.inputmethod.InputMethodManager");
			Object inputMethodManager = con.getSystemService(Context.INPUT_METHOD_SERVICE);
			final Method hideSoftInputFromWindow = clazz.getDeclaredMethod(
					"hideSoftInputFromWindow", IBinder.class, int.class);
			hideSoftInputFromWindow.invoke(clazz.cast(inputMethodManager), edt.getWindowToken(), 0);
		} catch (Exception e) { 
		}
	}

	/**
	 * Looks up overridePendingTransition on act's runtime class and invokes it; any lookup or call
	 * failure is ignored and the default transition applies.
	 */
	public static void overridePendingTransition(Activity act,int enterAnim,int exitAnim) {
		try {
			Method method = act.getClass().getDeclaredMethod(
					"overridePendingTransition", int.class, int.class);
			method.invoke(act, enterAnim, exitAnim);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns a fixed value; no device check is made.
	 */
	static boolean IsPlat(){
		return true;
	}
	
	
	/**
	 * Returns a fixed false; no screen check is made.
	 */
	public boolean IsPad() {
		return false;
	}
	
	/**
	 * Recycles the bitmap behind a BitmapDrawable background; the button must not be drawn again
	 * with that background, since drawing a recycled bitmap throws.
	 */
	public static void RecycleBmp(Button but){		
		if(but != null){
			Drawable drawable = but.getBackground();
			if(drawable instanceof BitmapDrawable){
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}	
		}
	}
	
	
	/**
	 * 通过反射将View设为软件渲染层，关闭硬件加速（SDK 10 以上）
	 * 
	 * @param v
	 */
	public static void DisableHardwareAccelerate(View v) {
		// setLayerType exists only from API 11, hence the early return at 10 and below.
		if (Integer.valueOf(Build.VERSION.SDK) <= 10){
		return;
	}
	Class<?> view = null;
	try {
		view = Class.forName("android.view.View");
		Method setLayerType = view.getDeclaredMethod("setLayerType",
				int.class, Paint.class);
		// A null Paint gives the software layer default paint.
		setLayerType.invoke(v, View.LAYER_TYPE_SOFTWARE, null);
	} catch (Exception e) {
	}
}
	
	/**
	 * 
	 * 移动下载文件路径到私有目录
	 * 
	 * @return 私有目录创建情况
	 */
	public static boolean moveDownloadDir() {
		 
		 // Returns true when the source folder is absent, and false only on an IOException during
		 // the copy.
		 final File src = new File(Environment.getExternalStorageDirectory()+ "/soldenor_ulp/");
		 final File dest =  new File(getInstance().GetDataDir()+ "/dld/");;
		 boolean ret=true;
		 try {
		 if(src.exists()){
			copyFolder(src, dest); 
			src.delete();
		 }
		 } catch (IOException e) {
			ret = false;
			e.printStackTrace();		
		  }
		 return ret;
	    } 

	/**
	 * Recurses through directories; mkdir creates one level, so dest's parent must already exist.
	 * Files are copied through a 1024-byte buffer until read stops returning data.
	 */
	private static void copyFolder(File src, File dest) throws IOException {

		if (src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdir();
			}

			String files[] = src.list();

			for (String file : files) {

				File srcFile = new File(src, file);

				File destFile = new File(dest, file);

				copyFolder(srcFile, destFile);

			}

		} else {

			InputStream in = new FileInputStream(src);

			OutputStream out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];

			int length;

			// copy the file content in bytes

			while ((length = in.read(buffer)) > 0) {

				out.write(buffer, 0, length);

			}

			in.close();

			out.close();

		}
		// Applied to files and directories alike; a directory is deleted after its children, so it
		// is empty unless a child failed to delete, in which case it stays.
		src.delete();
	}   
	
	/**
	 * Loaded lazily by readPropertiesURL and then cached for the life of this instance.
	 */
	public Properties mProper = null;
	
	/**
	 * 根据业务参数key读取配置文件路径
	 * @param request 业务参数
	 * @return 配置文件路径
	 */
	public String readPropertiesURL(String request) {
		String requestUrl = null;
		try {
			if (mProper == null) {
				mProper = new Properties();
				InputStream in = mApp.getAssets().open("cfg.properties");
				try {
					mProper.load(in);
				} finally {
					in.close();
				}
			}

			if (mProper.containsKey(request)) {
				requestUrl = mProper.getProperty(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestUrl;
	}
	
	/**
	 * If the stored (center) server Url is not empty, replace it with mLoginUIData.mServiceUrl.
	 */
	public void setUrl(boolean isCenterServer) {
		CMSettings set = CMSettings.GetInstance();
		String oldUrl;
		if(isCenterServer){
			oldUrl = set.GetCenterServerUrl();
			
		}else{
			oldUrl = set.GetServerUrl();
		}
			
		// Example: with the center flag and a non-empty stored URL, mServiceUrl "x" is saved as
		// the new center URL; when the stored value is null or empty, nothing is written.
		if(oldUrl!=null&&oldUrl.length()!=0){
			oldUrl = getInstance().mLoginUIData.mServiceUrl;
			if(isCenterServer){
				set.SetCenterServerUrl(oldUrl);
						
			}else{
				set.SetServerUrl(oldUrl);
			}	
					
		}
		
	}
	
	public String getUrl(String oldUrl){
		String mUrl = "";
		if(oldUrl!=null&&oldUrl.length()!=0){			
			String urlHost = getInstance().mLoginUIData.mServiceHost;
			if(oldUrl.startsWith(urlHost)){
				return oldUrl;
			}else{
				//Get authority
        		String mAuthority = Uri.parse(oldUrl).getAuthority();
        		if(oldUrl.startsWith("http")&&mAuthority!=null&&mAuthority.length()!=0){
        			// String.replace substitutes every occurrence of the authority text in the
        			// URL, not just the first.
        			mUrl = oldUrl.replace(mAuthority,urlHost+":"+mLoginUIData.port);
        		}else{
        			mUrl = oldUrl;
        		}
				//Get scheme
        		String scheme = Uri.parse(mUrl).getScheme();
        		if(scheme!=null&&scheme.equalsIgnoreCase("https")){
        			mUrl = "http" + mUrl.substring(scheme.length());
        		}
        		return mUrl;	
			}
				
		}		
		return mUrl;
	}

	/*
	 * WE 返回键的数据
	 * */
	public Map<String, String> createMapForWE() {
		Map<String, String> infos = new HashMap<String, String>();
		infos.put("username", CMSettings.GetInstance().GetUserName());
		infos.put("sessionid", CMSettings.GetInstance().GetSID());
		infos.put("dns", CMSettings.GetInstance().GetServerUrl());
		infos.put("customer",CMSettings.GetInstance().GetCustomer());
		return infos;
	}


    /**
     * mblogin is cleared by every session-ending method; port and mServiceHost feed getUrl, and
     * while mServiceHost is empty getUrl returns its input unchanged.
     */
    public class CMLoginUIData {
		public boolean mblogin = false;
		public boolean mLogout = false;
		public boolean mAutoLogin = false;
		public boolean mHasNewVersion = false;
		public String mEid = null;
		public String mUserName = null;
		public String mPassWord = null;
		public String mSmsCode = null;
		public String mAdertUrl = null;
		public String mToken = null;
		public int port = 8300;
		public String mServiceHost = "";
		public String mServiceUrl = "";

	}
    /**
     * NavgateItem writes item here for course entries before opening the course info fragment.
     */
    public class CMBrowserUIData {
    	public String sFlag = null;		
    	public String sIMFlag = null;	
    	public int nIMPos = 0;
    	public TBrowserItem item = null;   //相关联数据源
    	public CMContenthandler browser = null;
    	public int nPos = 0;
    }
    
    /**
     * Both web and video course items write their rated flag into bool.
     */
    public class CMWmlUIData {
    		public TBrowserItem item = null;
    		public boolean bool = false;
    }
    public class CMFlashUIData{
    	public TBrowserItem item = null;
    }
    
    public class CMPlayUIData{
    	public TBrowserItem item = null;  //相关联数据源
    }
    
    public class CMEaxmExeciseData{
    	public CMExerciseList exexiselist = null;
    	public CMExamList examelist = null;
    	public TExerciseListItem exciseitem = null;
    	public TExamListItem examitem = null;
    	public TSurveyListItem surveyitem = null;
    	public int examcount = 0;    //考试剩余次数
    	public int examduration = 0; //考试时间
    }
    
    public class CMTrainUIData{
    	public TTrainApplyItem applyItem = null;  //培训列表数据
    	public TTrainSignInItem signinItem = null; //培训签到列表数据
    	public TMyTrainItem mytrainItem = null; //我的培训列表数据
    }

    public class CMActivityUIData{
       	public TActivityApplyItem applyItem = null;  //活动列表数据
        public TMyActivityItem myactivityItem = null; //我的活动列表数据
    }
    
    
    /**
     * No instance is created in this class; as an inner class it needs an outer instance, e.g.
     * getInstance().new CMContentUIData().
     */
    public class CMContentUIData {
    	public boolean m_bNeedUpdate = false;
    	public String m_sDes = null;
    	public String m_sUrl = null;
    	public String m_sContent = null;
		
	}
    
    public class CMQaUIData {
    	public  TQAItem item = null;  //问答接口列表数据
    	public  CMQAList qaList = null;
    }

	public class CMPushMesageData{
    	public  String mJsonMessage = null;
	}

	public class CMCourseInfoData{
		public CMWmlFragment.ReportObserver mReportObserver = null;
	}

    /**
     * Built with a no-op observer, so player events from this shared utility are dropped unless
     * its observer is replaced; GetPlayUtility returns it.
     */
    private final CMPlayerUtility mPlayerUtility = new CMPlayerUtility(new CMNullOberser());
    
    /**
     * Every callback is empty, so state, progress, frame, completion and error events are ignored.
     */
    public static class CMNullOberser implements IMDataInter.IMPlayerUtilityObserver {

		@Override
		public void StateChange(int nNew, int nOld) {
			
		}

		@Override
		public void ProgressChange(int nBufPer, int nPlayPos) {
			
		}

		@Override
		public void VideoDraw(int[] data, int width, int height) {
			
		}

		@Override
		public void OnAllCompleted() {
			
		}

		@Override
		public void OnError(final int nErrorCode) {
			
		}
	}
	
	/**
	 * Public and not touched by this class; it is set and read by callers.
	 */
	public BaseFragment mDetailFragment;
	
}
