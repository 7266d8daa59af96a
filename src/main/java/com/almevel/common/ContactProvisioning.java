/*
 * Reads contact rows from a semicolon-separated CSV file once, in the constructor, and later hands
 * each row to ContactProfile.addPhoneContact when addAllContacts runs. The parsed list is the only
 * shared state. It stays null when the file is missing, lacks a csv extension or fails to read,
 * and addAllContacts then returns false.
 */
package com.almevel.common;

import android.content.Context;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactProvisioning {

    private static final String TAG = "ContactProvisioning";

    public static final char DEFAULT_SEPARATOR = ';';
    public static final char DEFAULT_QUOTE_CHARACTER = '"';
    public static final int DEFAULT_SKIP_LINES = 0;

    String mCsvFilePath = null;
    List<ContactProfile> mContactProfiles = null;

    public ContactProvisioning(String csvFilePath)
    {
        // A null path throws from the File constructor.
        mCsvFilePath = csvFilePath;

        // If the file is missing, not ".csv" or unreadable, mContactProfiles stays null and
        // addAllContacts returns false.
        if (new File(csvFilePath).exists()) {
            if (getFileExt(csvFilePath).equalsIgnoreCase("csv")) {
                getContactsFromCsv();
            }
        }
    }

    private static String getFileExt(String filePath)
    {
        // With no dot, lastIndexOf gives -1 and the whole path is returned, so the extension check
        // fails. For example, "/data/list.CSV" yields "CSV" and passes.
        return filePath.substring(filePath.lastIndexOf(".") + 1,filePath.length());
    }

    // Read CSV file to register each contact profile in an array list
    private void getContactsFromCsv()
    {
        Log.d(TAG,"[PROV_CONTACT] getContactsFromCsv starts");

        mContactProfiles = new ArrayList<>();
        CSVReader reader;
        try {
            // Fields are split on ';' with '"' quoting and no lines skipped, so a four-field
            // header row becomes a contact too.
            reader = new CSVReader(new FileReader(mCsvFilePath),DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER, DEFAULT_SKIP_LINES);
            String[] nextLine;

            while ((nextLine = reader.readNext()) != null) {

                if (nextLine != null) {

                    // Rows without exactly four fields are skipped silently instead of failing the
                    // load.
                    if (nextLine.length == 4) {

                        mContactProfiles.add(new ContactProfile(nextLine[0], nextLine[1], nextLine[2], nextLine[3]));
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A file read only in part is not provisioned.
            mContactProfiles = null;
        }
        Log.d(TAG,"[PROV_CONTACT] getContactsFromCsv ends");
    }

    public Boolean addAllContacts(Context context)
    {
        Boolean ret = false;

        Log.d(TAG,"[PROV_CONTACT] addAllContacts starts");

        if (mContactProfiles != null) {
            // Returns true once every profile has been passed to addPhoneContact; an empty file
            // gives false.
            if (mContactProfiles.size() > 0) {
                for (ContactProfile contact_profile : mContactProfiles) {
                    contact_profile.addPhoneContact(context);
                }
                ret = true;
            }
        }

        Log.d(TAG,"[PROV_CONTACT] addAllContacts ends");

        return ret;
    }
}
