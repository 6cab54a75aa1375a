/*
 * Asserts nothing and exists to print what a user would see. It reuses PlayerScreenTest's titles
 * and tap helpers, so it reads the grid the same way the tests do. The cache service is registered
 * before the activity is built, as the tests' open does.
 */
package com.obtavex.terlengkap.novia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as a person opens it: launches a player screen (-Dscreen picks
 * it, AudioPlayerActivity by default), plays the system's part, prints the track grid, taps a
 * track (-Dtrack, the first by default) and prints the dialog or toast that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.service(AudioCacheService.class);
        String screen = System.getProperty("screen", "AudioPlayerActivity");
        // screen is a simple class name in the app's package; an unknown name throws
        // ClassNotFoundException and a non-Activity throws ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName("com.obtavex.terlengkap.novia." + screen).asSubclass(Activity.class)).setup().get();
        system.run();
        System.out.println("== " + screen + " \"" + activity.getTitle() + "\" track grid: " + PlayerScreenTest.titles(activity));

        PlayerScreenTest.tap(activity, Integer.getInteger("track", 0), system);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns null when no dialog was shown, and a dismissed one is
        // skipped by isShowing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog \"" + shadowOf(dialog).getTitle() + "\":\n" + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
