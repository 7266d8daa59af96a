/*
 * Runs AppManagement's path from download to install against the shadow download manager and
 * package installer, and checks that AddAccount passes the account name to the account manager.
 * The download test registers DownloadsProvider under the downloads authority, so a finished
 * download resolves to a sample APK from the test resources. It then sends the broadcasts for each
 * step itself: download complete, then install complete. The app-management singleton is reset
 * before each test so that no state carries over.
 */
package com.almevel.afw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.almevel.DeviceProvider;
import com.almevel.afw.DeviceOwnerReceiver;
import com.almevel.afw.activity.SettingsActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 and 17: download and install of an APK, and adding a Google account. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private static final String SAMPLE = "com.example.sample";

    private final Application context = RuntimeEnvironment.getApplication();

    /** The device's downloads provider: each download is the sample APK. */
    public static class DownloadsProvider extends DeviceProvider {
        static File apk;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the query asks, the answer is one row with one _data column holding the APK
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {apk.getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(AppManagement.class, "sAppManagement", null);
    }

    @Test
    public void downloadedApkIsInstalledGrantedAndStarted() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(DeviceOwnerReceiver.getComponentName(context));
        DownloadsProvider.apk = new File(getClass().getClassLoader().getResource("sample.apk").toURI());
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        AppManagement appManagement = AppManagement.getInstance(context);
        appManagement.addDownload("https://example.com/sample.apk", true);
        // Starting the downloads enqueues exactly one request, for the added URL.
        appManagement.initiateDownloadAndInstall();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://example.com/sample.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // An id that matches no enqueued request yields null and opens no session. The request the
        // shadow issued has id 0, as the broadcast below shows.
        assertNull(appManagement.onDownloadComplete(42L));
        assertTrue(installer.getAllSessions().isEmpty());

        // The request is marked successful first, and the completion broadcast then opens one
        // installer session.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, installer.getAllSessions().size());

        // the device installs the package, then reports it
        PackageInfo sample = new PackageInfo();
        sample.packageName = SAMPLE;
        sample.requestedPermissions = new String[] {Manifest.permission.WRITE_CONTACTS};
        shadowOf(context.getPackageManager()).installPackage(sample);
        ComponentName main = new ComponentName(SAMPLE, SAMPLE + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        // The launcher filter lets the app find and start the package's Main activity once the
        // install is reported.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        context.sendBroadcast(new Intent(AppManagement.ACTION_INSTALL_COMPLETE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, SAMPLE));
        shadowOf(Looper.getMainLooper()).idle();

        // After the install report, the requested WRITE_CONTACTS permission is granted and the
        // Main activity is started.
        assertTrue(shadowOf(dpm).isPermissionGranted(SAMPLE, Manifest.permission.WRITE_CONTACTS));
        assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());

        // once closed, the next caller gets a new instance, and closing twice is harmless
        AppManagement.closeInstance();
        AppManagement.closeInstance();
        assertNotSame(appManagement, AppManagement.getInstance(context));
    }

    @Test
    public void addAccountAsksForAGoogleAccount() {
        AccountManager accounts = AccountManager.get(context);
        // The account manager needs an authenticator for com.google before it can be asked to add
        // an account of that type.
        shadowOf(accounts).addAuthenticator("com.google");
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The name given ends up in the add-account options under KEY_ACCOUNT_NAME.
        AddAccount.addAccount(activity, "name@example.com");
        Bundle options = shadowOf(accounts).getNextAddAccountOptions();
        assertEquals("name@example.com", options.getString(AccountManager.KEY_ACCOUNT_NAME));

        // An empty name leaves that key out of the options altogether.
        AddAccount.addAccount(activity, "");
        assertFalse(shadowOf(accounts).getNextAddAccountOptions().containsKey(AccountManager.KEY_ACCOUNT_NAME));
    }
}
