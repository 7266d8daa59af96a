/*
 * Checks that ContactProvisioning reads a semicolon-separated CSV file and inserts contact rows
 * through whatever provider is registered under ContactsContract.AUTHORITY. Here that provider is
 * a DeviceProvider subclass that only records each ContentValues it receives and answers with a
 * growing id. The first test traces a three-line file into eight recorded rows in insertion order.
 * The second expects false and no rows for a file without the .csv extension and for a file that
 * does not exist.
 */
package com.almevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.almevel.DeviceProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: contacts from a CSV file. */
@RunWith(RobolectricTestRunner.class)
public class ContactProvisioningTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Writes the text into the application cache folder and returns the absolute path, replacing
     * any file of the same name, so each test starts from known content.
     */
    private String write(String name, String text) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.getAbsolutePath();
    }

    /** The device's contacts provider: keeps the rows it is given. */
    public static class ContactsProvider extends DeviceProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are kept in call order, which lets the assertions address each insert by its
            // index.
            rows.add(values);
            // The id is the new list size, so the first insert gets id 1 and the fifth gets id 5;
            // the assertions on RAW_CONTACT_ID depend on this numbering.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    /**
     * Registers a fresh provider and keeps a reference to its list; JUnit builds a new test
     * instance per test method, so the list starts empty each time.
     */
    private final List<ContentValues> rows =
            Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).rows;

    @Test
    public void eachFourFieldRowBecomesAPhoneContact() throws Exception {
        // The third line has only two fields, and the quoted family name contains the separator,
        // so it must stay a single field.
        String csv = write("contacts.csv",
                "Ann;Lee;+33123456;ann@example.com\nBob;\"Ray; Jr\";+33987654;bob@example.com\nno;phone\n");

        assertTrue(new ContactProvisioning(csv).addAllContacts(context));

        // Each four-field line yields four inserts: rows 0 to 3 for Ann and rows 4 to 7 for Bob,
        // and the two-field line adds nothing, giving 2 × 4 = 8.
        assertEquals(8, rows.size());
        assertEquals("Ann", rows.get(1).getAsString(StructuredName.GIVEN_NAME));
        assertEquals("Lee", rows.get(1).getAsString(StructuredName.FAMILY_NAME));
        assertEquals("+33123456", rows.get(2).getAsString(Phone.NUMBER));
        assertEquals("ann@example.com", rows.get(3).getAsString(Email.ADDRESS));
        // Ann's first insert (row 0) returned id 1, and her detail rows carry that id as their raw
        // contact.
        assertEquals(Long.valueOf(1), rows.get(3).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("Ray; Jr", rows.get(5).getAsString(StructuredName.FAMILY_NAME));
        assertEquals("+33987654", rows.get(6).getAsString(Phone.NUMBER));
        // Bob's first insert is the fifth row overall, so it returned id 5, which his email row
        // then refers to.
        assertEquals(Long.valueOf(5), rows.get(7).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
    }

    @Test
    public void missingOrNonCsvFileAddsNothing() throws Exception {
        String txt = write("contacts.txt", "Ann;Lee;+33123456;ann@example.com\n");

        // The content is valid, but the .txt extension alone is expected to make the call return
        // false.
        assertFalse(new ContactProvisioning(txt).addAllContacts(context));
        assertFalse(new ContactProvisioning(new File(context.getCacheDir(), "none.csv").getAbsolutePath()).addAllContacts(context));
        assertTrue(rows.isEmpty());
    }
}
