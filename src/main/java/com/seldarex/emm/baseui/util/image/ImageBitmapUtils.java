package com.seldarex.emm.baseui.util.image;

import android.content.Context;

/**
 * . 类型： 类实现 </br>
 * . 功能描述： bitmap 相关缩放等
 */
public class ImageBitmapUtils {

	/**
	 * 图片比例
	 * @param imgWidth
	 * @param imgHeight
	 * @return 宽高比
	 */
	public static float getImgScale(float imgWidth, float imgHeight){
		// Float division, so a zero height gives Infinity (NaN when both are zero) instead of
		// throwing.
		return 1.0f * imgWidth / imgHeight;
	}

	/**
	 * 获取图片原始缩放比例
	 * @param context
	 * @param mInfo
	 * @return 缩放比例。参照 ImageWindowUtil.getWindowScale
	 */
	public static float getCurrentPicOriginalScale(Context context, PhotosInfo mInfo){
		int imgWidth = mInfo.getWidth();
		int imgHeight = mInfo.getHeight();
		float imgScale = getImgScale(imgWidth, imgHeight);
		float windowScale = ImageWindowUtil.getWindowScale(context);
		float mScale = 0f;
		// The two ratios decide which side sets the scale: a 2000-wide image on a 1000-wide window
		// gives 2.0.
		if(imgScale >= windowScale){
			mScale = 1.0f * imgWidth / ImageWindowUtil.getWindowWidth(context);
		}else{
			mScale = 1.0f * imgHeight / ImageWindowUtil.getWindowHeight(context);
		}
		return mScale;
	}
}
