/*
 * Shows a local document inside a TbsReaderView and falls back to FileHelper when the reader
 * cannot handle the type. parseIntent reads the path, name and flags, rewrites vp file URLs to
 * paths under the app's va_sdcard folder or cache, and applies the watermark; onCreate then checks
 * that the file exists and has a name. Types listed in mapConvertType are first copied on a worker
 * thread into the cache under a name with a readable suffix, and openReader runs on the main
 * thread afterwards. onDestroy removes the copy and, for online or content-copied files, the
 * original.
 */
package com.seldarex.emm.filereader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.seldarex.emm.base.util.CommonUtils;
import com.seldarex.emm.base.util.FileUtils;
import com.seldarex.emm.base.util.StringUtil;
import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.baseui.util.StatusBarUtil;
import com.seldarex.emm.filereader.uncompress.FileHelper;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.watermark.thirdpart.EMMWatermarkTools;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class EMMTBSFileActivity extends EMMBaseActivity implements View.OnClickListener, TbsReaderView.ReaderCallback {
    private String fileUrl;
    private String fileName;
    private String filePath;
    /**
     * From the vpfile extra; fileUrl is rewritten into filePath only when this is true.
     */
    private boolean isVpFile;
    private boolean disableWatermark;
    private boolean isDisableSandbox = false;
    private boolean isOnlineFile;
    private String watermarkUser;
    private TbsReaderView readerView;
    private RelativeLayout readerContainer;
    /**
     * Set by the worker-thread copy, and deleted either in onDestroy or in the main-thread
     * callback if the activity was already destroyed.
     */
    private File copiedFile;
    /**
     * The path before any conversion; onDestroy deletes this one, separately from the converted
     * copy.
     */
    private String originalFilePath;
    /**
     * Set in onDestroy and read in the main-thread callback, both on the main thread, so a copy
     * that finishes after close is deleted and never opened.
     */
    private boolean destroyed;
    /**
     * 是否是内容提供者在沙箱中复制的文件
     */
    boolean isContentCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emm_activity_tbsfile);
        StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);
        setTitleLeftEnable(true);
        showBackButton();
        parseIntent();
        // Captured before the asynchronous conversion can replace filePath with the copy's path.
        originalFilePath = filePath;
        // initViews runs before the validity check, so readerView exists even when onCreate
        // returns early and onDestroy can still call onStop on it.
        initViews();
        // A missing file or a blank name shows a dialog and stops; the activity stays open with an
        // empty reader.
        if (!new File(filePath).exists() || !StringUtil.isNotBlank(fileName)) {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示:").setMessage("文件的地址不合法，无法打开")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            return;
        }

        final File cacheDir = this.getApplicationContext().getCacheDir();
        //wps、et、dps等类型先复制到cache下，以对应的可识别类型打开
        final String convertType = mapConvertType(filePath);
        if (!TextUtils.isEmpty(convertType)) {
            //子线程操作文件。
            CommonUtils.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    // The copy runs off the main thread, and the result is handed back through
                    // runOnMainThread because openReader touches views.
                    copiedFile = FileUtils.copyFile(filePath, cacheDir.getPath() + "/" + convertType);
                    CommonUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                if (copiedFile != null) {
                                    copiedFile.delete();
                                }
                                return;
                            }
                            // If the copy failed, the original path and name are kept and
                            // openReader still runs on them.
                            if (copiedFile != null && copiedFile.exists()) {
                                filePath = copiedFile.getPath();
                                fileName = convertType;
                            }
                            openReader();
                        }
                    });

                }
            });
        } else {
            openReader();
        }
    }

    private void initViews() {
        setTitle(fileName);
        readerContainer = (RelativeLayout) findViewById(R.id.rl_tbsView);
        readerView = new TbsReaderView(this, this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        readerContainer.addView(readerView, layoutParams);
    }

    private void parseIntent() {
        isContentCopy = false;
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("filePath");
            fileName = intent.getStringExtra("fileName");
            isVpFile = intent.getBooleanExtra("vpfile", false);
            fileUrl = intent.getStringExtra("fileUrl");
            watermarkUser = intent.getStringExtra("watermarkUser");
            isDisableSandbox = intent.getBooleanExtra("isDisableSandbox", false);
            disableWatermark = intent.getBooleanExtra("disableWatermark", false);
            isOnlineFile = intent.getBooleanExtra("isOnlineFile", false);

        }

        if (isVpFile && StringUtil.isNotBlank(fileUrl)) {

            // The URL is converted and then percent-decoded before matching, so encoded characters
            // such as %20 become plain text in the path.
            fileUrl = StringUtil.toUtf8String(fileUrl);
            fileUrl = Uri.decode(fileUrl);
            if (fileUrl.contains("file:///storage/emulated/0")) {
                fileUrl = fileUrl.replace("file:///storage/emulated/0", "data/data/" + getPackageName() + "/files/va_sdcard");
            } else if (fileUrl.startsWith("/storage/emulated/0/")) {
                // Splitting on the prefix leaves the remainder at index 1, e.g.
                // /storage/emulated/0/Download/a.pdf becomes
                // data/data/<package>/files/va_sdcard/Download/a.pdf.
                fileUrl = "data/data/" + getPackageName() + "/files/va_sdcard/" + fileUrl.split("/storage/emulated/0/")[1];
            } else if (fileUrl.contains("com.ecology.view.fileProvider/files_root/")) {
                // Keeps everything after files_root/ and places it under the mapped Android/data
                // folder inside va_sdcard.
                String str = fileUrl.split("files_root/")[1];
                fileUrl = "data/data/" + getPackageName() + "/files/va_sdcard/Android/data/com.ecology.view/" + str;
            } else if (fileUrl.startsWith("content://com.zotn.picchealth.fileprovider/external_storage_root/")) {

                fileUrl = fileUrl.replace("content://com.zotn.picchealth.fileprovider/external_storage_root", "data/data/" + getPackageName() + "/files/va_sdcard");
            } else if (fileUrl.contains("content://")) {
                // Other content URIs map to a cache path named after the URI's last path segment,
                // and isContentCopy marks that path for deletion in onDestroy.
                Uri uri = Uri.parse(fileUrl);
                isContentCopy = true;
                String destination = this.getCacheDir().getAbsolutePath() + "/" + uri.getLastPathSegment();
                fileUrl = destination;
            }
            filePath = fileUrl;
        }

        if (TextUtils.isEmpty(fileName) && StringUtil.isNotBlank(filePath)) {
            // Without a name from the intent, the name comes from the last segment of filePath.
            fileName = parseFileName(filePath);
        }
        // The watermark is set only here, once per onCreate.
        if (disableWatermark) {
            EMMWatermarkTools.removeWaterMark(this);
        } else {
            EMMWatermarkTools.createWaterMark(this, watermarkUser);
        }
    }

    private void openReader() {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", getSourceFile().getPath());
        // The reader gets the file path and a hidden .temp folder beside the file, e.g.
        // /x/y/a.docx gives /x/y/.temp/.
        bundle.putString("tempPath", getSourceFile().getParent() + "/.temp/");
        // preOpen is asked about the extension of fileName, which after conversion is the readable
        // suffix such as doc or txt.
        boolean b = readerView.preOpen(getFileExtension(fileName), false);
        DebugLogger.log(2, "EMMTBSFileActivity", "preOpen file" + filePath + ",fileName:" + fileName + " result:" + b);
        if (b) {
            readerView.openFile(bundle);
        } else {
            // When the reader declines the type, FileHelper opens filePath and this activity
            // closes.
            FileHelper.openFile(this, filePath);
            finish();
        }
    }

    private File getSourceFile() {
        String sourcePath = filePath;
        return new File(sourcePath);
    }

    /**
     * Returns the text after the last dot, e.g. report.docx gives docx; a name with no dot comes
     * back whole, since lastIndexOf gives -1 and substring starts at 0.
     */
    private String getFileExtension(String name) {
        StringBuilder result = new StringBuilder();
        if (StringUtil.isNotBlank(name)) {
            result.append(name.substring(name.lastIndexOf(".") + 1));
        }
        return result.toString();
    }

    /**
     * Returns the text after the last slash, e.g. /a/b/report.pdf gives report.pdf; a path ending
     * in a slash yields an empty name, which becomes the current time in milliseconds as text.
     */
    private String parseFileName(String url) {
        String result = null;
        try {
            result = url.substring(url.lastIndexOf("/") + 1);
        } catch (Exception e) {
            DebugLogger.log(4, "EMMTBSFileActivity", "parseName url" + url + " error:" + e.getMessage());
        } finally {
            if (TextUtils.isEmpty(result)) {
                result = String.valueOf(System.currentTimeMillis());
            }
        }
        return result;
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        readerView.onStop();
        // Evaluated as (isOnlineFile && path in the cache folder) || isContentCopy, so a content
        // copy is deleted whether or not the file came online.
        if (isOnlineFile && originalFilePath.contains("data/data/" + getPackageName() + "/files/cache/") || isContentCopy) {
            DebugLogger.log(2, "EMMTBSFileActivity", "online file");
            File localObject = new File(originalFilePath);
            localObject.delete();
        }
        // The converted copy is removed on every destroy once it has been created.
        if (copiedFile != null) {
            copiedFile.delete();
        }
    }

    @SuppressLint("Override")
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View v) {
        v.getId();

    }

    /**
     * Lowercases the path so the test ignores case, and returns the name for the copy to create,
     * or null when no copy is needed. wps, et and dps map to wps.doc, wps.xls and wps.ppt; the
     * listed source and config types map to .txt, which the reader sees as txt.
     */
    public static String mapConvertType(String path) {
        String convertType = null;
        if (!TextUtils.isEmpty(path)) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".wps")) {
                convertType = "wps" + ".doc";
            } else if (lowerPath.endsWith(".et")) {
                convertType = "wps.xls";
            } else if (lowerPath.endsWith(".dps")) {
                convertType = "wps.ppt";
            } else if (lowerPath.endsWith(".xml") || lowerPath.endsWith(".java") || lowerPath.endsWith(".h") || lowerPath.endsWith(".conf")
                    || lowerPath.endsWith(".properties") || lowerPath.endsWith(".lua") || lowerPath.endsWith(".cpp")) {
                convertType = ".txt";
            }
        }
        return convertType;
    }
}
