/*
 * Downloads a file from the URL passed in the intent into a cache folder under the app's files
 * directory, shows progress while it loads, then hands the saved file to a viewer activity chosen
 * by its name suffix and closes itself. onCreate reads the extras, checks the URL and starts the
 * download. The download callback fills the filePath and fileName fields and calls openFileViewer,
 * which forwards the watermark and sandbox flags. It also marks the file as online, so
 * EMMTBSFileActivity deletes the cached copy when it is destroyed.
 */
package com.seldarex.emm.filereader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.emm.base.util.MapTransferStringUtils;
import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.httpnet.EMMHttpsUtil;
import com.seldarex.emm.httpnet.callback.DownloadOnlineFileCallback;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.watermark.thirdpart.EMMWatermarkTools;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * 加载在线即时文件的打开
 */
public class EMMOnlineFileActivity  extends EMMBaseActivity {
	
	private static String TAG = "EMMOnlineFileActivity";
	private String fileUrl = "";
	private String showName = "";
	/**
	 * Keeps its empty default unless the download callback reports a non-empty name; with an empty
	 * name openFileViewer matches no suffix and closes the activity.
	 */
	private String fileName = "";
	private String filePath = "";
	/**
	 * Stays null when the intent has no header string, and is passed to the download as it is.
	 */
	private Map<String, String> headerParams;
	/**
	 * Read once in parseIntent, applied again on every onResume and forwarded to the viewer
	 * activity.
	 */
	private boolean disableWatermark;
	private boolean disableSandbox;
	private String watermarkUser;
	
	private TextView progressText;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emm_activity_onlinefile);
		showBackButton();
		// parseIntent must run before initViews, which sets the title from showName.
		parseIntent();
		initViews();
		// A null or empty URL only shows a toast; the activity stays open and nothing is
		// downloaded.
		if (fileUrl!=null && fileUrl.length()>0){
			if(!fileUrl.contains("http://") && !fileUrl.contains("https://")){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
						.setTitle("温馨提示:").setMessage("文件的url地址不合法，无法进行下载")
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialogBuilder.create().show();
			}else{
				downloadFile();
			}
		}
		else{
			Toast.makeText(this, "获取文件url出错了", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void initViews(){
		setTitle(showName);
		progressText = (TextView)findViewById(R.id.tv_download);
		progressBar = (ProgressBar)findViewById(R.id.progressBar_download);
	}
	
	private void parseIntent(){
		Intent intent = getIntent();
		fileUrl = intent.getStringExtra("fileUrl");
		showName = intent.getStringExtra("showName");
		disableWatermark = intent.getBooleanExtra("disableWatermark", false);
		watermarkUser = intent.getStringExtra("watermarkUser");
		disableSandbox = intent.getBooleanExtra("isDisableSandbox", false);

		String params = intent.getStringExtra("headerParamStr");
		// When the header string is empty, headerParams keeps its null value.
		if (!TextUtils.isEmpty(params)) {
			headerParams = MapTransferStringUtils.transStringToMap(params);
			DebugLogger.log(2, "EMMTBSFileActivity", "set params size:" + headerParams.size());
		}
	}
	
	/**
	 * 下载在线文件
	 */
	private void downloadFile(){
		// This local variable shadows the field filePath: it names the target folder, while the
		// field later takes the saved file's path from the callback.
		String filePath = "data/data/"+getPackageName()+"/files/cache/";
		File dir = new File(filePath);
		if(!dir.exists()){
			// mkdirs also creates missing parent folders, so the download has a directory to write
			// into.
			dir.mkdirs();
		}
		EMMHttpsUtil.downloadOnlineFileToPath(this,fileUrl,filePath, headerParams,new DownloadOnlineFileCallback(){
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(String path) {
			}
			
			@Override
			public void onSuccess(String path,String fileName) {
				// An empty name from the callback leaves fileName as it was, which starts as an
				// empty string.
				if (!TextUtils.isEmpty(fileName)) {
					EMMOnlineFileActivity.this.fileName = fileName;
				}
				EMMOnlineFileActivity.this.filePath = path;
				// The viewer opens only if the reported path exists on disk; otherwise the
				// progress views stay visible.
				if(new File(EMMOnlineFileActivity.this.filePath).exists()){
					progressText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					openFileViewer(EMMOnlineFileActivity.this.filePath, EMMOnlineFileActivity.this.fileName, showName);
					DebugLogger.log(2,"EMMTBSFileActivity","onSuccess mFileName:" + EMMOnlineFileActivity.this.fileName);
				}
			}
			
			@Override
			public void onError(int errorNo) {
				DebugLogger.log(2,"EMMTBSFileActivity","onError errorNo:" + errorNo);
				Toast.makeText(EMMOnlineFileActivity.this, "文件加载失败", Toast.LENGTH_SHORT).show();
				// Any download error closes the activity after the toast.
				finish();
			}
			@Override
			public void onLoading(long current, long total) {
				progressText.setText("加载中...("+formatSize(current)+"/"+formatSize(total)+")");
				// The percent is computed in double before the int cast, e.g. 512 of 2048 bytes
				// gives 0.25 × 100 = 25.
				progressBar.setProgress((int)(current * 1.0 / total * 100));
			}
		});
	}
	
	/**
	 * 打开文件查看器
	 * @param path 文件路径
	 * @param name 文件名称
	 */
	private void openFileViewer(String path,String name,String showName){
		Intent intent = new Intent();
		intent.putExtra("filePath", path);
		intent.putExtra("fileName", name);
		intent.putExtra("showName", showName);
		intent.putExtra("disableWatermark", disableWatermark);
		intent.putExtra("watermarkUser", watermarkUser);
		intent.putExtra("isOnlineFile", true);
		intent.putExtra("isDisableSandbox",disableSandbox);
		// The intent carries isOnlineFile true, which EMMTBSFileActivity uses in onDestroy to
		// delete the file when it lies in the cache folder.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Suffixes are compared as written, so case matters. The image suffixes include the dot
		// and the document suffixes do not, so any name ending in those letters takes the second
		// branch.
		if(name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".wbmp")
				|| name.endsWith(".bmp") || name.endsWith(".gif") || name.endsWith(".png")){
			intent.setClass(EMMOnlineFileActivity.this, EMMAttachmentPhotoActivity.class);
		}
		else if(name.endsWith("doc") || name.endsWith("dot") || name.endsWith("wps") || name.endsWith("wpt")
				|| name.endsWith("docx") || name.endsWith("dotx") || name.endsWith("docm") || name.endsWith("dotm")
				|| name.endsWith("rtf") || name.endsWith("xls") || name.endsWith("xlt") || name.endsWith("et")
				|| name.endsWith("ett") || name.endsWith("xlsx") || name.endsWith("xltx") || name.endsWith("csv")
				|| name.endsWith("xlsb") || name.endsWith("xlsm") || name.endsWith("xml") || name.endsWith("html")
				|| name.endsWith("htm") || name.endsWith("ppt") || name.endsWith("pptx") || name.endsWith("dps")
				|| name.endsWith("pot") || name.endsWith("pps") || name.endsWith("dpt") || name.endsWith("potx")
				|| name.endsWith("ppsx") || name.endsWith("pptm") || name.endsWith("txt")|| name.endsWith("pdf")||name.endsWith("properties")||name.endsWith("log")||name.endsWith("Log")
				||name.endsWith("ini") || name.endsWith("lua")||name.endsWith("conf")||name.endsWith("m") ||name.endsWith("cpp")|| name.endsWith("java")||name.endsWith("h")
				|| name.endsWith("potm") || name.endsWith("ppsm") ){
			//文档类文件交给TBS阅读器打开，其他文件暂不支持
			intent.setClass(EMMOnlineFileActivity.this, EMMTBSFileActivity.class);
		}
		else{
			// Unmatched names, including an empty one, end here: a toast, finish, and no viewer is
			// started.
			Toast.makeText(this, "文件加载失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		startActivity(intent);
		// finish after startActivity removes this screen, so going back skips past it.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the watermark state is reapplied whenever the screen returns.
		if(disableWatermark){
			EMMWatermarkTools.removeWaterMark(this);
		}else {
			EMMWatermarkTools.createWaterMark(this,watermarkUser);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("Override")
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
	
	/**
	 * Display byte size to human readable format
	 * @param total size in bytes
	 * @return formatted size with unit (X.XX MB)
	 */
	private String formatSize(long total) {

		StringBuffer buffer = new StringBuffer();

		// Sizes step by 1024 and the pattern keeps two fraction digits, e.g. 1536 bytes gives
		// 1536/1024 = 1.5, printed as 1.50KB, and 5242880 bytes gives 5.00MB.
		DecimalFormat formatter = new DecimalFormat("###.00");

		// The GB and MB branches return early; the KB branch falls through to the shared return at
		// the end.
		if (total >= 1024 * 1024 * 1024) {
			buffer.append(formatter.format(total/(double)(1024 * 1024 * 1024)));
			buffer.append("GB");
			return buffer.toString();
		} else if (total >= 1024 * 1024) {
			buffer.append(formatter.format(total/(double)(1024*1024)));
			buffer.append("MB");
			return buffer.toString();
		} else if (total >= 1024) {
			buffer.append(formatter.format(total/(double)(1024)));
			buffer.append("KB");
		} else if (total < 1024) {

			// Zero or negative sizes print as 0B; sizes from 1 to 1023 print as whole bytes, e.g.
			// 700B.
			if (total <= 0) {
				buffer.append("0B");
			} else {
				buffer.append((int) total).append("B");
			}
		}

		return buffer.toString();

	}
}
