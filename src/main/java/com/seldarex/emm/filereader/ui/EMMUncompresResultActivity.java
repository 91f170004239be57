/*
 * Extracts an archive given as the intent's data Uri on a background thread and lets the user
 * browse the extracted tree like a file manager. The extraction callbacks move to the UI thread to
 * show a spinner and then fill the list with the root entries. Tapping a folder pushes its
 * absolute path onto pathStack and caches its listing in filesByDirectory; back pops one level at
 * a time until the root, where it deletes the extracted tree and closes the screen. Files open
 * through FileOpenHelper with a copy of the incoming settings marked as coming from an archive.
 * onDestroy hands back the original settings and deletes the archive at the "filePath" extra.
 */
package com.seldarex.emm.filereader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.emm.baseui.util.StatusBarUtil;
import com.seldarex.emm.filereader.FileOpenHelper;
import com.seldarex.emm.filereader.FileReaderLauncher;
import com.seldarex.emm.filereader.FileReaderManager;
import com.seldarex.emm.filereader.R;
import com.seldarex.emm.filereader.adapter.FileListAdapter;
import com.seldarex.emm.filereader.callback.ExtractCallback;
import com.seldarex.emm.filereader.setting.FileReaderSettings;
import com.seldarex.emm.filereader.uncompress.FileViewerLauncher;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMSandboxUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMUncompresResultActivity extends Activity {
	private ListView fileListView;

	/**
	 * Root listing; it is also stored in filesByDirectory under the empty key and given to the
	 * adapter.
	 */
	private List<File> currentFiles;
	
	/** 当前路径的map，key为当前目录路径，value为当前路径下的file列表 */
	private Map<String, List<File>> filesByDirectory;
	/** 文件列表适配器 */
	private FileListAdapter fileAdapter;
	
	/**已进入的目录路径栈*/
	private List<String> pathStack;
	/**当前显示的目录路径*/
	private String currentDir;
	/** 标题文件夹 */
	private TextView titleView;
	/** 标题返回文件夹 */
	private ImageView backIcon;
	/** 打开文件时使用的设置 */
	private FileReaderSettings readSetting;
	/**
	 * Settings received in the intent, kept unchanged so onDestroy can give them back to
	 * FileReaderManager.
	 */
	private FileReaderSettings savedSetting;
	
	private Uri fileUri;
	/**压缩包文件名,作为标题*/
	private String rootName;
	
	/**
	 * Absolute root of the extracted tree inside the sandbox. It stays null until extraction
	 * succeeds, so before that back just closes without deleting anything.
	 */
	private String rootPath;
	
	private boolean isOnlineFile;
	
	private ProgressDialog progressDialog;

	/** 标题返回文字 */
	private TextView backText;
	private RelativeLayout backLayout;
	
	/**
	 * Archive file path from the "filePath" extra; that file is deleted in onDestroy.
	 */
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emm_activity_uncompres_result);

		StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);

		initViews();
		
		initData();

		bindListeners();
	}

	private void initViews() {
		fileListView = (ListView) findViewById(R.id.emm_file_reader_uncompres_lv);
		titleView = (TextView) findViewById(R.id.title_content);
		backIcon = (ImageView) findViewById(R.id.title_action_left);
		backLayout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
		backText = (TextView) findViewById(R.id.title_action_left_tv);
		
		currentFiles = new ArrayList<File>();
		filesByDirectory = new HashMap<String, List<File>>();
		pathStack = new ArrayList<String>();

	}
	
	private void initData() {
		savedSetting = (FileReaderSettings) getIntent().getSerializableExtra("file_read_setting");
		if (savedSetting != null) {
			// A fresh copy rather than the passed object, so setFromArchive(true) does not alter
			// savedSetting.
			readSetting = new FileReaderSettings();
			readSetting.setMode(savedSetting.getMode());
			readSetting.setFromArchive(true);
			readSetting.setWatermark(savedSetting.getWatermark());
			readSetting.setPermissions(savedSetting.getPermissions());
			readSetting.setOpenListener(savedSetting.getOpenListener());
			readSetting.setExtras(savedSetting.getExtras());
		}
		// 获取在线压缩包路径
		if (getIntent().hasExtra("filePath")) {
			filePath = getIntent().getStringExtra("filePath");
		}
		
		fileUri = getIntent().getData();
		if(fileUri!=null){
			// Extraction runs off the main thread; the callbacks below post back to it with
			// runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					extractArchive();
				}
			}.start();
		}else{
			titleView.setText("");
		}
		backIcon.setVisibility(View.VISIBLE);
		backText.setVisibility(View.VISIBLE);
		
		isOnlineFile = getIntent().getBooleanExtra("isOnlineFile", false);
	}
	
	private void extractArchive() {
		FileReaderLauncher.open(EMMUncompresResultActivity.this, fileUri, new ExtractCallback() {
			
			@Override
			public void onStart() {
				// The isFinishing check skips UI work once the screen is closing, so no dialog is
				// shown on a finishing activity.
				if(EMMUncompresResultActivity.this != null && !EMMUncompresResultActivity.this.isFinishing()){
					EMMUncompresResultActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showProgress();
						}
					});
				}
			}

			@Override
			public void onSuccess(final String uncomprePath) {
				DebugLogger.log(2, "onCompresZipFile", "uncomprePath:" + uncomprePath);
				if(EMMUncompresResultActivity.this != null && !EMMUncompresResultActivity.this.isFinishing()){
					EMMUncompresResultActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showExtractedFiles(uncomprePath);
							hideProgress();
						}
					});
				}
			}

			@Override
			public void onFailure(final String failmsg) {
				DebugLogger.log(2, "onCompresZipFile", "failmsg:" + failmsg);
				if(EMMUncompresResultActivity.this != null && !EMMUncompresResultActivity.this.isFinishing()){
					EMMUncompresResultActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!TextUtils.isEmpty(failmsg)){
								Toast.makeText(EMMUncompresResultActivity.this, failmsg, Toast.LENGTH_SHORT).show();
							}
							hideProgress();
						}
					});
				}
			}
		});
	}

	private void showExtractedFiles(String uncomprePath) {
		// uncomprePath is relative to the container's base path; the two are joined with the
		// platform separator.
		rootPath = EMMSandboxUtil.getFileContainer(EMMUncompresResultActivity.this).getFileBasePath() + File.separator + uncomprePath;
		int index = uncomprePath.lastIndexOf("/");
		if(index!=-1){
			rootName = uncomprePath.substring(index + 1);
			// For "archives/app_report" the title becomes "report", since every "app_" in the last
			// segment is removed. Without a slash, rootName stays null.
			rootName = rootName.replaceAll("app_", "");
		}
		titleView.setText(rootName);
		currentFiles.addAll(listFilesFiltered(EMMSandboxUtil.getFileContainer(EMMUncompresResultActivity.this).getFileBasePath() + File.separator + uncomprePath));
		// The root is keyed by the empty string, which backBtnOnClick uses to tell the root from
		// subfolders.
		currentDir = "";
		filesByDirectory.put(currentDir, currentFiles);
		pathStack.add(currentDir);
		
		fileAdapter = new FileListAdapter(EMMUncompresResultActivity.this, currentFiles);
		fileListView.setAdapter(fileAdapter);
	}

	private void bindListeners() {
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the cached listing of the folder on screen, which matches
				// what the adapter was last given.
				List<File> fileList = filesByDirectory.get(currentDir);
				if(fileList == null){
					fileList = new ArrayList<File>();
				}
				if(position>=0 && position< fileList.size()){
					File file = fileList.get(position);
					if (file.exists()) {
						if (file.isDirectory()) {
							List<File> tempList = new ArrayList<File>();
							tempList.addAll(listFilesFiltered(file.getAbsolutePath()));
							// Entering a folder makes its absolute path the key, grows the stack
							// by one and shows the folder name as the title.
							currentDir = file.getAbsolutePath();
							filesByDirectory.put(currentDir, tempList);
							pathStack.add(currentDir);
							fileAdapter.setFiles(tempList);
							titleView.setText(file.getName());
						} else {
							if (readSetting == null) {
								// Without incoming settings, a default FileReaderSettings is
								// created once and reused for later taps.
								readSetting = new FileReaderSettings();
							}
							FileOpenHelper fileOpenHeplper = new FileOpenHelper(EMMUncompresResultActivity.this, readSetting);
							String path = file.getAbsolutePath();
							// The path is cut to the part after the container base: base
							// "/b/files" and file "/b/files/app_x/a.pdf" give "/app_x/a.pdf". The
							// returned type then picks the viewer.
							int type = fileOpenHeplper.openFileIfSupported(path.substring(EMMSandboxUtil.getFileContainer(EMMUncompresResultActivity.this).getFileBasePath().length()));
							openFileByType(type);
						}
					}
				}
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMMUncompresResultActivity.this.onBackPressed();
			}
		});
	}
	/**
	 * 根据type调用相应的预览
	 */
	private void openFileByType(int type) {
	    FileViewerLauncher.getInstance().launch(this, type);
	}

	/**
	 * 查询路径path下除压缩包及系统隐藏文件外的所有文件
	 * @param path
	 *            查询文件的路径
	 */
	private List<File> listFilesFiltered(String path) {
		List<File> tempList = new ArrayList<File>();
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			if (f != null && f.exists()) {
				File[] files = f.listFiles();
				int length = files.length;
				DebugLogger.log(2, "onCompresZipFile", "解压后文件长度 length:"+length);
				for (int i = 0; i < length; i++) {
					File currentFile = files[i];
					final String fileName = currentFile.getName();
					DebugLogger.log(2, "onCompresZipFile", "fileName:"+fileName);
					// The extension is the text after the last dot; a name without a dot is
					// compared whole, so "README" stays "README". The check is case-sensitive, so
					// "notes.ZIP" is listed while "notes.zip" is hidden.
					String formatfileName = fileName.substring(fileName.lastIndexOf(".") + 1);
					if (!TextUtils.equals("zip", formatfileName) && !TextUtils.equals("rar", formatfileName) && !TextUtils.equals("7z", formatfileName) && !TextUtils.equals("tgz", formatfileName) && !TextUtils.equals("tar", formatfileName) && !TextUtils.equals("__MACOSX", fileName) && !TextUtils.equals("._.DS_Store", fileName) && !TextUtils.equals(".DS_Store", fileName)) {
						tempList.add(currentFile);
					}
				}
			}
		}
		return tempList;
	}
	
	@Override
	public void onBackPressed() {
		backBtnOnClick();
	}

	/**
	 * 返回上一级目录，已在根目录时删除解压文件并关闭界面
	 *
	 */
	private void backBtnOnClick() {

		// With the stack ["", "/b/d1", "/b/d1/sub"], back removes "/b/d1/sub" and its cache, then
		// shows "/b/d1" titled "d1". A stack of one entry means the root is on screen; zero means
		// extraction never finished.
		if (pathStack.size() > 1) {
			String currentPath = pathStack.get(pathStack.size() - 1);
			pathStack.remove(currentPath);
			filesByDirectory.remove(currentPath);
			currentDir = pathStack.get(pathStack.size() - 1);
			List<File> tempList = filesByDirectory.get(currentDir);
			if(tempList == null){
				tempList = new ArrayList<File>();
			}
			// The empty key is the root, so its title is the archive name rather than a folder
			// name.
			String showText = TextUtils.isEmpty(currentDir) ? rootName : new File(currentDir).getName();
			titleView.setText(showText);
			fileAdapter.setFiles(tempList);
		}else{
			deleteRecursively(rootPath);
			this.finish();
		}
	}
	
	private void deleteRecursively(String rootPath) {
		if(!TextUtils.isEmpty(rootPath)){
			File dir = new File(rootPath);
			if (dir != null && dir.exists()) {
				File[] tempList = dir.listFiles();
				// Children go first because File.delete fails on a non-empty directory; the
				// directory itself is removed last.
				for (File file : tempList) {
					if (file.isDirectory()) {
						deleteRecursively(file.getAbsolutePath());
					} else {
						file.delete();
					}
				}
				dir.delete();
			}
		}
		
	}
	/**
	 * 显示解压的进度条
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can cancel the spinner, but touches outside it cannot.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});
			progressDialog.setMessage("正在解压...");
		}
		progressDialog.show();
	}
	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// 恢复原来的setting
		if (savedSetting != null) {
			// Hands the unmodified incoming settings to the manager instead of the archive copy
			// used on this screen.
			FileReaderManager.getInstance(this).setSettings(savedSetting);
		}
		hideProgress();
		if(!TextUtils.isEmpty(filePath)){
			File file = new File(filePath);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		// For online files, the same path is deleted again when it lies under the cache folder
		// inside the files directory.
		if(isOnlineFile){
			if(filePath.contains(getFilesDir() + "/cache/")){
				DebugLogger.log(2, "EMMUncompresResultActivity", "online file");
				File file = new File(filePath);
				file.delete();
			}
		}
		super.onDestroy();
	}
	
}
