/*
 * Finishes setting up a managed profile once the system reports that provisioning is complete. It
 * names the profile, hides the Play Store package, saves the admin extras bundle from the
 * provisioning intent, and grants the app its own dangerous permissions. The system callback
 * passes straight to the static profileProvisioningComplete, which any caller holding a context
 * and intent can also run. Each step fetches DevicePolicyManager and the admin ComponentName again
 * instead of sharing them. Bundle keys and values are saved as two parallel lists, so entry i of
 * one belongs with entry i of the other.
 */
package com.almevel.afw;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.almevel.util.ArrayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceOwnerReceiver extends DeviceAdminReceiver {

    private static final String TAG = "DeviceOwnerReceiver";

    private static final String GOOGLE_PLAY = "com.android.vending";

    /**
     * Preference names for the two parallel lists that getExtras writes; a reader must pair keys
     * with values by position.
     */
    public static final String PREFS_EXTRAS_BUNDLE_KEYS = "BUNDLE_KEYS";
    public static final String PREFS_EXTRAS_BUNDLE_VALUES = "BUNDLE_VALUES";

    /**
     * Extras-bundle key that getExtras compares case-insensitively.
     */
    public static final String EXTRA_PROVISIONING_BUILD_PACKAGE_DOWNLOAD_LOCATION = "com.almevel.nfc.afw.extra.PROVISIONING_BUILD_PACKAGE_DOWNLOAD_LOCATION";


    /**
     * Only logs and forwards, so the same steps can also be started without the system callback.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {


        LogActivity.WriteLog(context, "INFO DeviceOwnerReceiver::onProfileProvisioningComplete ");

        profileProvisioningComplete(context,intent);

    }


    /**
     * The steps run in a fixed order: profile name, Play hiding, extras, then permissions. Each
     * policy call needs the app to be the active profile or device owner. Otherwise
     * DevicePolicyManager throws SecurityException, and the steps after it do not run.
     */
    public static void profileProvisioningComplete(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = getComponentName(context);


        LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete  componentName=" + adminComponent.flattenToShortString());


        dpm.setProfileName(adminComponent, context.getString(R.string.profile_name));


        LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete hide google play ");
        setGooglePlayHidden(context, true);


        // Extras saving and self-granting run only on API 23 (M) and later;
        // setPermissionGrantState does not exist before M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete call getExtras ");
            getExtras(context, intent);
            LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete call getExtras DONE");
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete call autoGrantRequestedPermissionsToSelf ");
            autoGrantRequestedPermissionsToSelf(context);
        }

        LogActivity.WriteLog(context, "INFO onProfileProvisioningComplete  Open the main screen ");

    }

    /**
     * Returns the {@link ComponentName} of this administrator.
     */
    public static ComponentName getComponentName(Context context) {
        // Uses the application context, so the component always names this app's package, whatever
        // context is passed in.
        return new ComponentName(context.getApplicationContext(), DeviceOwnerReceiver.class);
    }


    /**
     * Passing true hides the package from the profile and false shows it again. A null Boolean
     * fails when it is unboxed for the call.
     */
    public static void setGooglePlayHidden(Context context, Boolean hide) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = getComponentName(context);
        dpm.setApplicationHidden(adminComponent, GOOGLE_PLAY, hide);
    }


    /**
     * If the intent is null or carries no admin extras bundle, nothing is saved and lists saved
     * earlier stay as they were.
     */
    private static void getExtras(Context context, Intent intent) {

        if (intent != null) {
            final PersistableBundle bundle = intent
                    .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            if (bundle != null) {
                LogActivity.WriteLog(context, "INFO getExtras getParcelableExtraEXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE IS OK");

                ArrayList<String> prefsExtrasKeysList = new ArrayList<>();
                ArrayList<String> prefsExtrasValuesList = new ArrayList<>();

                Set<String> params = bundle.keySet();

                LogActivity.WriteLog(context, "INFO getExtras getParcelableExtra keys size =" + params.size());

                // Values are read with getString, so a non-string value is stored as null. For
                // example, {a→"1", b→"2"} becomes keys [a, b] and values ["1", "2"] in the
                // bundle's iteration order.
                for (String key : params) {

                    LogActivity.WriteLog(context, "INFO getExtras found(" + key + "," + bundle.getString(key) + ")");

                    if (key.equalsIgnoreCase(EXTRA_PROVISIONING_BUILD_PACKAGE_DOWNLOAD_LOCATION)) {

                    } else if (key.equalsIgnoreCase(DevicePolicyManager.EXTRA_PROVISIONING_EMAIL_ADDRESS)) {

                    }
                    prefsExtrasKeysList.add(key);
                    prefsExtrasValuesList.add(bundle.getString(key));
                }//for


                // Both lists are saved only after the loop, so an empty bundle saves two empty
                // lists.
                ArrayHelper arrayHelper = new ArrayHelper(context);
                arrayHelper.saveArray(PREFS_EXTRAS_BUNDLE_KEYS, prefsExtrasKeysList);
                arrayHelper.saveArray(PREFS_EXTRAS_BUNDLE_VALUES, prefsExtrasValuesList);

            } else {
                LogActivity.WriteLog(context, "INFO getExtras getParcelableExtraEXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE IS NULL");
            }

        }
        LogActivity.WriteLog(context, "INFO getExtras DONE");
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static void autoGrantRequestedPermissionsToSelf(Context context) {
        LogActivity.WriteLog(context, "INFO AutoGrantRequestedPermissionsToSelf");


        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        ComponentName admin = DeviceOwnerReceiver.getComponentName(context);
        // Only permissions with dangerous protection are collected, since those are the ones that
        // need a runtime grant.
        List<String> permissions = getRuntimePermissions(
                context, context.getPackageManager(), packageName);

        for (String permission : permissions) {
            boolean success = dpm.setPermissionGrantState(
                    admin, packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            // A failed grant is only logged; the loop goes on with the rest of the permissions.
            if (!success) {
                LogActivity.WriteLog(context, "ERROR AutoGrantRequestedPermissionsToSelf Failed to auto grant permission to self: " + permission);
            }
        }
    }

    /**
     * Returns an empty list when the package cannot be found or requests no permissions.
     */
    private static List<String> getRuntimePermissions(
            Context context, PackageManager pm, String packageName) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            LogActivity.WriteLog(context, "ERROR Could not retrieve info about the package: "
                    + packageName + " error=" + e.getMessage());
            return permissions;
        }
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String requestedPerm : packageInfo.requestedPermissions) {
                if (isRuntimePermission(context, pm, requestedPerm)) {
                    permissions.add(requestedPerm);
                }
            }
        }
        return permissions;


    }

    private static boolean isRuntimePermission(Context context, PackageManager pm, String permission) {
        try {
            PermissionInfo pInfo = pm.getPermissionInfo(permission, 0);
            if (pInfo != null) {
                // Masking with PROTECTION_MASK_BASE removes flag bits, so a dangerous permission
                // that also carries extra flags still counts as dangerous.
                if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogActivity.WriteLog(context, "ERROR Could not retrieve info about the permission: "
                    + permission);
        }
        // Reached both for non-dangerous permissions and for permissions the system does not know.
        return false;
    }


    /**
     * Looks up a string resource of the caller's own package by name. Returns null when the
     * package lookup fails or no string has this name.
     */
    public static String getString(Context caller, String stringName) {
        String stringValue = null;
        PackageManager manager = caller.getPackageManager();
        try {
            Log.d(TAG, " ADDON AIDL getString "+caller.getPackageName());
            Resources callerResources = manager.getResourcesForApplication( caller.getPackageName());
            // getIdentifier returns 0 for an unknown name. getString(0) then throws
            // Resources.NotFoundException, which the catch turns into the null result.
            int stringId = callerResources.getIdentifier(stringName, "string",caller.getPackageName());
            Log.d(TAG, " ADDON AIDL getString stringId="+stringId);
            stringValue = callerResources.getString( stringId );
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return stringValue;
    }



}
