package com.soldenor.mlplayer.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings and the session that the settings and login jobs rest on: what is saved comes back
 * in a fresh CMSettings (which reads the saved file when it is built), and signing out clears the SID.
 * The test is in CMSettings' package, so it uses the protected constructor directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CMSettingsTest {

    @Test
    public void savedSettingsComeBackInAFreshInstance() {
        CMSettings set = new CMSettings();
        set.SetCenterServerUrl("http://127.0.0.1:8300/api");
        set.SetServerUrl("http://127.0.0.1:8301/api");
        set.SetUserName("zhangsan");
        set.SetNewContent(false);
        set.SetPlayMode(1);
        set.SetShake(true);
        set.SetFullScreenMode(2);
        set.SetBufTime(90);
        assertTrue(set.Save());
        set.SetBufTime(150); // not saved: a fresh instance reads the file, not this one

        CMSettings fresh = new CMSettings();
        assertEquals("http://127.0.0.1:8300/api", fresh.GetCenterServerUrl());
        assertEquals("http://127.0.0.1:8301/api", fresh.GetServerUrl());
        assertEquals("zhangsan", fresh.GetUserName());
        assertFalse(fresh.GetNewContent());
        assertEquals(1, fresh.GetPlayMode());
        assertTrue(fresh.GetShake());
        assertEquals(2, fresh.GetFullScreenMode());
        assertEquals(90, fresh.GetBufTime());
    }

    @Test
    public void logoutKeepsTheSidAndLogoutWithClearSidClearsIt() {
        CMSettings set = new CMSettings();
        set.SetUserName("lisi");
        set.SetSID("sid-4711");
        assertTrue(set.Save());

        assertTrue(set.Logout());
        assertEquals("sid-4711", new CMSettings().GetSID());

        assertTrue(set.LogoutWithClearSid());
        assertEquals("", set.GetSID());
        CMSettings fresh = new CMSettings();
        assertEquals("", fresh.GetSID());
        assertEquals("lisi", fresh.GetUserName());
    }
}
