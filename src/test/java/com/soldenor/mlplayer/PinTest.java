/*
 * Robolectric tests drive the pattern-lock screen through AppFlow helpers. In the first case a
 * newly signed-in user draws patterns to set a PIN, and in the second a later launch must unlock
 * with that PIN. Each drawing is judged by the latest toast or by the screen's texts. A PIN counts
 * as accepted when the next screen handed over is a CMLoadingFragment. The second case relies on
 * the PIN set in its first half still being stored when the login screen is launched again within
 * the same test.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;
import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pattern PIN: set after the first sign-in, unlock at a later start. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Every drawing goes to the same lock view. A drawing that is too short is refused, a valid
     * one asks for a repeat, and a repeat that differs is refused without starting anything.
     */
    @Test
    public void settingThePinTakesTwoEqualDrawingsOfFourDots() {
        DetailActivity pin = AppFlow.signIn("zhangsan");
        PatternLockView grid = AppFlow.lockView(pin);

        // Three dots fall short of the four-dot minimum, so only the count toast appears.
        AppFlow.drawPattern(grid, 0, 1, 2);
        assertEquals(pin.getString(R.string.setting_pin_nums), ShadowToast.getTextOfLatestToast());
        AppFlow.drawPattern(grid, 0, 1, 2, 5);
        assertEquals(pin.getString(R.string.pin_set_again), ShadowToast.getTextOfLatestToast());
        // This repeat differs from the drawing before only in its last dot.
        AppFlow.drawPattern(grid, 0, 1, 2, 4);
        assertEquals(pin.getString(R.string.pin_set_not_same), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());

        // After the mismatch the pattern is drawn twice more, once as the first drawing and once
        // as the repeat, before the success toast.
        AppFlow.drawPattern(grid, 0, 3, 6, 7, 8);
        AppFlow.drawPattern(grid, 0, 3, 6, 7, 8);
        assertEquals(pin.getString(R.string.pin_set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppFlow.nextScreen(pin) instanceof CMLoadingFragment);
    }

    @Test
    public void theStoredPinUnlocksTheNextStart() {
        // Setting the PIN here is what lets the relaunch below find a stored PIN.
        DetailActivity first = AppFlow.signIn("zhangsan");
        AppFlow.drawPattern(AppFlow.lockView(first), 0, 3, 6, 7, 8);
        AppFlow.drawPattern(AppFlow.lockView(first), 0, 3, 6, 7, 8);
        assertTrue(AppFlow.nextScreen(first) instanceof CMLoadingFragment);

        // With a PIN stored, a fresh launch leads from the login screen to the lock screen in
        // check mode, which the title shows.
        CMLoginUI login = AppFlow.launch();
        DetailActivity pin = AppFlow.follow(login, DetailActivity.class);
        assertEquals(pin.getString(R.string.pin_check_title), ((TextView) pin.findViewById(R.id.titletext)).getText());

        // A wrong pattern starts nothing, but it reveals the right button, labelled for setting
        // the PIN again.
        AppFlow.drawPattern(AppFlow.lockView(pin), 2, 5, 8, 7);
        Button reset = (Button) pin.findViewById(R.id.rightbutton);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(pin.getString(R.string.setting_pin_agagin), reset.getText());
        assertNull(shadowOf(pin).getNextStartedActivity());

        AppFlow.drawPattern(AppFlow.lockView(pin), 0, 3, 6, 7, 8);
        assertTrue(AppFlow.nextScreen(pin) instanceof CMLoadingFragment);
    }
}
