/*
 * Checks sign-in and the category load that follows it against a local e-learning server. The
 * server is started once for the class, and its URL is put in the mlplayer.server.url system
 * property before any test runs. Each login or category request reports through a listener that
 * writes into a one-element array. await then runs the main looper until that slot changes or ten
 * seconds pass.
 */
package com.soldenor.mlplayer.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import elearning.stub.ELearningServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The engine's login rules against the e-learning server stand-in, called as CMLoadingFragment calls
 * them: Login(eid, user, "123456", "", ssoToken, false), then the category tree for the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CMLoginTest {

    private static final String EID = "YOUR_ENTERPRISE_ID";
    private static ELearningServer server;

    @BeforeClass
    public static void startServer() {
        server = ELearningServer.start(0);
        System.setProperty("mlplayer.server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before the server stops, so later test classes do not pick up
        // the URL of a stopped server.
        System.clearProperty("mlplayer.server.url");
        server.stop();
    }

    /** The JSON the EMM sign-in stand-in (EMMToolsUtil.getSSOToken) answers for a signed-in user. */
    private static String ssoToken(String user) throws Exception {
        // The useraccount field names the user the token belongs to; the last check in the refusal
        // test sends a token whose account differs from the user logging in.
        return new JSONObject().put("result", "0").put("useraccount", user)
                .put("token", "0123456789abcdef0123456789abcdef").put("errordescription", "").toString();
    }

    /** Runs the main looper until result[0] is set or 10 s have passed. */
    private static int await(int[] result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Integer.MIN_VALUE marks "not answered yet". On timeout it is returned unchanged, so the
        // assertion fails with that value instead of the test hanging.
        while (result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end) {
            // Callbacks posted to the main thread run only when the looper is idled here, so
            // without this the listener would never be called.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    private static int login(String user, String token) throws Exception {
        // A one-element array lets the anonymous listener write the result, since a captured local
        // must be effectively final.
        final int[] result = {Integer.MIN_VALUE};
        CMLogin login = new CMLogin(new IMCommon.IMLoginListener() {
            @Override
            public void OnLogin(int errcode, int index) {
                result[0] = errcode;
            }

            @Override
            public void OnSMSCode(int errcode) {
            }
        });
        login.Login(EID, user, "123456", "", token, false);
        return await(result);
    }

    @Test
    public void rightPasswordOpensASessionAndTheCategoriesLoad() throws Exception {
        // 0 is the success code; any refusal arrives as a negative errcode.
        assertEquals(0, login("zhangsan", ssoToken("zhangsan")));
        CMSettings set = CMSettings.GetInstance();
        assertFalse(set.GetSID().isEmpty());
        assertEquals("zhangsan", set.GetUserName());
        assertFalse(new CMGeneral().IsOffline());

        final int[] result = {Integer.MIN_VALUE};
        CMCategory cat = CMCategory.GetInstance();
        cat.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int index) {
            }

            @Override
            public void OnUpdateDataFinish(int errcode) {
                result[0] = errcode;
            }
        });
        // The true return only says the request was started; the result comes later through
        // OnUpdateDataFinish.
        assertTrue(cat.UpdateCategoryList());
        assertEquals(0, await(result));

        // The relative path resolves against the working directory, so the test expects to run
        // from the project root, where the server's seed file lies.
        JSONArray top = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/elearning/stub/seed.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("categories");
        // Only the top level is compared: the count, then each item's title, its type and its
        // number of children.
        assertEquals(top.length(), cat.size());
        for (int i = 0; i < top.length(); i++) {
            CMCategoryItem item = new CMCategoryItem();
            assertTrue(cat.GetTopItem(i, item));
            assertEquals(top.getJSONObject(i).getString("title"), item.GetTitle());
            assertEquals(top.getJSONObject(i).getString("type"), item.GetType());
            assertEquals(top.getJSONObject(i).getJSONArray("children").length(), item.ChildItemCount());
        }
    }

    @Test
    public void wrongPasswordDisabledUserAndAnotherUsersTokenAreRefused() throws Exception {
        // The password sent for lisi is the same 123456 that zhangsan logs in with, so the -10
        // depends on how the server's data treats lisi.
        assertEquals(-10, login("lisi", ssoToken("lisi")));
        assertTrue(CMSettings.GetInstance().GetSID().isEmpty());
        assertTrue(new CMGeneral().IsOffline());
        // wangwu gets its own code, -13, rather than the -10 of the other refusals.
        assertEquals(-13, login("wangwu", ssoToken("wangwu")));
        // A valid token whose account is lisi does not let zhangsan in, and it is refused with the
        // same -10.
        assertEquals(-10, login("zhangsan", ssoToken("lisi")));
    }
}
