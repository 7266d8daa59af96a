/*
 * Exercises each call of the remote service interface through the object a client gets from its
 * binder. It checks the effects on the shadow policy manager, package manager, keyguard and stored
 * preference lists. Each test gets a fresh service from bind after the app-management singleton is
 * reset. Most tests first make the app's admin the device owner, while the security test leaves it
 * unset to show the calls then answering false or -1. The helpers add packages to the shadow
 * package manager, and installerReports delivers a package installer result broadcast.
 */
package com.almevel.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;

import com.almevel.afw.utils.AppManagement;
import com.almevel.afw.utils.Kiosk;
import com.almevel.util.ArrayHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6-15: every IRemoteService call, made through the binder a client app gets. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private static final String HOME = "com.example.home";
    private static final String APP = "com.example.app";
    private static final String CAMERA_APP = "com.example.camera";

    private final Application context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceOwnerReceiver.getComponentName(context);
    private IRemoteService service;

    @Before
    public void bind() {
        // AppManagement keeps one instance per process; each test is a new process here.
        ReflectionHelpers.setStaticField(AppManagement.class, "sAppManagement", null);
        // The service is built and created by Robolectric. asInterface on the binder returned by
        // onBind gives the interface object that a client in the same process would call.
        RemoteService remote = Robolectric.buildService(RemoteService.class).create().get();
        service = IRemoteService.Stub.asInterface(remote.onBind(new Intent("com.almevel.afw.IRemoteService")));
    }

    /**
     * Sets both device owner and active admin for the receiver's component, so the service's
     * ownership checks and the policy manager's per-admin calls both see it.
     */
    private void makeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
    }

    /** Adds a package of the device with one activity answering the given category. */
    private void addApp(String packageName, String category) {
        // The activity is named after the package plus .Main, and the kiosk test later compares
        // pinned activities against that name.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // CATEGORY_DEFAULT is added too, so lookups that only match default activities also find
        // this one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void addCameraApp() {
        PackageInfo camera = new PackageInfo();
        camera.packageName = CAMERA_APP;
        // The package asks for CAMERA and INTERNET, but only CAMERA is registered below as a
        // dangerous permission. cameraGranted checks just that one.
        camera.requestedPermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        shadowOf(context.getPackageManager()).installPackage(camera);
        PermissionInfo dangerous = new PermissionInfo();
        dangerous.name = Manifest.permission.CAMERA;
        dangerous.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(dangerous);
    }

    private boolean cameraGranted() {
        return shadowOf(dpm).isPermissionGranted(CAMERA_APP, Manifest.permission.CAMERA);
    }

    @Test
    public void identity() throws Exception {
        // The name comes from the app_name resource and the version is fixed at 1.0. Device owner
        // state follows the shadow, so it flips once makeDeviceOwner runs.
        assertEquals(context.getString(R.string.app_name), service.getName());
        assertEquals("1.0", service.getVersion());
        assertFalse(service.isDeviceOwner());
        makeDeviceOwner();
        assertTrue(service.isDeviceOwner());
        // An unknown string resource name gives null instead of throwing.
        assertNull(DeviceOwnerReceiver.getString(context, "no_such_string"));
    }

    @Test
    public void kioskPinsHomeHidesLaunchersAndShowsThemAgain() throws Exception {
        makeDeviceOwner();
        addApp(HOME, Intent.CATEGORY_HOME);
        addApp(APP, Intent.CATEGORY_LAUNCHER);

        // The stored visible list holds the package that was passed plus the app's own package,
        // which is added even though it was not given.
        assertTrue(service.setVisiblePackageNames(new String[] {HOME}));
        ArrayList<String> visible = new ArrayHelper(context).getArray(Kiosk.PREFS_VISIBLE_KEY);
        assertTrue(visible.contains(HOME) && visible.contains(context.getPackageName()));

        // Enabling kiosk mode pins HOME's Main activity as the persistent preferred activity for
        // the HOME category. It also hides APP, which is not in the visible list, while the app
        // itself stays shown.
        assertTrue(service.enableKioskMode(HOME));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> pinned = new ArrayList<>();
        shadowOf(context.getPackageManager()).getPersistentPreferredActivities(filters, pinned, HOME);
        assertEquals(new ComponentName(HOME, HOME + ".Main"), pinned.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(dpm.isApplicationHidden(admin, APP));
        assertFalse(dpm.isApplicationHidden(admin, context.getPackageName()));

        // Turning kiosk mode off removes the pin, shows APP again and leaves the stored invisible
        // list empty.
        assertTrue(service.disableKioskMode());
        pinned.clear();
        shadowOf(context.getPackageManager()).getPersistentPreferredActivities(filters, pinned, HOME);
        assertTrue(pinned.isEmpty());
        assertFalse(dpm.isApplicationHidden(admin, APP));
        assertTrue(new ArrayHelper(context).getArray(Kiosk.PREFS_INVISIBLE_KEY).isEmpty());

        // a package with no HOME activity is not pinned, but the others are hidden all the same
        assertFalse(service.enableKioskMode(APP));
        assertTrue(dpm.isApplicationHidden(admin, APP));

        // with no home app left to resolve, nothing is unpinned, but the hidden packages are shown again
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(HOME, HOME + ".Main"));
        assertFalse(service.disableKioskMode());
        assertFalse(dpm.isApplicationHidden(admin, APP));
    }

    @Test
    public void statusBarExpansion() throws Exception {
        makeDeviceOwner();
        // Passing false asks for status bar expansion to be blocked; with device owner set, the
        // call reports success.
        assertTrue(service.allowStatusBarExpansion(false));
    }

    private void installerReports(String action, String packageName) {
        context.sendBroadcast(new Intent(action)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName));
        // The broadcast is queued on the main looper. Idling the looper makes the service's
        // receiver run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installGrantsPermissionsAndUninstallIsReported() throws Exception {
        makeDeviceOwner();
        addCameraApp();
        File apk = new File(context.getCacheDir(), "camera.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }

        // installApplication opens one installer session for an existing file. The permission
        // grant only shows after the install-complete broadcast names the package.
        assertTrue(service.installApplication(apk.getAbsolutePath()));
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        installerReports(AppManagement.ACTION_INSTALL_COMPLETE, CAMERA_APP);
        assertTrue(cameraGranted());

        // A path with no file behind it answers false.
        assertFalse(service.installApplication(new File(context.getCacheDir(), "missing.apk").getAbsolutePath()));

        assertTrue(service.uninstallApplication(CAMERA_APP));
        // The uninstall is expected to target every version of the package, which the shadow
        // records as VERSION_CODE_HIGHEST.
        assertEquals(Long.valueOf(PackageManager.VERSION_CODE_HIGHEST),
                shadowOf(installer).getLastUninstalledVersion(CAMERA_APP));
        installerReports(AppManagement.ACTION_UNINSTALL_COMPLETE, CAMERA_APP);
        // The uninstall result is logged under the tag TAG with the EXTRA_STATUS received.
        // STATUS_SUCCESS is 0, hence the expected message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
        assertEquals("BroadcastReceiver UNINSTALL result: 0", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void setPermissionsGrantsOnlyForTheDeviceOwner() throws Exception {
        addCameraApp();
        // setPermissions answers true even without device owner, but it grants nothing in that
        // case.
        assertTrue(service.setPermissions(CAMERA_APP));
        assertFalse(cameraGranted());

        makeDeviceOwner();
        assertTrue(service.setPermissions(CAMERA_APP));
        assertTrue(cameraGranted());
    }

    @Test
    public void passwordPolicies() throws Exception {
        makeDeviceOwner();
        // The entry at index code + 1 is the quality each setPolicies code is expected to map to.
        int[] qualities = {
                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
                DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
                DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC};
        // Codes -1 to 3 map in order, with the minimum length set to 4 + code. For example, code 1
        // selects qualities[2] (NUMERIC) with length 5, and code -1 selects UNSPECIFIED with
        // length 3.
        for (int code = -1; code <= 3; code++) {
            assertTrue(service.setPolicies(code, 4 + code));
            assertEquals(qualities[code + 1], dpm.getPasswordQuality(admin));
            assertEquals(4 + code, dpm.getPasswordMinimumLength(admin));
        }
        // Code 9 lies outside -1..3. Afterwards the quality reads alphanumeric, and the length
        // still takes the given 6.
        assertTrue(service.setPolicies(9, 6));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));

        // The maximum number of failed attempts before a wipe round-trips through the service.
        assertTrue(service.setMaxFailedPw(8));
        assertEquals(8, service.getMaximumFailedPasswordsForWipe());
    }

    @Test
    public void passwordLockAndWipe() throws Exception {
        makeDeviceOwner();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        assertTrue(service.setPassword("1234"));
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        // Setting a password also locks the keyguard.
        assertTrue(keyguard.isKeyguardLocked());

        service.setPolicies(3, 8);
        // An empty password clears the policy as well. The alphanumeric quality and length 8 set
        // just before drop back to unspecified and 0.
        assertTrue(service.setPassword(""));
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertEquals(0, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));

        // The keyguard is unlocked by hand first, so the next assertion shows that lockNow locked
        // it.
        shadowOf(keyguard).setKeyguardLocked(false);
        assertTrue(service.lockNow());
        assertTrue(keyguard.isKeyguardLocked());

        shadowOf(dpm).setActivePasswordSufficient(true);
        assertTrue(service.isActivePasswordSufficient());

        // A file inside a folder on external storage shows that the wipe clears that storage,
        // removing folders as well as files. It also calls the policy manager's wipe exactly once.
        File card = Environment.getExternalStorageDirectory();
        File photo = new File(card, "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        assertTrue(service.wipeData());
        assertFalse(photo.exists());
        assertFalse(photo.getParentFile().exists());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void securityCallsAnswerNoWhenNotDeviceOwner() throws Exception {
        // Without device owner, each security call answers false and the failed-password maximum
        // answers -1. Neither a password nor a wipe reaches the policy manager.
        assertFalse(service.setPolicies(2, 6));
        assertFalse(service.setMaxFailedPw(3));
        assertEquals(-1, service.getMaximumFailedPasswordsForWipe());
        assertFalse(service.setPassword("1234"));
        assertNull(shadowOf(dpm).getLastSetPassword());
        assertFalse(service.lockNow());
        assertFalse(service.isActivePasswordSufficient());
        assertFalse(service.wipeData());
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void addonPasswordIsStored() throws Exception {
        assertTrue(service.setAddonPassword("s3cret"));
        // The addon password is stored under addon_password and can be read back through
        // ArrayHelper, even without device owner.
        assertEquals("s3cret", new ArrayHelper(context).getValue("addon_password", null));
    }
}
