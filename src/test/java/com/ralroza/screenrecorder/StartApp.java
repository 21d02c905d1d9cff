/*
 * Drives the launcher activity through start-up, builds the main activity from the intent the
 * launcher starts, and renders each of the three tabs into a PNG file. Permissions are granted
 * first with LaunchTest's helper, and native graphics mode gives the drawn bitmaps real pixels.
 */
package com.ralroza.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ralroza.screenrecorder.activity.AppOpenAdsActivity;
import com.ralroza.screenrecorder.activity.LaunchTest;
import com.ralroza.screenrecorder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric from its launcher activity, as the host would, follows it to the
 * main screen and writes a PNG of each tab to target/screens/. Not part of the test run:
 * `mvn test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchTest.grantAll(app);
        AppOpenAdsActivity launcher = Robolectric.buildActivity(AppOpenAdsActivity.class).setup().get();
        // Idling lets the launcher move on and start the main activity, so its intent can be read
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Building from that intent keeps whatever extras the launcher put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int tab = 0; tab < 3; tab++) {
            // Switching without animation, then idling, lets the new page lay out before it is
            // drawn.
            main.viewPager.setCurrentItem(tab, false);
            shadowOf(Looper.getMainLooper()).idle();
            View root = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and each run overwrites the same
            // tab files.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "tab-" + tab + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png.getAbsolutePath() + " (" + main.getTitle() + ")");
        }
    }
}
