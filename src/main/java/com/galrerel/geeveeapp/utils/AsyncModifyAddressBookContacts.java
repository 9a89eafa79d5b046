/*
 * Mirrors rows from the local contacts table into the Android contacts provider under account type
 * "com.galrerel". It adds a raw contact with a display name plus custom-MIME action rows for call,
 * chat, VoIP call and video call, or it adds or removes only the chat, VoIP and video rows.
 * generateGalreRelOptions walks the cursor from getContactsForAddressBookLink and, for each row,
 * picks insertAll, addGalreRelInfo or removeGalreRelInfo by mOption. Each builds a batch of
 * ContentProviderOperation and passes it to apply. apply runs the batch, stores the new raw
 * contact id from the first result's URI, and sets must_sync to 0 on the local row. start is
 * overridden to call run directly, so the work runs on the caller's thread, not a new one.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

import java.util.ArrayList;

public class AsyncModifyAddressBookContacts extends Thread {
    /**
     * mOption can change during a run: DEBUG is rewritten to ALL before rows are processed.
     */
    private Context mContext;
    private long mUserid;
    private int mOption;
    private static final String LOG_TAG = AsyncModifyAddressBookContacts.class.getSimpleName();

    /**
     * True only while run is executing generateGalreRelOptions.
     */
    public static boolean IS_RUNNING = false;

    /**
     * Custom MIME types mark the data rows this class adds, and removeGalreRelInfo selects its
     * deletions by these types.
     */
    public static final String MIMETYPE_CHAT = "vnd.android.cursor.item/com.galrerel.android.chat.action";
    public static final String MIMETYPE_VOIPCALL = "vnd.android.cursor.item/com.galrerel.android.voipcall.action";
    public static final String MIMETYPE_VIDEOCALL = "vnd.android.cursor.item/com.galrerel.android.videocall.action";
    public static final String MIMETYPE_CALL = "vnd.android.cursor.item/com.galrerel.android.call.action";

    public AsyncModifyAddressBookContacts(Context context,long userid,int option) {
        this.mContext = context;
        this.mUserid = userid;
        this.mOption = option;
        Logger.i(LOG_TAG, "Process created");
        // The timestamp makes the name differ per instance, which equals relies on; two instances
        // created in the same millisecond share a name.
        this.setName("AsyncModifyAddressBookContactsThread_"+System.currentTimeMillis());
        this.setPriority(MIN_PRIORITY);

    }

    @Override
    public void start(){
        // Calls run directly instead of super.start, so the caller blocks until every contact has
        // been processed.
        run();
    }
    public void run() {
        Logger.d(LOG_TAG, "Process running");
        IS_RUNNING = true;
        generateGalreRelOptions();
        IS_RUNNING = false;
        Logger.d(LOG_TAG, "Process finished");
    }


    /**
     * In DEBUG mode, every raw contact of account type "com.galrerel" is removed, all local rows are
     * flagged must_sync = 1 with raw id 0, and the run then continues as ALL.
     */
    private void generateGalreRelOptions(){
        final Cursor c = ContactsHelper.getHelper(mContext).getContactsForAddressBookLink(mUserid);
        if (mOption == SYNC_TYPE.DEBUG){
            ContentResolver resolver = mContext.getContentResolver();
            // Removes every raw contact under the app's account type, and with it the data rows
            // the provider keeps under those raw contacts.
            resolver.delete(RawContacts.CONTENT_URI,RawContacts.ACCOUNT_TYPE +" = ?",new String[] {"com.galrerel"} );
            ContentValues cv = new ContentValues();
            cv.put("must_sync",1);
            cv.put("galrerel_raw_contact_id",0);
            // A null selection updates every local contact row. must_sync 1 and raw id 0 make
            // insertAll create a fresh raw contact for each.
            ContactsHelper.getHelper(mContext).update(cv, null, null);
            mOption = SYNC_TYPE.ALL;

        }
        try {

            if (c.moveToFirst()) {
                Logger.d(LOG_TAG,"Processing: "+c.getCount());
                do {
                    // The user id is read by position 1, so this depends on the column order of
                    // the helper's query; the other columns are looked up by name.
                    final long userid = c.getLong(1);
                    final long id = c.getLong(c.getColumnIndex("_id"));
                    final long contactid = c.getLong(c.getColumnIndex("android_contact_id"));
                    final long galrerel_rawid = c.getLong(c.getColumnIndex("galrerel_raw_contact_id"));
                    final String ani = c.getString(c.getColumnIndex("ani"));
                    final int subs_status = c.getInt(c.getColumnIndex("subscription_status"));
                    final String first_name = c.getString(c.getColumnIndex("first_name"));
                    final String last_name = c.getString(c.getColumnIndex("last_name"));
                    final String display_name = c.getString(c.getColumnIndex("display_name"));
                    final String source_name = c.getString(c.getColumnIndex("android_source_name"));


                    // ALL and INSERT do the same thing. QUERY and any other value match no branch,
                    // so rows are read and nothing is written.
                    if (mOption == SYNC_TYPE.ALL){
                       insertAll(id,userid,contactid,galrerel_rawid,ani,subs_status,first_name,last_name,display_name,source_name);
                    }
                    else if (mOption == SYNC_TYPE.INSERT){
                        insertAll(id,userid,contactid,galrerel_rawid,ani,subs_status,first_name,last_name,display_name,source_name);
                    }else if (mOption == SYNC_TYPE.ADD_ONLY_GALREREL_INFO){
                        addGalreRelInfo(id,userid,display_name,galrerel_rawid);
                    }else if (mOption == SYNC_TYPE.REMOVE_ONLY_GEEVE_INFO){
                        removeGalreRelInfo(id,galrerel_rawid);
                    }
                }while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }

        }

    }

    /**
     * A userid above 0 marks a GalreRel user, who gets the call row and, when subscribed to both,
     * the chat, VoIP and video rows. Other contacts get one call row per stored phone. Every data
     * insert references batch index 0 for its raw contact id.
     */
    private void insertAll(long id, long userid, long contactid, long galrerel_rawid,String ani,int status, String fname, String lname,String dname, String sname){
        boolean isGalrerelContact = false;
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (userid > 0){
            isGalrerelContact = true;
        }

        // Insert the Raw Contact
        if (galrerel_rawid <= 0){
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.CONTACT_ID, contactid)
                    .withValue(RawContacts.ACCOUNT_TYPE, "com.galrerel")
                    .withValue(RawContacts.ACCOUNT_NAME, "GalreRel").build());

            // The source name is preferred as the display name; the local display name is used
            // only when the source name is null or empty.
            if (TextUtils.isEmpty(sname)) {
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, dname).build());
            }else{
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, sname).build());
            }

        }

        if(isGalrerelContact){
            // The duplicate check looks for an existing call row whose DATA1 equals
            // galrerel_rawid; with an id of 0 the check returns false, so the row is added. The
            // call row also requires an Android contact id above 0.
            if (!queryCallContactData(galrerel_rawid) && contactid > 0) {
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CALL)
                        .withValue(ContactsContract.Data.DATA1, "+" + ani)
                        .withValue(ContactsContract.Data.DATA2, "Call with GalreRel")
                        .withValue(ContactsContract.Data.DATA3, "Call to " + "+" + ani).build());

            }

            // The chat, VoIP and video rows are added only for subscription status BOTH, and only
            // if no chat row with DATA1 equal to galrerel_rawid exists.
            if (status == ContactsTable.SubscriptionStatus.BOTH && !queryGalreRelContactData(galrerel_rawid)){
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,MIMETYPE_CHAT)
                        .withValue(ContactsContract.Data.DATA1, userid)
                        .withValue(ContactsContract.Data.DATA2, "Free Message with GalreRel")
                        .withValue(ContactsContract.Data.DATA3, "Chat with " + dname).build());
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,MIMETYPE_VOIPCALL)
                        .withValue(ContactsContract.Data.DATA1, userid)
                        .withValue(ContactsContract.Data.DATA2, "Free Call with GalreRel")
                        .withValue(ContactsContract.Data.DATA3, "Call with "+dname).build());
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,MIMETYPE_VIDEOCALL)
                        .withValue(ContactsContract.Data.DATA1, userid)
                        .withValue(ContactsContract.Data.DATA2, "Free Video Call with GalreRel")
                        .withValue(ContactsContract.Data.DATA3, "Video Call with "+dname).build());
            }

        }else{
            // Non-GalreRel contacts get one call row for each phone stored locally.
            if (!queryCallContactData(galrerel_rawid)){
                // Phones are fetched by the local row _id, not by the user id.
                Cursor pho = PhonesHelper.getHelper(mContext).getPhoneForUser(id);
                try {
                    if (pho.moveToFirst()) {
                        do {
                            String phone =  pho.getString(pho.getColumnIndex("number_parsed"));
                            // The parsed number is used unless it is empty or shorter than 6
                            // characters; for example, a parsed value "12345" falls back to the
                            // raw "number" column.
                            if (TextUtils.isEmpty(phone) || phone.length() < 6){
                                phone = pho.getString(pho.getColumnIndex("number"));
                            }

                            // Numbers without a leading plus get one, so "600111222" becomes
                            // "+600111222".
                            if (!phone.startsWith("+")){
                                phone = "+"+phone;
                            }

                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CALL)
                                    .withValue(ContactsContract.Data.DATA1, phone)
                                    .withValue(ContactsContract.Data.DATA2, "Call with GalreRel")
                                    .withValue(ContactsContract.Data.DATA3, "Call to " + phone).build());

                        } while (pho.moveToNext());
                    }

                } finally {
                    if (pho != null) {
                        pho.close();
                    }

                }
            }

        }

        // The batch is applied even when it is empty; apply then still sets must_sync to 0 for
        // this row.
        apply(ops,id);
    }

    /**
     * Adds the three action rows to an existing raw contact by its explicit id, with no back
     * reference. It is skipped when a chat row whose DATA1 is the user id already exists, so
     * running it twice does not duplicate rows.
     */
    private void addGalreRelInfo(long id,long userid, String dname,long galrerel_rawid){
        if(!queryGalreRelContactData(userid)){
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, galrerel_rawid)
                    .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CHAT)
                    .withValue(ContactsContract.Data.DATA1, userid)
                    .withValue(ContactsContract.Data.DATA2, "Free Message with GalreRel")
                    .withValue(ContactsContract.Data.DATA3, "Chat with " + dname).build());
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,galrerel_rawid)
                    .withValue(ContactsContract.Data.MIMETYPE,MIMETYPE_VOIPCALL)
                    .withValue(ContactsContract.Data.DATA1, userid)
                    .withValue(ContactsContract.Data.DATA2, "Free Call with GalreRel")
                    .withValue(ContactsContract.Data.DATA3, "Call with "+dname).build());
            ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,galrerel_rawid)
                    .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_VIDEOCALL)
                    .withValue(ContactsContract.Data.DATA1, userid)
                    .withValue(ContactsContract.Data.DATA2, "Video Call with GalreRel")
                    .withValue(ContactsContract.Data.DATA3, "Call Video with "+dname).build());

            apply(ops,id);
        }
    }

    /**
     * Only chat, VoIP and video rows of that raw contact are deleted; the call rows and the raw
     * contact itself remain.
     */
    private void removeGalreRelInfo(long id,long galrerel_rawid){
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND "+ ContactsContract.Data.MIMETYPE + " IN (?,?,?)",new String[]{String.valueOf(galrerel_rawid),MIMETYPE_CHAT,MIMETYPE_VOIPCALL,MIMETYPE_VIDEOCALL}).build());
        apply(ops,id);

    }

    /**
     * The raw contact id is read from the last path segment of the first result's URI. For
     * example, "/raw_contacts/57" splits into "", "raw_contacts" and "57", and 57 is stored.
     * Delete results carry a count, not a URI, so a delete stores no id. An empty result array
     * makes results[0] throw, which the catch handles like any batch failure.
     */
    private void apply(ArrayList<ContentProviderOperation> ops,long id){
        ContentProviderResult[] results = null;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        try {
            results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (results == null) {
                return;
            }
            final Uri uri = results[0].uri;
            if (uri != null) {
                final String[] data = uri.getEncodedPath().split("/");
                if (data.length >= 2) {
                    cv.put("galrerel_raw_contact_id",Integer.valueOf(data[data.length - 1]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.d(LOG_TAG, "Result Error for _id :" + id);
        }
        // must_sync is set to 0 whether the batch succeeded or failed, and the update is keyed by
        // the local _id.
        cv.put("must_sync", 0);
        ContactsHelper.getHelper(mContext).update(cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns true when a raw contact with that id exists in the provider.
     */
    private boolean queryRawContact(long rawid){
        final String[] projection = new String[] {
                ContactsContract.RawContacts.CONTACT_ID
        };

        final String selection = ContactsContract.RawContacts._ID
                + " = ?";

        final String[] selectionArgs = new String[] {
                String.valueOf(rawid)
        };

        final Cursor c = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        boolean ret = c.moveToFirst();
        c.close();

        return ret;
    }

    /**
     * Returns true when a MIMETYPE_CALL data row has DATA1 equal to the given value. A value of 0
     * skips the query and returns false.
     */
    private boolean queryCallContactData(long userid){
        boolean ret = false;
        if (userid != 0){
            final String[] projection = new String[]{
                    ContactsContract.Data.RAW_CONTACT_ID
            };

            final String selection = ContactsContract.Data.DATA1
                    + "=? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " =?";

            final String[] selectionArgs = new String[]{
                    String.valueOf(userid),
                    MIMETYPE_CALL
            };

            final Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            ret = c.moveToFirst();
            c.close();

        }
        return ret;
    }

    /**
     * Same lookup as queryCallContactData but for MIMETYPE_CHAT rows; a value of 0 returns false
     * without querying.
     */
    private boolean queryGalreRelContactData(long userid){
        boolean ret = false;
        if (userid != 0){
            final String[] projection = new String[]{
                    ContactsContract.Data.DATA1
            };

            final String selection = ContactsContract.Data.DATA1
                    + "=? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " =?";

            final String[] selectionArgs = new String[]{
                    String.valueOf(userid),
                    MIMETYPE_CHAT
            };

            final Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            ret = c.moveToFirst();
            c.close();
        }
        return ret;
    }


    /**
     * The caller_is_syncadapter flag tells the contacts provider the change comes from a sync
     * adapter, so it does not mark the affected rows as dirty for sync.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Two instances are equal only when their names match, which the per-instance timestamp
     * normally prevents. The argument must be a Thread, or the cast throws.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (getName().equals(((Thread) o).getName())) {
            return true;
        }
        return false;
    }

    /**
     * DEBUG is switched to ALL after the wipe in generateGalreRelOptions.
     */
    public class SYNC_TYPE{
        public static final int ALL = 0;
        public static final int INSERT = 1;
        public static final int ADD_ONLY_GALREREL_INFO = 2;
        public static final int REMOVE_ONLY_GEEVE_INFO = 3;
        /**
         * No branch in generateGalreRelOptions handles QUERY.
         */
        public static final int QUERY = 4;
        public static final int DEBUG = 5;
    }

}
