/*
 * Builds the request envelope for a login call and reads its reply. getDatas parses a JSON string
 * into a Token with Gson and puts fixed header values into a plain sys object. It copies the token
 * fields into a biz object, encodes biz with JQEncrypt and returns the envelope under one map key.
 * parse reverses this: it decodes a response body with JQEncrypt and extracts one field.
 */
package com.velnevik.axmas;

import com.google.gson.Gson;
import com.velnevik.axmas.entity.Token;
import com.velnevik.axmas.util.JQEncrypt;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Axmas {
	/**
	 * 组装axmas数据格式.
	 * */
	public static Map<String, Object> getDatas(String json) {

		// This runs outside the try, so malformed JSON throws Gson's exception directly instead of
		// the IllegalStateException below. A null input yields a null Token, which fails at the
		// first getter inside the try.
		Token t = new Gson().fromJson(json, Token.class);

		new HashMap<String, String>();
		Map<String, Object> datas = new HashMap<String, Object>();

		JSONObject xmas = new JSONObject();
		JSONObject biz = new JSONObject();
		JSONObject sys = new JSONObject();

		try {
			// biz:{g_user_id:,g_ip:"",g_func_id:"",mobile_info:"",appcode:"",devicetoken:"",devicetypecode:"",msgaction:""}
			sys.put("method", "loginEMM_v1");
			sys.put("appcode", "moa");
			sys.put("devicetype", "Android");
			sys.put("compressdata", "false");
			sys.put("encryptdata", "true");
			sys.put("keycode", "YOUR_KEYCODE");

			biz.put("g_user_id", t.getUseraccount());
			biz.put("g_ip", "sdsdsdsd");
			biz.put("g_func_id", "");
			biz.put("mobile_info", "sdsdsdsd");
			biz.put("appcode", "sdsdsdsd");
			biz.put("devicetoken", "sdsdsdsd");
			biz.put("devicetypecode", "mpc");
			biz.put("msgaction", "");
			
			
			biz.put("IASID", t.getIsaid());
			biz.put("TimeStamp", t.getTimestamp());
			biz.put("UserAccount", t.getUseraccount());
			biz.put("Result", t.getResult());
			biz.put("ErrorDescription", t.getErrordescription());
			biz.put("Authenticator", t.getToken());
			biz.put("ltpatoken", t.getLtpatoken());
			xmas.put("sys", sys);
			// Only biz is encoded, and it is stored as a string rather than a nested object; sys
			// stays readable.
			xmas.put("biz", JQEncrypt.encrypt(biz.toString()));
			datas.put("xmas-json", xmas.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("axmas data assembly failed", e);
		}

		return datas;
	}

	/**
	 * 解析axmas得到正确格式的json数据.
	 * */
	public static String parse(HttpResponse result) {
		// This value is returned whenever reading, decoding or the title lookup fails, because the
		// catch below swallows every exception.
		String str = "（错误）";
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(EntityUtils.toString(result.getEntity(), "UTF-8"));

			JSONObject obj = new JSONObject(JQEncrypt.decrypt(buf.toString()));
			str = obj.getString("title");
		} catch (Exception e) {
		}

		return str;
	}
	 
}
