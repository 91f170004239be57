/*
 * Wraps a native course category record whose fields are read and written through native getters
 * and setters, with child categories reached through ChildItemCount and GetChildItem.
 */
package com.soldenor.mlplayer.business;

/**
 * 课程类别列表子项
 * 
 *
 */
public class CMCourseCategoryItem {

	public CMCourseCategoryItem()
	{
		mNativeObj = 0;
		nativeConstructor();
	}

	/**
	 * Wraps an existing native handle instead of creating a new peer.
	 */
	protected CMCourseCategoryItem(int nObj)
	{
		mNativeObj = nObj;
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	protected int mNativeObj;

	public native boolean SetImage(String image);
	public native boolean SetCategoryId(String id);
	public native boolean SetCategoryName(String name);
	public native boolean SetType(String type);

	public native String GetImage();
	public native String GetCategoryId();
	public native String GetCategoryName();
	public native String GetType();
	public native int    ChildItemCount();
	public native CMCourseCategoryItem GetChildItem(int index);
}
