/*
 * Checks both directions of Axmas. getDatas turns the SSO JSON into an xmas-json body whose biz
 * field is JQEncrypt-sealed. parse turns an encrypted response back into its title and gives the
 * error text otherwise.
 */
package com.velnevik.axmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnevik.axmas.util.JQEncrypt;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

/** The Axmas token packer: the SSO token into the xmas-json body, a response back to its title. */
public class AxmasTest {

    /** The SSO JSON in the form that CMLoadingFragment reads. */
    static final String SSO = "{\"result\":\"0\",\"useraccount\":\"zhangsan\",\"token\":\"5f1e09a2c4d34b7e\","
            + "\"errordescription\":\"\",\"isaid\":\"IAS-001\",\"timestamp\":\"2024-05-01 09:30:00\"}";

    @Test
    public void theTokenIsPackedIntoAnEncryptedBiz() throws Exception {
        JSONObject xmas = new JSONObject((String) Axmas.getDatas(SSO).get("xmas-json"));
        assertEquals("loginEMM_v1", xmas.getJSONObject("sys").getString("method"));
        String sealed = xmas.getString("biz");
        // The account name must not appear in the sealed text, which shows that biz is not plain
        // JSON.
        assertFalse(sealed.contains("zhangsan"));

        JSONObject biz = new JSONObject(JQEncrypt.decrypt(sealed));
        // Each SSO field is renamed: useraccount fills both UserAccount and g_user_id, token
        // becomes Authenticator, isaid becomes IASID, and timestamp becomes TimeStamp unchanged.
        assertEquals("zhangsan", biz.getString("UserAccount"));
        assertEquals("zhangsan", biz.getString("g_user_id"));
        assertEquals("5f1e09a2c4d34b7e", biz.getString("Authenticator"));
        // The SSO result is the string "0"; getInt reads it as the number 0.
        assertEquals(0, biz.getInt("Result"));
        assertEquals("IAS-001", biz.getString("IASID"));
        assertEquals("2024-05-01 09:30:00", biz.getString("TimeStamp"));
    }

    @Test
    public void aResponseParsesToItsTitleOrSaysError() {
        assertEquals("登录成功", Axmas.parse(response(JQEncrypt.encrypt("{\"title\":\"登录成功\"}"))));
        // A title in a body that is not encrypted still gives the error text.
        assertEquals("（错误）", Axmas.parse(response("{\"title\":\"未加密\"}")));
        // An encrypted body without a title also gives the error text.
        assertEquals("（错误）", Axmas.parse(response(JQEncrypt.encrypt("{\"code\":1}"))));
    }

    static HttpResponse response(String body) {
        HttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The UTF-8 charset lets the Chinese titles survive the round trip through the entity.
        r.setEntity(new StringEntity(body, ContentType.create("text/plain", "UTF-8")));
        return r;
    }
}
