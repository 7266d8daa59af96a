/*
 * Covers four utilities: DateTime formatting of a fixed Unix time, IOUtils file reading, writing,
 * copying, renaming and deleting under the cache folder, ArrayHelper values that a second instance
 * reads back, and Security.SetTimeout, which needs an active device admin. The date checks depend
 * on the JVM default time zone being set to GMT first. The file steps build on one another, so
 * each one expects the files the previous step left behind.
 */
package com.almevel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.almevel.afw.DeviceOwnerReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 22, 23, 25 and 26: DateTime, IOUtils, ArrayHelper and Security.SetTimeout. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** 2001-02-03 13:45:30 GMT, in Unix seconds. */
    private static final int WHEN = 981207930;

    @Test
    public void dateAndTimeFormats() {
        // Sets the default time zone to GMT so that WHEN formats as 13:45; this changes the JVM
        // default for anything that runs later.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));

        // Style 0 uses the given pattern, and "tt" gives the AM/PM marker, which is PM for 13:45.
        assertEquals("2001-02-03 13:45", DateTime.GetDateFormat(0, WHEN, "yyyy-MM-dd HH:mm"));
        assertEquals("PM", DateTime.GetTimeFormat(0, WHEN, "tt"));
        // Style 1 is a short numeric date; the pattern allows the two-digit year with or without a
        // leading zero.
        assertTrue(DateTime.GetDateFormat(1, WHEN, "").matches("2/3/0?1"));
        assertTrue(DateTime.GetDateFormat(2, WHEN, "").startsWith("February 3"));
        assertTrue(DateTime.GetTimeFormat(0, WHEN, "").startsWith("1:45:30"));
        // Styles use a 12-hour clock, so 13:45 becomes 1:45; \W? allows one optional separator
        // before PM.
        assertTrue(DateTime.GetTimeFormat(2, WHEN, "").matches("1:45\\W?PM"));
    }

    @Test
    public void fileOperations() throws Exception {
        File dir = context.getCacheDir();
        File source = new File(dir, "source.bin");
        byte[] bytes = {1, 2, 3, 4};

        assertTrue(IOUtils.writeByteArrayToFile(source, bytes));
        assertArrayEquals(bytes, IOUtils.getByteArray(source.getAbsolutePath()));
        // Reading a file that does not exist gives null rather than an exception.
        assertNull(IOUtils.getByteArray(new File(dir, "missing.bin").getAbsolutePath()));

        // The parent folders do not exist, so copyFile is expected to create them.
        File copy = new File(dir, "new/folder/copy.bin");
        IOUtils.copyFile(source.getAbsolutePath(), copy.getAbsolutePath());
        assertArrayEquals(bytes, IOUtils.getByteArray(copy.getAbsolutePath()));
        // "./source.bin" names the same file as the source, and copying a file onto itself must
        // leave its bytes intact.
        IOUtils.copyFile(source, new File(dir, "./source.bin"));
        assertArrayEquals(bytes, IOUtils.getByteArray(source.getAbsolutePath()));

        File renamed = new File(dir, "renamed.bin");
        IOUtils.writeByteArrayToFile(renamed, new byte[] {9});
        // Passing true lets the rename replace the one-byte file that already exists at the
        // target.
        IOUtils.renameFile(copy.getAbsolutePath(), renamed.getAbsolutePath(), true);
        assertFalse(copy.exists());
        assertArrayEquals(bytes, IOUtils.getByteArray(renamed.getAbsolutePath()));

        IOUtils.deleteFile(renamed.getAbsolutePath());
        assertFalse(renamed.exists());
    }

    @Test
    public void preferencesKeepListsValuesAndBooleans() {
        ArrayHelper saved = new ArrayHelper(context);
        saved.saveArray("list", new ArrayList<>(Arrays.asList("a", "b")));
        saved.saveValue("value", "v");
        saved.saveBoolean("flag", true);

        // A new instance reads what the first one saved, so values must be stored beyond the
        // object.
        ArrayHelper read = new ArrayHelper(context);
        assertEquals(Arrays.asList("a", "b"), read.getArray("list"));
        assertEquals("v", read.getValue("value", "default"));
        assertTrue(read.getBoolean("flag", false));
        // Missing keys give an empty list and the default values passed in.
        assertTrue(read.getArray("absent").isEmpty());
        assertEquals("default", read.getValue("absent", "default"));
        assertFalse(read.getBoolean("absent", false));
    }

    @Test
    public void timeoutIsSetInMillisecondsForAnActiveAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceOwnerReceiver.getComponentName(context);

        // Without an active admin, the call fails and returns false.
        assertFalse(new Security().SetTimeout(context, admin, 30));

        shadowOf(dpm).setActiveAdmin(admin);
        assertTrue(new Security().SetTimeout(context, admin, 30));
        // 30 seconds is stored as 30 × 1000 = 30000 milliseconds.
        assertEquals(30000L, dpm.getMaximumTimeToLock(admin));
    }
}
