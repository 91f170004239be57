/*
 * Serializable holder for the fields of an authentication reply. Axmas.getDatas fills it from JSON
 * with Gson and copies each field into its biz object.
 */
package com.velnevik.axmas.entity;

import java.io.Serializable;

public class Token implements Serializable {

	/**
	 * Fixed so that serialized Token objects stay readable after recompiling, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1141971718947938934L;

	/**
	 * IASID 身份认证标识
	 */
	private String isaid;
	/**
	 * TimeStamp 用户身份标识的建立时间
	 */
	private String timestamp;
	/**
	 * UserAccount，用户帐号
	 */
	private String useraccount;
	/**
	 * Result 反馈结果
	 */
	private int result;
	/**
	 * ErrorDescription 错误描述
	 */
	private String errordescription;
	/**
	 * Token(Authenticator) 身份标识
	 */
	private String token;
	 

	/**
	 * ltpatoken
	 */
	private String ltpatoken;

	public String getLtpatoken() {
		return ltpatoken;
	}

	public void setLtpatoken(String ltpatoken) {
		this.ltpatoken = ltpatoken;
	}

	public String getIsaid() {
		return isaid;
	}

	public void setIsaid(String isaid) {
		this.isaid = isaid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}

	/**
	 * result is a primitive, so JSON without it leaves 0 rather than null, unlike the String
	 * fields.
	 */
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrordescription() {
		return errordescription;
	}

	public void setErrordescription(String errordescription) {
		this.errordescription = errordescription;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
