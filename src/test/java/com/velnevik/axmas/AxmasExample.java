/*
 * Prints, rather than asserts, the xmas-json body built from an SSO token, its decrypted biz part,
 * and what parse gives for an encrypted and for a plain response body.
 */
package com.velnevik.axmas;

import com.velnevik.axmas.util.JQEncrypt;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

/** README example (mvn -q test -Dtest=AxmasExample): an SSO token packed for the server, a response parsed. */
public class AxmasExample {

    @Test
    public void run() throws Exception {
        String sso = "{\"result\":\"0\",\"useraccount\":\"zhangsan\",\"token\":\"5f1e09a2c4d34b7e\",\"errordescription\":\"\"}";
        // getDatas returns a map; its xmas-json entry is the request body as a JSON string.
        String body = (String) Axmas.getDatas(sso).get("xmas-json");
        System.out.println("xmas-json: " + body);
        System.out.println("biz decrypted: " + JQEncrypt.decrypt(new JSONObject(body).getString("biz")));

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(JQEncrypt.encrypt("{\"title\":\"欢迎，张三\"}"), ContentType.create("text/plain", "UTF-8")));
        System.out.println("parsed: " + Axmas.parse(response));
        // Replacing the entity shows parse on a body that was never encrypted; AxmasTest expects
        // the error text for this case.
        response.setEntity(new StringEntity("not encrypted", ContentType.TEXT_PLAIN));
        System.out.println("parsed: " + Axmas.parse(response));
    }
}
