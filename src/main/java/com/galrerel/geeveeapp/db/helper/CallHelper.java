/*
 * Stores call log entries in the calls table and the people on each call in calls_contacts,
 * through one shared helper instance. insertCall writes the call row, then its contact links, then
 * notifies observers of CallProvider.CONTENT_URI_CALLS; some other updates and deletes notify as
 * well, others do not. Reads turn rows into Call objects with serializeRow, which calls
 * getCallContacts to resolve each linked person through ContactsHelper, so loading a call runs one
 * extra query per call plus lookups per contact. Methods returning a Cursor leave closing it to
 * the caller, while those returning objects, flags or counts close their own cursors.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.CallProvider;
import com.galrerel.geeveeapp.db.schema.CallTable;

import java.util.ArrayList;

public class CallHelper extends Database {

    private static CallHelper callHelper;

    private CallHelper(Context ctx) {
        super(ctx);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. Later calls ignore
     * their context.
     */
    public synchronized static CallHelper getHelper(Context ctx) {
        if (callHelper == null) {
            callHelper = new CallHelper(ctx);
        }
        return callHelper;
    }

    /**
     * Returns the new row id, or 0 when the insert fails. Contact links and the change
     * notification happen only after a successful insert.
     */
    public long insertCall(Call call) {

        long rowid = 0;

        // Create a new row of values to insert.
        ContentValues initialValues = new ContentValues();
        // Assign values for each row.
        initialValues.put("date", call.getDate());
        initialValues.put("phone", call.getPhone());
        initialValues.put("display_text", call.getDisplayText());
        initialValues.put("phone_type", call.getPhone_type());
        initialValues.put("call_direction", call.getCall_direction());
        initialValues.put("status", call.getStatus());
        initialValues.put("notes", call.getNotes());
        initialValues.put("rate", call.getRate());
        initialValues.put("region", call.getPhone_region());
        initialValues.put("call_type", call.getType());
        // An end_date of 0 is treated as not set, so the column is left out of the insert rather
        // than stored.
        if (call.getEnd_date() != 0)
            initialValues.put("end_date", call.getEnd_date());
        initialValues.put("is_conference", (call.isConference()) ? 1 : 0);
        initialValues.put("xmlid", call.getXmlid());

        rowid = database.insert("calls", null, initialValues);

        // SQLiteDatabase.insert reports failure as -1; it is folded to 0 so callers only need to
        // test for 0.
        if (rowid <= 0) {
            rowid = 0;
        } else {
            // The links need the new row id, so they can only be written after the call row
            // exists.
            insertCallContacts(rowid, call.getContacts());
            GalreRelApplication.appContext.getContentResolver().notifyChange(CallProvider.CONTENT_URI_CALLS, null);

        }

        return rowid;
    }

    /**
     * Touches only the calls table; deleteCallContactsTable is the method that deletes from
     * calls_contacts.
     */
    public boolean deleteCall(long rowId) {
        return database.delete("calls", "_id=" + rowId, null) > 0;
    }

    /**
     * The id is placed into the clause as it is, so it must be a plain row id.
     */
    public int delete(String id) {
        return database.delete("calls", "_id=" + id, null);
    }

    public int delete(String where, String[] args) {
        return database.delete("calls", where, args);
    }

    public int deleteCallContactsTable(String where, String[] args) {
        return database.delete("calls_contacts", where, args);
    }

    /**
     * A where clause of "1" matches every row. Returns true when at least one row was deleted.
     */
    public boolean deleteAllCalls() {
        return database.delete("calls", "1", null) > 0;
    }

    /**
     * Deletes each call linked to the given id, as found by getCallsForContact, one row at a time.
     * An exception ends the loop silently, and observers are notified either way.
     */
    public void deleteAllCallsForUser(long id) {
        try {
            Cursor c = getCallsForContact(String.valueOf(id));
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    long rowId = c.getLong(c.getColumnIndex("_id"));
                    database.delete("calls", "_id=" + rowId, null);
                } while (c.moveToNext());
            }
        } catch (Exception e) {

        }
        GalreRelApplication.appContext.getContentResolver().notifyChange(CallProvider.CONTENT_URI_CALLS, null);
    }

    /**
     * Generic update that, unlike updateCallStatus, updateCallNote and updateCallRate, also
     * notifies observers of the calls URI.
     */
    public int updateCall(ContentValues values, String where, String[] args) {
        int ret = database.update("calls", values, where, args);
        GalreRelApplication.appContext.getContentResolver().notifyChange(CallProvider.CONTENT_URI_CALLS, null);
        return ret;
    }

    /**
     * Loads every call, highest _id first, with each row fully serialized including its contacts.
     */
    public ArrayList<Call> getCalls() {

        ArrayList<Call> COL = new ArrayList<Call>();

        // gets all the columns in the table
        Cursor mCursor = databaseRO.query(true, "calls", null, null, null, null,
                null, "_id DESC", null);

        // to add each row to the list
        if (mCursor.moveToFirst()) {
            do {
                Call call = serializeRow(mCursor);
                COL.add(call);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return COL;
    }

    /**
     * Returns all calls, highest _id first. Each time it is read, it also notifies observers of
     * the callslosts path under the calls URI.
     */
    public Cursor getCallList() {
        Cursor mCursor = null;
        mCursor = databaseRO.query(true, "calls", null, null, null, null, null,
                "_id DESC", null);
        GalreRelApplication.appContext.getContentResolver().notifyChange(
                Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "callslosts"),
                null);
        return mCursor;
    }

    /**
     * Matches calls linked to the id either as id_contact or as userid, binding the same string to
     * both placeholders. UNION drops duplicate rows, so a call that matches both ways appears
     * once.
     */
    public Cursor getCallsForContact(String idContact) {
        Cursor mCursor = null;
        mCursor = databaseRO.rawQuery("SELECT calls.* FROM calls inner join calls_contacts"
                        + " where calls._id == calls_contacts.id_call"
                        + " and calls_contacts.id_contact ==?" + " " + " UNION " + " SELECT"
                        + " calls.* FROM calls inner join calls_contacts"
                        + " where calls._id == calls_contacts.id_call"
                        + " and calls_contacts.userid==?",
                new String[]{idContact, idContact});
        return mCursor;
    }

    /**
     * Returns one row per call with status LOST, so the count is the cursor's getCount(). The caller
     * closes it.
     */
    public Cursor getLostCalls() {
        Cursor c = databaseRO.rawQuery("SELECT calls._id FROM calls WHERE calls.status==" + CallTable.CallStatus.LOST, null);
        return c;
    }

    /**
     * Returns an empty Call rather than null when no row has this id, unlike getCallByXmlid.
     */
    public Call getCall(long rowId) throws SQLException {
        Call call = new Call();
        Cursor mCursor = databaseRO.query(true, "calls", null, "_id="
                + rowId, null, null, null, null, null);
        if (mCursor.moveToFirst()) {
            call = serializeRow(mCursor);
        }
        mCursor.close();
        return call;
    }

    /**
     * Returns null when no call has this xmlid; if several rows match, the first one read wins.
     */
    public Call getCallByXmlid(String xmlid) {
        Call call = null;
        Cursor mCursor = databaseRO.query("calls", null, "xmlid=?",
                new String[]{xmlid}, null, null, null);
        if (mCursor.moveToFirst()) {
            call = serializeRow(mCursor);
        }
        mCursor.close();
        return call;
    }

    /**
     * Same lookup as getCallByXmlid, but it neither serializes the row nor loads its contacts.
     */
    public boolean existsCall(String xmlid){
        boolean exists = false;
        Cursor mCursor = databaseRO.query("calls", null, "xmlid=?",
                new String[]{xmlid}, null, null, null);
        if (mCursor.moveToFirst()) {
            exists = true;
        }
        mCursor.close();
        return exists;
    }

    /**
     * Reads the largest _id from the single aggregate row the query returns.
     */
    public int getMaxIdCall() throws SQLException {
        int maxcall = 0;
        Cursor mCursor = databaseRO.query(true, "calls", new String[]{"max (_id)"}, null, null, null, null, null, null);
        if (mCursor.moveToFirst()) {
            maxcall = mCursor.getInt(0);
        }
        mCursor.close();
        return maxcall;
    }

    /**
     * Sends no change notification, so observers of the calls URI are not told of this status
     * change.
     */
    public void updateCallStatus(long rowId, int status) {

        ContentValues args = new ContentValues();
        args.put("status", status);

        database.update("calls", args, "_id=" + rowId, null);

    }

    public boolean updateCallNote(int rowId, String nota) {
        ContentValues args = new ContentValues();
        args.put("notes", nota);

        return database.update("calls", args, "_id=" + rowId,
                null) > 0;
    }

    public boolean updateCallRate(long rowId, int rate) {
        ContentValues args = new ContentValues();
        args.put("rate", rate);

        return database.update("calls", args, "_id=" + rowId,
                null) > 0;
    }

    /**
     * Writes one calls_contacts row per non-null contact. Each row holds the contact's row id and
     * user id, plus the display name when a profile exists, so getCallContacts can still name the
     * person later.
     */
    public void insertCallContacts(long call_id, ArrayList<Contact> contacts) {

        // Create a new row of values to insert.
        ContentValues initialValues = new ContentValues();
        // Assign values for each row.
        for (Contact contact : contacts) {
            if (contact != null) {
                initialValues.put("id_call", call_id);
                initialValues.put("id_contact", contact.getId());
                initialValues.put("userid", contact.getUserId());
                if (contact.getProfile()!=null) {
                    initialValues.put("display_name", contact.getProfile().getDisplayName());
                }
                database.insert("calls_contacts", null, initialValues);
            }
        }


    }

    /**
     * Resolves each linked person in order: first by contacts row id, then by user id. If neither
     * lookup finds one, it builds a new Contact from the user id and display name stored with the
     * call, so every link row yields one entry.
     */
    private ArrayList<Contact> getCallContacts(long call_id) {

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        Cursor mCursor = databaseRO.rawQuery("SELECT * FROM calls_contacts"
                + " WHERE id_call =?", new String[]{String.valueOf(call_id)});

        // to add each row to the list
        if (mCursor.moveToFirst()) {
            do {
                long id_contact = mCursor.getLong(mCursor.getColumnIndex("id_contact"));
                Contact c = ContactsHelper.getHelper(GalreRelApplication.appContext).getFullContactById(id_contact);
                if (c != null) {
                    contacts.add(c);
                } else {
                    long userid = mCursor.getLong(mCursor.getColumnIndex("userid"));
                    Contact c1 = ContactsHelper.getHelper(GalreRelApplication.appContext).getFullContactByUserId(String.valueOf(userid));
                    if (c1 != null) {
                        contacts.add(c1);
                    } else {
                        // Unknown contact: build one from the display name stored with the call
                        Contact c2 = new Contact();
                        c2.setUserId(userid);
                        ContactProfile p = new ContactProfile();
                        p.setDisplayName(mCursor.getString(mCursor.getColumnIndex("display_name")));
                        c2.setProfile(p);
                        contacts.add(c2);
                    }
                }
            } while (mCursor.moveToNext());
        }

        mCursor.close();
        return contacts;
    }

    /**
     * Unlike getCallList, this moves the cursor to its first row before returning and sends no
     * notification.
     */
    public Cursor getAllCalls() {
        // gets all the columns in the table
        Cursor mCursor = databaseRO.query(true, "calls", null, null, null, null, null,
                "_id DESC", null);
        mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * Any exception while reading columns is swallowed, so a partly filled Call can be returned.
     * Fields after the failing column keep their defaults.
     */
    public Call serializeRow(Cursor mCursor) {
        Call call = new Call();
        try {
            call.setId_call(mCursor.getLong(mCursor.getColumnIndex("_id")));
            call.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
            call.setEnd_date(mCursor.getLong(mCursor.getColumnIndex("end_date")));
            String number = mCursor.getString(mCursor.getColumnIndex("phone"));
            call.setPhone(number);
            call.setPhone_type(mCursor.getString(mCursor.getColumnIndex("phone_type")));
            call.setPhone_region(mCursor.getString(mCursor.getColumnIndex("region")));
            call.setNotes(mCursor.getString(mCursor.getColumnIndex("notes")));
            call.setCall_direction(mCursor.getInt(mCursor.getColumnIndex("call_direction")));
            int rate = mCursor.getInt(mCursor.getColumnIndex("rate"));
            call.setRate(rate);
            call.setStatus(mCursor.getInt(mCursor.getColumnIndex("status")));
            // Runs getCallContacts once per row, which queries calls_contacts and looks up each
            // person.
            call.setContacts(getCallContacts(call.getId_call()));
            call.setType(mCursor.getInt(mCursor.getColumnIndex("call_type")));
            call.setDisplayText(mCursor.getString(mCursor.getColumnIndex("display_text")));
            // Only a stored value of exactly 1 counts as a conference; insertCall writes 1 or 0.
            call.setConference((mCursor.getInt(mCursor.getColumnIndex("is_conference")) == 1));

            call.setXmlid(mCursor.getString(mCursor.getColumnIndex("xmlid")));
        } catch (Exception e) {
        }
        return call;
    }

}
