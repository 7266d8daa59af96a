/*
 * Holds one contact's name, phone number and email, and writes them to the device's contacts
 * provider as a single new raw contact. The constructor only stores the four values.
 * addPhoneContact builds a batch whose first operation creates the raw contact and whose next
 * three attach name, phone and email data rows to it. It then applies the whole batch in one call.
 */
package com.almevel.common;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import java.util.ArrayList;

/**
 * One contact read from a CSV row: first name, last name, phone number, email.
 */
public class ContactProfile {

    private static final String TAG = "ContactProfile";

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;

    public ContactProfile(String _firstName, String _lastName, String _phoneNumber, String _email)
    {
        firstName = _firstName;
        lastName = _lastName;
        phoneNumber = _phoneNumber;
        email = _email;
    }

    /**
     * Adds one raw contact with its name, phone number and email, in one batch.
     */
    public void addPhoneContact(Context context)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Operation 0 creates a raw contact with a null account type and name, so it is not tied
        // to any sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // The back reference to index 0 fills RAW_CONTACT_ID with the id returned by the insert at
        // position 0. The raw-contact insert must therefore stay first in the list, and each data
        // row below relies on it.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, firstName)
                .withValue(StructuredName.FAMILY_NAME, lastName)
                .build());

        // The number is stored with the mobile type and the email below with the work type,
        // whatever the values look like.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phoneNumber)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.ADDRESS, email)
                .withValue(Email.TYPE, Email.TYPE_WORK)
                .build());

        // A failure is only logged. The caller gets no result and cannot tell whether the contact
        // was added.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "[PROV_CONTACT] addPhoneContact failed for " + firstName + " " + lastName, e);
        }
    }
}
