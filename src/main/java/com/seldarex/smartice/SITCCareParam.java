/*
 * Two flags, both false by default, select logout and login messages; LOGOUT_MSG is 1 and
 * LOGIN_MSG is 2.
 */
package com.seldarex.smartice;

public class SITCCareParam {
	public static int LOGOUT_MSG=1;
	public static int LOGIN_MSG=2;
	public boolean mb_logout_message;
        //是否关注断线信息
	public boolean mb_login_message;
        //是否关注登录信息
        public SITCCareParam(){
            mb_logout_message=false;
            mb_login_message=false;
        }
}
