/*
 * Writes a phone number into the device contacts under a display name read from a string resource,
 * creating that contact when none exists. A query on the Data table looks for a structured-name
 * row whose DATA1 equals the name. If one is found, the phone rows of its raw contact get the new
 * number in a single update. Otherwise one batch creates a raw contact together with its name row,
 * a custom-labelled phone row and a PNG photo row. Both paths go through
 * ContentResolver.applyBatch, so failures come out as the declared exceptions and the method
 * returns true whenever it returns.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AddressBookManager {

    public static boolean insertGateway(String number) throws RemoteException, OperationApplicationException {
        Logger.i("DIALPAD", "SEARCH GALREREL GATEWAY");
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final String name = GalreRelApplication.appContext.getResources().getString(R.string.geeveegateway);
        // For structured-name rows DATA1 holds the display name, so this matches a contact made by
        // the insert branch below or any contact with exactly that name.
        String swhere = ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";        
        Cursor cur = GalreRelApplication.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.RAW_CONTACT_ID }, swhere, new String[] { name,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);

        // Only the first matching row is used; if several contacts share the name, the others are
        // left unchanged.
        if (cur.moveToFirst()) 
        {
            String id = cur.getString(0);
            Logger.i("DIALPAD", "UPDATE GALREREL GATEWAY ID :" + id);
            // The selection covers every phone row of that raw contact, so all of them get the new
            // number; a raw contact with no phone row matches nothing, and no row is added.
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());

            GalreRelApplication.appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Logger.i("DIALPAD", "GALREREL GATEWAY UPDATE FINISHED");
        }
        else
        {
            Logger.i("DIALPAD", "INSERT GALREREL GATEWAY ");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The avatar is decoded from a drawable and compressed before the batch is built; PNG
            // is lossless, so the quality of 100 does not change the output.
            Bitmap bitmap = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(), R.drawable.galrerel_avatar_220x220_2);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            Logger.i("DIALPAD", "GALREREL GATEWAY IMAGE PROCESSED");
            // This raw-contact insert must stay at index 0: each data insert below takes
            // RAW_CONTACT_ID from the result of operation 0 through withValueBackReference, so
            // reordering would attach them to the wrong row.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.galrerel")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "GalreRel").build());
        
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        
            // TYPE_CUSTOM makes the phone's LABEL, here the same display name, show as its type.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, name)
                    .build());
    
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray())
                .build());
        
            GalreRelApplication.appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Logger.i("DIALPAD", "GALREREL GATEWAY INSERTED");
        }
        ops.clear();
        return true;
    }
    
}
