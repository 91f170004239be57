package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soldenor.mlplayer.phone.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import elearning.stub.ELearningServer;

/**
 * README's start command (mvn -Pstart test): starts the e-learning server stand-in with its prosody, launches the
 * manifest's launcher in Robolectric, prints which screen shows and writes a PNG of it under
 * target/start/. With -Dstart.user=NAME it goes on as that user: login form, SMS code, the pattern PIN
 * set twice, the session load and the main screen, each printed and pictured. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ELearningServer server = ELearningServer.start(0);
        System.setProperty("mlplayer.server.url", server.url());
        try {
            server.startXmpp();
            Activity launcher = Robolectric.buildActivity(CMLoginUI.class).setup().get();
            show(launcher, "login");
            String user = System.getProperty("start.user");
            if (user != null) {
                DetailActivity pin = AppFlow.signIn(user);
                show(pin, "pin");
                AppFlow.drawPattern(AppFlow.lockView(pin), 0, 3, 6, 7, 8);
                AppFlow.drawPattern(AppFlow.lockView(pin), 0, 3, 6, 7, 8);
                DetailActivity loading = AppFlow.follow(pin, DetailActivity.class);
                show(loading, "loading");
                AppFlow.waitUntil("the main screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
                show(AppFlow.follow(loading, CMMainUI.class), "main");
            }
        } finally {
            server.stop();
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ") -> " + png.getPath());
    }
}
