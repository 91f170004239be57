package com.velnevik.axmas.constant;

/**
 * 常量类
 *
 */
public final class Constants {
	
	/**
	 * 登陆url
	 */
	public static final String loginURL = "/crm/app/loginEMM_v1";  
	
	/**字典数据**/
	public static final String dataURL = "/crm/app/dataDict_v1";
}
