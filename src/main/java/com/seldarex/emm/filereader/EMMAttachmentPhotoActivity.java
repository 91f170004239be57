/*
 * Shows one image attachment in a zoomable view. onCreate reads the file path, title, watermark
 * user and flags from the launching intent, then decodes the image either straight from the file
 * system or from the sandbox file container, and applies or removes the watermark. When the intent
 * marks the file as online, onDestroy deletes the file if its path lies under the app's
 * files/cache directory.
 */
package com.seldarex.emm.filereader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.FileContainer;
import com.seldarex.emm.watermark.thirdpart.EMMWatermarkTools;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EMMAttachmentPhotoActivity extends EMMBaseActivity {
    private ImageView imageView;
    private String filePath;
    private String fileName;
    private boolean disableSandbox = false;
    private String watermarkUser;
    private boolean disableWatermark;
    private boolean onlineFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emm_activity_attachment_photo);
        setSwipeBackEnable(false);
        showBackButton();
        initViews();
        loadAttachment();
        onSetupDone();
    }

    private void onSetupDone() {

    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.attachment_iv);
    }

    private void loadAttachment() {
        Intent intent = getIntent();
        // Without an intent every field keeps its default, so disableSandbox stays false and the
        // container branch below is taken with a null path.
        if (intent != null) {
            filePath = intent.getStringExtra("filePath");
            fileName = intent.getStringExtra("fileName");
            watermarkUser = intent.getStringExtra("watermarkUser");
            disableSandbox = intent.getBooleanExtra("isDisableSandbox", false);
            disableWatermark = intent.getBooleanExtra("disableWatermark", false);
            onlineFile = intent.getBooleanExtra("isOnlineFile", false);
        }
        setTitle(fileName);

        Bitmap bitmap = null;
        // With the sandbox disabled the path is read as an ordinary file; otherwise the bytes come
        // from the file container, and a null container leaves bitmap null so the image view stays
        // empty.
        if (disableSandbox) {
            bitmap = BitmapFactory.decodeFile(filePath);
        } else {
            FileContainer fileContainer = EMMInternalUtil.getFileContainer(this);
            if (fileContainer != null) {
                bitmap = decodeBitmap(fileContainer.getBytes(filePath));
            }
        }
        // The watermark choice does not depend on whether decoding succeeded.
        if (disableWatermark) {
            EMMWatermarkTools.removeWaterMark(this);
        } else {
            EMMWatermarkTools.createWaterMark(this, watermarkUser);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            new PhotoViewAttacher(imageView).update();
        }
    }

    /**
     * Null or empty input returns null before reaching BitmapFactory, which itself returns null
     * when the bytes are not a decodable image.
     */
    public Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 删除在线文件原文件
        if (onlineFile) {
            String cachePath = "data/data/" + getPackageName() + "/files/cache/";
            // contains matches the prefix anywhere in the path, so
            // "/data/data/<package>/files/cache/a.jpg" is deleted, while an online file stored
            // elsewhere is kept.
            if (filePath.contains(cachePath)) {
                DebugLogger.log(2, "EMMAttachmentPhotoActivity", "online file");
                File sourceFile = new File(filePath);
                sourceFile.delete();
            }
        }
    }

}
