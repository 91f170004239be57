package com.seldarex.emm.baseui.util.image;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * . 类型： 类实现 </br>
 * . 功能描述： 窗口（屏幕）宽高及宽高比，供 ImageBitmapUtils 计算图片缩放
 */
public class ImageWindowUtil {

	/**
	 * @return 窗口宽度（px）
	 */
	public static float getWindowWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * @return 窗口高度（px）
	 */
	public static float getWindowHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 窗口宽高比，与 ImageBitmapUtils.getImgScale 同样是宽 / 高
	 */
	public static float getWindowScale(Context context) {
		return getWindowWidth(context) / getWindowHeight(context);
	}
}
