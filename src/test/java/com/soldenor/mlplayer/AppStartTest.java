/*
 * Checks that Robolectric boots the app from its manifest. The Application must be a CMMPlayer,
 * and CMLoginUI, built through create, start and resume, must show its login controls.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lorvoza.app.elearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest: CMMPlayer is the Application and the launcher shows the login form. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CMMPlayer);
        Activity login = Robolectric.buildActivity(CMLoginUI.class).setup().get();
        // A missing view id would fail here with a NullPointerException rather than an assertion
        // message.
        for (int id : new int[]{R.id.EditUsername, R.id.EditPassword, R.id.EditAuthcode, R.id.BtnLogin}) {
            View v = login.findViewById(id);
            assertEquals(View.VISIBLE, v.getVisibility());
        }
    }
}
