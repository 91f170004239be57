/*
 * Holds an image's original width and height in pixels, set once when constructed and only read
 * afterwards.
 */
package com.seldarex.emm.baseui.util.image;

/**
 * . 类型： 类实现 </br>
 * . 功能描述： 图片原始宽高（px）
 */
public class PhotosInfo {

	private int width;
	private int height;

	/**
	 * Values are stored as given, with no check for zero or negative sizes.
	 */
	public PhotosInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
