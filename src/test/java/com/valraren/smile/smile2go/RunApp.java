package com.valraren.smile.smile2go;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here, with Robolectric as its host (see the README): not a test, so surefire's
 * default includes leave it out. Runs for the seconds in the property smile2go.run.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Starts the app as a phone does, and lets its splash screen pass. */
    static ActivityController<MainActivity> start() {
        // a phone has a device id; Robolectric leaves it out
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling for the splash duration lets MainActivity load the start URL before a test looks
        // at the web view.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Config.getSplashScreenDurationMillis()));
        return app;
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> app = start();
        // The default is 600 seconds, which is 600,000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("smile2go.run.seconds", 600);
        // The main looper runs only when idled. Each pass advances it 100 ms and sleeps 100 ms, so
        // the app keeps pace with real time.
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        app.destroy();
    }
}
