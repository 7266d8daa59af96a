/*
 * Drives the device owner receiver directly with a profile-provisioning-complete intent and checks
 * what it leaves behind. It expects the package com.android.vending to be hidden, the admin extras
 * to be copied into stored key and value lists, and two of the app's own permissions to be
 * granted. Each test first makes the receiver's admin the device owner, so the receiver acts with
 * that role.
 */
package com.almevel.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.almevel.util.ArrayHelper;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: provisioning complete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceOwnerReceiver.getComponentName(context);

    /**
     * Device owner has to be set before onReceive, because all of the receiver's work happens
     * inside that call.
     */
    private void provisioningComplete(Intent intent) {
        shadowOf(dpm).setDeviceOwner(admin);
        new DeviceOwnerReceiver().onReceive(context, intent);
    }

    @Test
    public void provisioningCompleteHidesPlayStoresExtrasAndGrantsOwnPermissions() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_BUILD_PACKAGE_DOWNLOAD_LOCATION, "https://example.com/app.apk");
        extras.putString(DevicePolicyManager.EXTRA_PROVISIONING_EMAIL_ADDRESS, "user@example.com");
        provisioningComplete(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        assertTrue(dpm.isApplicationHidden(admin, "com.android.vending"));

        ArrayHelper stored = new ArrayHelper(context);
        // Keys and values come back as two lists, and a value belongs to the key at the same
        // index. The loop below pairs them through indexOf instead of assuming the bundle's order.
        ArrayList<String> keys = stored.getArray(DeviceOwnerReceiver.PREFS_EXTRAS_BUNDLE_KEYS);
        ArrayList<String> values = stored.getArray(DeviceOwnerReceiver.PREFS_EXTRAS_BUNDLE_VALUES);
        // Two extras go in, so exactly two keys must be stored.
        assertEquals(2, keys.size());
        for (String key : Arrays.asList(DeviceOwnerReceiver.EXTRA_PROVISIONING_BUILD_PACKAGE_DOWNLOAD_LOCATION,
                DevicePolicyManager.EXTRA_PROVISIONING_EMAIL_ADDRESS)) {
            assertEquals(extras.getString(key), values.get(keys.indexOf(key)));
        }

        for (String permission : Arrays.asList(Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)) {
            assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    dpm.getPermissionGrantState(admin, context.getPackageName(), permission));
        }
        // INTERNET is not in the granted pair and must stay at the default grant state.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, context.getPackageName(), Manifest.permission.INTERNET));
    }

    @Test
    public void provisioningWithoutAdminExtrasStoresNothing() {
        provisioningComplete(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));

        // With no admin extras bundle in the intent, the stored key list comes back empty rather
        // than null.
        assertTrue(new ArrayHelper(context).getArray(DeviceOwnerReceiver.PREFS_EXTRAS_BUNDLE_KEYS).isEmpty());
    }
}
