/*
 * Shows the app's settings screen: version entries for this app and for the
 * com.almevel.mediacontact package, plus a switch that mirrors whether this app is device owner
 * and lets the user give that status up. onAttach supplies the DevicePolicyManager, and onResume
 * writes current versions into the default SharedPreferences and then refreshes every summary from
 * them and from the live device-owner state. Turning the switch off asks for confirmation before
 * clearing device ownership and closing the activity. A hidden gesture counts rapid taps on the
 * version entry and opens LogActivity through a shared static handler, counter and context.
 */
package com.almevel.afw.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.almevel.afw.LogActivity;
import com.almevel.afw.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = "SettingsFragment";
    public static final String PREF_MEDIACONTACT_VERSION_KEY = "pref_key_pref_mediacontact_version";
    public static final String PREF_ADDON_FOR_WORK_VERSION_KEY = "pref_key_pref_addon_for_work_version";
    public static final String PREF_ADDON_FOR_WORK_ENABLED_KEY = "pref_key_pref_addon_for_work_enabled";
    public static final String MEDIACONTACT_PACKAGE_NAME = "com.almevel.mediacontact";

    private SwitchPreference mSwitchPrefDeviceOwner;

    private Preference mPrefAddonVersion;
    /**
     * Taps on the version entry since the last timed check; static, so it is shared with the
     * static runnable and outlives the fragment instance.
     */
    static int CountTouch = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class, and
     * the delayed tap checks run there.
     */
    static final Handler handler = new Handler();
    /**
     * Static so the static runnable can reach it; set in onCreate and cleared in onDetach, so a
     * check that fires after detach opens nothing.
     */
    private static Context mContext = null;

    private DevicePolicyManager mDevicePolicyManager;

    // Opens the log screen after at least five taps on the version entry
    static Runnable mOpenLogAfterTaps = new Runnable() {
        // Every tap posts its own copy of this runnable one second later, so the copy from the
        // first tap judges the burst. For taps at 0.0, 0.2, 0.4, 0.6 and 0.8 s, the count is 5
        // when it runs at 1.0 s and the log opens; copies that run afterwards find 0.
        public void run() {

            if (CountTouch >= 5) {
                Log.d(TAG, "onPreferenceClick Event Long press!");
                if (mContext != null ) {
                    mContext.startActivity(new Intent(mContext, LogActivity.class));
                }
            }
            // Reset on every run, whether or not the log opened, so each burst is counted from
            // zero.
            CountTouch = 0;

        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Assigned after onAttach, so the tap check and the dialog builder below use the hosting
        // activity.
        mContext = getActivity();

        // Init data for the device owner switch
        mSwitchPrefDeviceOwner = (SwitchPreference) findPreference(PREF_ADDON_FOR_WORK_ENABLED_KEY);
        // The switch state shown to the user is set by updateSummaries from the real device-owner
        // status, not from the stored preference.
        mSwitchPrefDeviceOwner.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The switch is on only while the app is device owner; turning it on here is refused.
                if (Boolean.TRUE.equals(newValue)) {
                    return false;
                }

                // Switching off is accepted right away by the return below; the dialog then either
                // clears ownership or turns the switch back on.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatAlertDialogStyle);

                builder.setTitle(getString(R.string.app_name));

                builder.setMessage(getString(R.string.settings_addon_remove_device_owner));

                builder.setPositiveButton(getString(R.string.settings_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Clears device ownership and finishes the activity; this cannot be undone
                        // from this screen.
                        removeDeviceOwner();
                    }
                });

                builder.setNegativeButton(getString(R.string.settings_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel puts the switch back on, because returning true already let it
                        // turn off.
                        mSwitchPrefDeviceOwner.setChecked(true);
                    }
                });

                builder.create().show();

                return true;
            }
        });

        // Init data for ADDON_FOR_WORK_VERSION
        mPrefAddonVersion = findPreference(PREF_ADDON_FOR_WORK_VERSION_KEY);

        mPrefAddonVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                Log.d(TAG, "onPreferenceClick preference=" + preference.getKey());
                // The delayed check is posted before the count is incremented, but it runs a
                // second later, so this tap is already counted when it runs.
                handler.postDelayed(mOpenLogAfterTaps, 1000);
                CountTouch++;
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same default preferences that the version entries read their summaries from in
        // updateSummaries.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // To be sure all keys are registered
        SharedPreferences.Editor editor = prefs.edit();
        try {
            PackageInfo pInfo;
            String version;
            // This app's own version is looked up first, so it is queued in the editor even when
            // the next lookup fails.
            pInfo = getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;

            editor.putString(PREF_ADDON_FOR_WORK_VERSION_KEY, version);


            // Throws NameNotFoundException when com.almevel.mediacontact is not installed; the
            // catch skips only its entry.
            pInfo = getActivity().getBaseContext().getPackageManager().getPackageInfo(MEDIACONTACT_PACKAGE_NAME, 0);
            version = pInfo.versionName;

            editor.putString(PREF_MEDIACONTACT_VERSION_KEY, version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Applied after the catch, so whatever was queued before a failed lookup is still saved.
        editor.apply();

        // Runs after apply, whose in-memory update is visible at once to the reads in
        // updateSummaries.
        updateSummaries();

    }

    public void onAttach(Activity act) {
        super.onAttach(act);
        // Kept for updateSummaries and removeDeviceOwner; onAttach runs before onCreate and
        // onResume, so it is set by the time they use it.
        mDevicePolicyManager = (DevicePolicyManager) act.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public void onDetach() {
        mDevicePolicyManager = null;
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }




    /**
     * Creates a new instance of the fragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Sets each version summary from preferences and sets the switch's check state and summary
     * from whether this package is device owner.
     */
    private void updateSummaries() {
        String[] keys = new String[]{PREF_ADDON_FOR_WORK_VERSION_KEY,//
                PREF_MEDIACONTACT_VERSION_KEY};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        for (int i = 0; i < keys.length; i++) {
            Preference pref = findPreference(keys[i]);
            // A key never written, such as the mediacontact version when that package was absent
            // on every resume, shows the settings_na text.
            pref.setSummary(prefs.getString(keys[i], getString(R.string.settings_na)));
        }

        // The live device-owner check overrides any stored switch value each time the screen
        // resumes.
        if (mDevicePolicyManager.isDeviceOwnerApp(getActivity().getBaseContext().getPackageName()) == true) {
            mSwitchPrefDeviceOwner.setSummary(getString(R.string.settings_addon_device_owner));
            mSwitchPrefDeviceOwner.setChecked(true);
        } else {
            Preference pref = findPreference(PREF_ADDON_FOR_WORK_ENABLED_KEY);
            pref.setSummary(getString(R.string.settings_addon_not_device_owner));
            mSwitchPrefDeviceOwner.setChecked(false);
        }
    }

    /**
     * Clears the device owner status and closes the activity.
     */

    private void removeDeviceOwner() {
        // After onDetach the manager is null, so a dialog confirmed then does nothing.
        if (mDevicePolicyManager != null) {
            mDevicePolicyManager.clearDeviceOwnerApp(getActivity().getPackageName());
            getActivity().finish();
        }
    }
}
