/*
 * Launches the activity that the manifest marks as the launcher, walks its visible view tree
 * collecting texts, prints them and checks that two expected strings are among them. The class is
 * found from the package's launch intent, so the test follows whichever activity the manifest
 * names.
 */
package com.privolor.photo.lock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app from its launcher entry, as the README's start command does, and prints what
 * the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheSettingsScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privolor.photo.lock");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, so the views exist
        // before the texts are collected.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> shown = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), shown);
        System.out.println(launcher.getSimpleName() + " shows:");
        for (String text : shown) {
            System.out.println("  " + text);
        }
        assertTrue(shown.contains("Current Status : OFF"));
        assertTrue(shown.contains("Slide to unlock"));
    }

    private static void collectTexts(View view, List<String> shown) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so views without text do not appear in the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
