/*
 * Builds the settings activity and the log activity under Robolectric and checks the settings
 * entries, the confirmation before giving up device owner, the five-tap route to the log screen,
 * and the log screen's controls. The helpers reach the preference fragment at
 * android.R.id.content. tap clicks list rows by position, with row 0 as the device owner switch
 * and row 1 as the version entry. Device owner state and installed packages are read when the
 * screen is built, so tests build a new activity after changing them.
 */
package com.almevel.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.almevel.afw.activity.SettingsActivity;
import com.almevel.afw.activity.SettingsFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-4: the settings screen, removing device owner, the hidden log screen and its controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void makeDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(DeviceOwnerReceiver.getComponentName(context));
    }

    private static PreferenceFragment settings(Activity activity) {
        // This works because SettingsActivity puts its fragment in android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CharSequence summary(Activity activity, String key) {
        return settings(activity).findPreference(key).getSummary();
    }

    /** A tap on the entry at the given position, as the list hands it to the preference screen. */
    private static void tap(Activity activity, int position) {
        // performItemClick goes through the list's item click listener, which the preference
        // screen uses to reach the preference at that position.
        ListView list = (ListView) settings(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(null, position, 0);
        // Idling runs whatever the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenShowsVersionsAndDeviceOwnerState() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The app's own version shows as 1.0, and the MediaContact entry reads N/A while its
        // package is not installed.
        assertEquals("1.0", summary(activity, SettingsFragment.PREF_ADDON_FOR_WORK_VERSION_KEY));
        assertEquals("N/A", summary(activity, SettingsFragment.PREF_MEDIACONTACT_VERSION_KEY));
        SwitchPreference owner = (SwitchPreference) settings(activity).findPreference(SettingsFragment.PREF_ADDON_FOR_WORK_ENABLED_KEY);
        assertFalse(owner.isChecked());
        assertEquals(context.getString(R.string.settings_addon_not_device_owner), owner.getSummary());

        PackageInfo mediaContact = new PackageInfo();
        mediaContact.packageName = SettingsFragment.MEDIACONTACT_PACKAGE_NAME;
        mediaContact.versionName = "4.2";
        shadowOf(context.getPackageManager()).installPackage(mediaContact);
        makeDeviceOwner();

        // A new activity is needed here, because the first one was built before the package and
        // the device owner existed.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("4.2", summary(activity, SettingsFragment.PREF_MEDIACONTACT_VERSION_KEY));
        owner = (SwitchPreference) settings(activity).findPreference(SettingsFragment.PREF_ADDON_FOR_WORK_ENABLED_KEY);
        assertTrue(owner.isChecked());
        assertEquals(context.getString(R.string.settings_addon_device_owner), owner.getSummary());
    }

    private AlertDialog turnDeviceOwnerOff(Activity activity) {
        tap(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void removeDeviceOwnerAsksFirst() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference owner = (SwitchPreference) settings(activity).findPreference(SettingsFragment.PREF_ADDON_FOR_WORK_ENABLED_KEY);
        // not device owner: the switch cannot be turned on, and nothing is asked
        tap(activity, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(owner.isChecked());

        makeDeviceOwner();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        owner = (SwitchPreference) settings(activity).findPreference(SettingsFragment.PREF_ADDON_FOR_WORK_ENABLED_KEY);

        // Cancelling keeps device owner: the switch stays on and the activity stays open.
        turnDeviceOwnerOff(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.isChecked());
        assertFalse(activity.isFinishing());

        // Confirming the dialog finishes the activity.
        turnDeviceOwnerOff(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveTapsOnTheVersionOpenTheLogScreen() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Four taps are one short: after a second of idle time, no activity has been started.
        for (int i = 0; i < 4; i++) {
            tap(activity, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Five taps in a row start LogActivity. idleFor runs any work delayed by up to a second
        // after the last tap.
        for (int i = 0; i < 5; i++) {
            tap(activity, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void logScreenShowsClearsAndRemembersLogging() throws Exception {
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity activity = controller.get();
        Switch logging = (Switch) activity.findViewById(R.id.log_switch_activate);
        TextView log = (TextView) activity.findViewById(R.id.log_text_view_log);
        // Logging starts switched off in a fresh app.
        assertFalse(logging.isChecked());

        logging.setChecked(true);
        // While logging is on, WriteLog also appends the line to the text view on screen.
        LogActivity.WriteLog(context, "INFO a line to show");
        assertTrue(log.getText().toString().contains("INFO a line to show"));

        ((Button) activity.findViewById(R.id.log_button_clear)).performClick();
        assertEquals("", log.getText().toString());
        // The activity is destroyed first, so the one reopened below is a separate instance.
        controller.pause().stop().destroy();

        // a new process writes the file as soon as it logs, before the log screen opens
        ReflectionHelpers.setStaticField(LogActivity.class, "isLogActivated", null);
        LogActivity.WriteLog(context, "INFO a line at start");
        // The line lands in log.txt under the app's files directory.
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "log.txt").toPath())).contains("INFO a line at start"));

        LogActivity reopened = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The switch turned on earlier survives both the destroyed activity and the reset flag, so
        // the setting is kept outside that static field.
        assertTrue(((Switch) reopened.findViewById(R.id.log_switch_activate)).isChecked());
    }
}
