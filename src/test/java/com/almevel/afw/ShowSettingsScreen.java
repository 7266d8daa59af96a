/*
 * Starts whichever activity the manifest marks as the app's launcher entry, using the same main
 * and launcher intent a home screen sends. It then prints the activity title, followed by one
 * indented line of title and summary for each top-level entry of its preference screen. Nothing is
 * asserted; the output is for reading.
 */
package com.almevel.afw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the settings screen shows. Not one of the
 * tests: run it with mvn test -Dtest=ShowSettingsScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowSettingsScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The activity is found by category and package, and its class is then loaded by that
        // name. The launcher entry must therefore be an Activity subclass on the test classpath.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(context, launcher.activityInfo.name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        // This assumes the launcher activity puts a PreferenceFragment at android.R.id.content, as
        // SettingsActivity does.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = settings.getPreferenceScreen();
        System.out.println(activity.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            System.out.println("  " + entry.getTitle() + ": " + entry.getSummary());
        }
    }
}
