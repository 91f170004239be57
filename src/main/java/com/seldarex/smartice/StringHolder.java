package com.seldarex.smartice;

/**
 *  Holder类，用来保存字符串参数。
 */
public final class StringHolder {
	
	/** 实际数据*/
	public String value;

	/**
	 * value stays null until a caller sets it.
	 */
	public StringHolder() {
	}

	/**
	 * 该方法完成实际数据的初始化
	 *
	 * @param value 实际数据对应的值
	 */
	public StringHolder(String value) {
		this.value = value;
	}
}
