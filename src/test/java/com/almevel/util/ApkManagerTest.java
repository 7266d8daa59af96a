/*
 * Exercises ApkManager's static queries on an APK file in test resources and on packages set up in
 * Robolectric's package manager, activity manager and secure settings. The APK queries have fixed
 * fallback values when the file is missing. The installed-package queries are checked against one
 * registered package that has a launcher activity and a running process. The last test sets a
 * calling uid and expects checkRemoteAuthorised to refuse that caller and show a toast.
 */
package com.almevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

/** Job 21: package facts from an APK file and from the device. */
@RunWith(RobolectricTestRunner.class)
public class ApkManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void apkFileFacts() throws Exception {
        // The sample APK is loaded from the test resources on the class path.
        String apk = new File(getClass().getClassLoader().getResource("sample.apk").toURI()).getAbsolutePath();
        String missing = new File(context.getCacheDir(), "missing.apk").getAbsolutePath();

        assertEquals("com.example.sample", ApkManager.getApkPackageName(context, apk));
        // The description is the application label, then the version name, then the package name
        // in parentheses.
        assertEquals("Sample 2.1 (com.example.sample)", ApkManager.getApkPackageDescription(context, apk));
        assertEquals(7, ApkManager.getApkVersionCode(context, apk));
        assertNotNull(ApkManager.getApkIcon(context, apk));

        // A missing file gives an empty string for text, -1 for the version code and null for the
        // icon.
        assertEquals("", ApkManager.getApkPackageName(context, missing));
        assertEquals("", ApkManager.getApkPackageDescription(context, missing));
        assertEquals(-1, ApkManager.getApkVersionCode(context, missing));
        assertNull(ApkManager.getApkIcon(context, missing));
    }

    @Test
    public void installedPackageFacts() {
        PackageManager pm = context.getPackageManager();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.app";
        app.versionCode = 12;
        shadowOf(pm).installPackage(app);
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        // Registers an activity with a MAIN/LAUNCHER filter so that finding the launch intent has
        // a match.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        assertTrue(ApkManager.isPackageInstalled(context, "com.example.app"));
        assertFalse(ApkManager.isPackageInstalled(context, "com.example.none"));
        assertEquals(12, ApkManager.getPackageVersionCode(context, "com.example.app"));
        // An uninstalled package gives a version code of 0, while a missing APK file gives -1.
        assertEquals(0, ApkManager.getPackageVersionCode(context, "com.example.none"));

        Intent launch = ApkManager.getLaunchIntentForPackage(pm, "com.example.app");
        assertEquals(main, launch.getComponent());
        // The flags must equal REORDER_TO_FRONT exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, launch.getFlags());
        // A package with no launcher activity gives null.
        assertNull(ApkManager.getLaunchIntentForPackage(pm, "com.example.none"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.app";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Running state is judged by matching the package name against the process names reported
        // by the activity manager.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        assertTrue(ApkManager.isPackageRunning(context, "com.example.app"));
        assertFalse(ApkManager.isPackageRunning(context, "com.example.none"));
    }

    @Test
    public void unknownSourcesSetting() {
        // The setting is off by default; writing 1 turns it on and 0 turns it off.
        assertFalse(ApkManager.isUnknownSourcesAllowed(context));
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertTrue(ApkManager.isUnknownSourcesAllowed(context));
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        assertFalse(ApkManager.isUnknownSourcesAllowed(context));
    }

    @Test
    public void untrustedCallerIsRefusedWithAToast() {
        PackageInfo client = new PackageInfo();
        client.packageName = "com.example.client";
        client.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d01")};
        shadowOf(context.getPackageManager()).installPackage(client);
        // Mapping the uid to the package name and setting it as the binder's calling uid is what
        // lets the check find the caller's package and signature.
        shadowOf(context.getPackageManager()).setNameForUid(10123, "com.example.client");
        ShadowBinder.setCallingUid(10123);

        // The caller, signed with this signature, is expected to be refused.
        assertFalse(ApkManager.checkRemoteAuthorised(context));
        // The toast is posted to the main looper, so the looper must run before the latest toast
        // text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.addon_connection_not_authorised), ShadowToast.getTextOfLatestToast());
    }
}
