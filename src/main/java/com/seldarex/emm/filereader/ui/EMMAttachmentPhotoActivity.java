/*
 * Shows one image attachment full screen with pinch zoom and titles the toolbar with a name taken
 * from the intent. onCreate sets the layout and status bar, wires the back controls, finds the
 * views and then loads the image, in that order because loadAttachment writes to the views that
 * initViews looks up. When the "disable_sandbox" extra is true, the image comes from the intent's
 * data Uri through the content resolver. Otherwise it comes as bytes read from the sandbox
 * FileContainer at the "path" extra. Either way it is decoded with BitmapFactory and a
 * PhotoViewAttacher is put on the ImageView.
 */
package com.seldarex.emm.filereader.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.emm.baseui.util.StatusBarUtil;
import com.seldarex.emm.filereader.R;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.container.FileContainer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <p>
 * Title:EMMAttachmentPhotoActivity
 * </p>
 * <p>
 * Description:附件图片预览
 * </p>
 */

public class EMMAttachmentPhotoActivity extends Activity {


    private ImageView imageView;

    private TextView titleView;

    /**
     * Sandbox path from the "path" extra; when it is empty, the intent's data Uri is used instead.
     */
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emm_activity_attachment_photo);

        StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);

        setBackButtonVisible(true);

        initBackButton();

        initViews();

        loadAttachment();
    }

    /**
     * The left layout and its back icon are each looked up by id and skipped if absent, so the
     * call does nothing on layouts without a title bar.
     */
    public void setBackButtonVisible(boolean visible) {
        // 初始化返回按钮的父布局
        RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
        if (rLayout != null) {
            rLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // 初始化返回按钮
        ImageView mLeftButton = (ImageView) findViewById(R.id.emm_title_back_iv);
        if (mLeftButton != null) {
            mLeftButton
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both the button and its surrounding layout close the screen through onBackPressed, so a tap
     * anywhere in the left area counts as back.
     */
    protected void initBackButton() {
        ImageButton mLeftButton = (ImageButton) findViewById(R.id.title_action_left);
        if (mLeftButton != null) {
            mLeftButton.setVisibility(View.VISIBLE);
            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.emm_title_action_left_layout);
        if (rLayout != null) {
            rLayout.setVisibility(View.VISIBLE);
            rLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.attachment_iv);
        titleView = (TextView) findViewById(R.id.emm_toolbar_title_content_tv);
    }

    /**
     * 打开图片
     */
    private void loadAttachment() {
        filePath = getIntent().getStringExtra("path");
        Uri uri=null;
        // uri stays null whenever a path is given, so in that case the no-sandbox branch below has
        // nothing to decode.
        if(TextUtils.isEmpty(filePath)){
        	uri = getIntent().getData();
        }
        String name = getIntent().getStringExtra("name");
        // Falls back to the last path segment: "/docs/img/photo.png" gives "photo.png". A path
        // without a slash leaves name unset.
        if(TextUtils.isEmpty(name)){
        	String path = uri != null ? uri.getPath() : filePath;
        	int index = path.lastIndexOf("/");
        	if(index!=-1){
        		name = path.substring(index + 1);
        	}
        }
        titleView.setText(name);
		boolean disableSandbox = getIntent().getBooleanExtra(
				"disable_sandbox", false);
        
        setTitle(name);
        if(disableSandbox){//如果不使用沙盒
        	Bitmap bitmap = decodeBitmapFromUri(uri);
        	if(bitmap!=null){
        		imageView.setImageBitmap(bitmap);
        		// The attacher is created after the bitmap is set, and update() recomputes its
        		// zoom matrix for the drawable just placed.
        		PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        		attacher.update();
        	}
        }else{
        	FileContainer fileContainer = EMMInternalUtil.getFileContainer(this);
            if(fileContainer != null) {
            	// The container returns the file's bytes; an empty array makes decodeBitmap return
            	// null and the view stays blank.
            	byte[] bytes = fileContainer.getBytes(filePath);
            	Bitmap bitmap = decodeBitmap(bytes);
            	if(bitmap!=null){
            		imageView.setImageBitmap(bitmap);
            		PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            		attacher.update();
            	}
            }
        }
    }

    public Bitmap decodeBitmap(byte[] bitbytes) {
        // A zero length returns null at once; otherwise BitmapFactory itself returns null for
        // bytes it cannot decode.
        if(bitbytes.length == 0) {return null;}
        return BitmapFactory.decodeByteArray(bitbytes, 0, bitbytes.length);
    }
    
	/**
	 * 从 Uri获取bitmap
	 */
	public Bitmap decodeBitmapFromUri(final Uri uri) {
		Bitmap bitmap = null;
		if (uri != null) {
			try {
				ContentResolver cR = this.getContentResolver();
				// The stream is closed in finally even when decoding throws. A Uri whose target
				// cannot be found lands in the outer catch, and the method returns null.
				InputStream inputStream = cR.openInputStream(uri);
				try {
					bitmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

}
