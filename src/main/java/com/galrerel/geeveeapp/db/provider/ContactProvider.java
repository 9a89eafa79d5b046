/*
 * Serves contact and contact-profile rows, plus many precomputed contact lists, through one
 * content authority by mapping each URI to a code and dispatching on it. Plain and numeric-id URIs
 * pass projection, selection and values to the generic query, insert, update and delete of
 * ContactsHelper or ContactsProfileHelper. List paths under contacts ignore most query arguments
 * and call a dedicated ContactsHelper method, at most forwarding one filter string. Every returned
 * cursor is registered for change notification on the exact URI it was queried with. Each write
 * that succeeds, or that does not throw, then calls notifyUris to refresh the fixed set of list
 * URIs, and notifies the URI that was written.
 */
package com.galrerel.geeveeapp.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;

public class ContactProvider extends ContentProvider {
    /**
     * Every URI registered in uriMatcher and both content URIs are built from this string, so
     * changing it changes all URIs the provider answers to.
     */
    public static final String               AUTHORITY               = "com.galrerel.geeveeapp.db.provider.contactsprovider";

    /**
     * Resolved per instance through getClass, so a subclass would carry its own simple name rather
     * than ContactProvider.
     */
    private final String                LOG_TAG                 = getClass().getSimpleName();

    private static final String         PATH_CONTACTS           = "contacts";
    private static final String         PATH_CONTACTS_PROFILE   = "contactsprofile";
    public static final Uri             CONTENT_URI_CONTACTS    = Uri.parse("content://" + AUTHORITY + "/" + PATH_CONTACTS);
    public static final Uri             CONTENT_URI_CONTACTS_PROFILE     = Uri.parse("content://" + AUTHORITY + "/" + PATH_CONTACTS_PROFILE);

    /**
     * These segments are public so callers can build a list URI with
     * Uri.withAppendedPath(CONTENT_URI_CONTACTS, segment), the same form notifyUris uses, so a
     * cursor queried that way gets the notifications sent for that list.
     */
    public static final String PATH_SEGMENT_ALL = "contactsall";
    public static final String PATH_SEGMENT_GALREREL = "contactsgeevee";
    public static final String PATH_SEGMENT_STARRED = "contactsstarred";
    public static final String PATH_SEGMENT_SMS_INVITE = "contactssmsinvite";
    public static final String PATH_SEGMENT_MAIL_INVITE = "contactsmailinvite";
    public static final String PATH_SEGMENT_MESSAGE = "contactsmessage";
    public static final String PATH_SEGMENT_MESSAGE_STARRED = "contactsmessagestarred";
    public static final String PATH_SEGMENT_INCOMING_LIST = "contactsincominglist";
    public static final String PATH_SEGMENT_GPLUS_INVITE_LIST = "contactsgplusinvitelist";
    public static final String PATH_SEGMENT_FACEBOOK_INVITE_LIST = "contactsfacebookinvitelist";
    public static final String PATH_SEGMENT_ADDRESSBOOK_INVITE_LIST = "contactsaddressbookinvitelist";
    public static final String PATH_SEGMENT_GALREREL_ALPHABETIC = "contactsgeeveealphabetic";
    public static final String PATH_SEGMENT_OUTGOING_LIST = "contactsoutgoinglist";
    public static final String PATH_SEGMENT_ALL_AND_SEARCH_V2 = "contactsallandsearchv2";
    public static final String PATH_SEGMENT_GALREREL_AND_GROUPS = "contactsandgroups";

    /**
     * Match codes returned by uriMatcher and switched on in every method; each must be distinct,
     * or two paths would dispatch to the same branch.
     */
    private static final int            CONTACTS                  = 1;

    private static final int            CONTACTS_PROFILE          = 2;
    private static final int            CONTACTS_ID               = 3;
    private static final int            CONTACTS_PROFILE_ID       = 4;
    private static final int            CONTACTS_ALL              = 5;
    private static final int            CONTACTS_GALREREL           = 6;
    private static final int            CONTACTS_STARRED          = 7;
    private static final int            CONTACTS_SMS_INVITE          = 8;
    private static final int            CONTACTS_MAIL_INVITE         = 9;
    private static final int            CONTACTS_MESSAGE = 10;
    private static final int            CONTACTS_MESSAGE_STARRED = 11;
    private static final int            CONTACTS_INCOMING_LIST = 12;
    private static final int            CONTACTS_GPLUS_INVITE_LIST = 13;
    private static final int            CONTACTS_FACEBOOK_INVITE_LIST = 14;
    private static final int            CONTACTS_ADDRESSBOOK_INVITE_LIST = 15;
    private static final int            CONTACTS_GALREREL_ALPHABETIC           = 16;
    private static final int            CONTACTS_OUTGOING_LIST = 17;
    private static final int            CONTACTS_ALL_AND_SEARCH_V2 = 18;
    private static final int            CONTACTS_GALREREL_AND_GROUPS = 19;

    /**
     * Built once in the static block and only read afterwards, so all provider instances share the
     * same mapping.
     */
    private static final UriMatcher     uriMatcher;

    static {
        // NO_MATCH as the root code makes an unregistered URI return -1, which lands in each
        // method's default branch and throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS, CONTACTS);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS_PROFILE, CONTACTS_PROFILE);
        // The "#" wildcard matches only a numeric segment, so contacts/42 yields CONTACTS_ID,
        // while a text segment such as contacts/contactsall cannot match it and is caught by the
        // literal registrations below.
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/#", CONTACTS_ID);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS_PROFILE + "/#", CONTACTS_PROFILE_ID);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_ALL, CONTACTS_ALL);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_GALREREL, CONTACTS_GALREREL);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_STARRED, CONTACTS_STARRED);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_SMS_INVITE, CONTACTS_SMS_INVITE);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_MAIL_INVITE, CONTACTS_MAIL_INVITE);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_MESSAGE, CONTACTS_MESSAGE);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_MESSAGE_STARRED, CONTACTS_MESSAGE_STARRED);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_INCOMING_LIST, CONTACTS_INCOMING_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_GPLUS_INVITE_LIST, CONTACTS_GPLUS_INVITE_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_FACEBOOK_INVITE_LIST, CONTACTS_FACEBOOK_INVITE_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_ADDRESSBOOK_INVITE_LIST, CONTACTS_ADDRESSBOOK_INVITE_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_GALREREL_ALPHABETIC, CONTACTS_GALREREL_ALPHABETIC);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_OUTGOING_LIST, CONTACTS_OUTGOING_LIST);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_ALL_AND_SEARCH_V2, CONTACTS_ALL_AND_SEARCH_V2);
        uriMatcher.addURI(AUTHORITY, PATH_CONTACTS + "/" + PATH_SEGMENT_GALREREL_AND_GROUPS, CONTACTS_GALREREL_AND_GROUPS);
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; each call obtains its helper on demand through
        // getHelper(getContext()).
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only CONTACTS and CONTACTS_PROFILE are accepted; a URI carrying an id or a list segment
        // falls to the default branch and throws.
        long id = 0;
        Uri return_uri = null;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case CONTACTS_PROFILE:
                id = ContactsProfileHelper.getHelper(getContext()).insertProfile(values);
                // The profile branch returns the bare contacts URI, not the profile URI and not
                // the new row id, so a caller cannot read the inserted profile id from the result.
                return_uri = CONTENT_URI_CONTACTS;
                break;
            case CONTACTS:
                id = ContactsHelper.getHelper(getContext()).insertContact(values);
                return_uri = ContentUris.withAppendedId(CONTENT_URI_CONTACTS, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // An id of 0 or less counts as failure and throws SQLException before any notification, so
        // observers are told only of rows that were added.
        if (id > 0) {
            notifyUris();
        } else {
            throw new SQLException("Failed to add a record into " + uri);
        }
        // Runs after the list notifications, so observers of return_uri are told last.
        getContext().getContentResolver().notifyChange(return_uri, null);
        return return_uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each branch calls setNotificationUri directly on the helper's result, so every helper
        // used here must return a non-null cursor.
        Cursor cursor = null;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case CONTACTS:
                cursor = ContactsHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_ID:
                // The "#" match guarantees a numeric segment; any caller selection is replaced by
                // _id=<segment>, yet selectionArgs are still passed on unchanged.
                String id = uri.getLastPathSegment();
                selection = BaseColumns._ID + "=" + id;
                cursor = ContactsHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_PROFILE:
                cursor = ContactsProfileHelper.getHelper(getContext()).query(projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_ALL:
                // A filter is taken only when selectionArgs holds exactly one element; null, empty
                // or longer arrays give a null filter. Projection, selection and sortOrder are not
                // forwarded on this path.
                String filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                // contactsall, contactsgeevee and contactsstarred share this helper method and
                // differ only in the flags: false,false here, true,false for contactsgeevee,
                // false,true for contactsstarred.
                cursor = ContactsHelper.getHelper(getContext()).getContactListForFriendsList(filterString,false,false);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_GALREREL:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                cursor = ContactsHelper.getHelper(getContext()).getContactListForFriendsList(filterString,true,false);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_STARRED:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                cursor = ContactsHelper.getHelper(getContext()).getContactListForFriendsList(filterString,false,true);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_SMS_INVITE:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                // The invite lists forward the caller's sortOrder along with the single-argument
                // filter.
                cursor = ContactsHelper.getHelper(getContext()).getContactsSMSInvite(filterString,sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_MAIL_INVITE:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                cursor = ContactsHelper.getHelper(getContext()).getContactsMailInvite(filterString,sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_MESSAGE:
                // contactsmessage and contactsmessagestarred call the same method with the raw
                // selectionArgs array; only the notification URI differs, so their cursors refresh
                // independently.
                cursor = ContactsHelper.getHelper(getContext()).getRecentContactsForMessagesList(selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_MESSAGE_STARRED:
                cursor = ContactsHelper.getHelper(getContext()).getRecentContactsForMessagesList(selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_INCOMING_LIST:
                // No caller argument reaches this helper call; the incoming, outgoing and
                // address-book lists take no input at all.
                cursor = ContactsHelper.getHelper(getContext()).getGalreRelContactsIncoming();
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_GPLUS_INVITE_LIST:
                // The G+ and Facebook lists always pass null to their helper, whatever the caller
                // supplies.
                cursor = ContactsHelper.getHelper(getContext()).getContactsForGPlusSubscription(null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_FACEBOOK_INVITE_LIST:
                cursor = ContactsHelper.getHelper(getContext()).getContactsForFacebookSubscription(null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_ADDRESSBOOK_INVITE_LIST:
                cursor = ContactsHelper.getHelper(getContext()).getFindGalreRelContact();
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_GALREREL_ALPHABETIC:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                // Alphabetic listing uses getFullContactList with the same flag pattern as
                // contactsgeevee, true,false.
                cursor = ContactsHelper.getHelper(getContext()).getFullContactList(filterString,true,false);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_OUTGOING_LIST:
                cursor = ContactsHelper.getHelper(getContext()).getContactsInviteSent();
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_ALL_AND_SEARCH_V2:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                // Same single-argument filter rule as contactsall, passed with both flags false to
                // the second search variant.
                cursor = ContactsHelper.getHelper(getContext()).getContactListForFriendsListAndSearch_V2(filterString,false,false);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CONTACTS_GALREREL_AND_GROUPS:
                filterString = null;
                if (selectionArgs != null && selectionArgs.length == 1) {
                    filterString = selectionArgs[0];
                }
                // Only the filter string is forwarded; the group list takes no flags.
                cursor = ContactsHelper.getHelper(getContext()).getGalreRelContactsAndGroups(filterString);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Both numeric-id URIs combine the id with the caller's selection; the list URIs are not
        // accepted for delete and throw.
        int rowsDeleted = 0;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case CONTACTS:
                rowsDeleted = ContactsHelper.getHelper(getContext()).delete(selection, selectionArgs);
                break;
            case CONTACTS_ID:
                String id = uri.getLastPathSegment();
                // Without a caller selection the row id alone is used. Otherwise the two are
                // joined with AND, e.g. contacts/42 with "starred=1" becomes "_id=42 AND
                // (starred=1)", and the caller's selectionArgs stay bound to their own placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = ContactsHelper.getHelper(getContext()).delete(BaseColumns._ID + "=" + id, null);
                } else {
                    rowsDeleted = ContactsHelper.getHelper(getContext()).delete(BaseColumns._ID + "=" + id + " AND ("
                            + selection + ")", selectionArgs);
                }
                break;
            case CONTACTS_PROFILE:
                // Profile deletes pass the caller's selection straight through; a null or empty
                // selection is left to the helper to interpret.
                rowsDeleted = ContactsProfileHelper.getHelper(getContext()).delete(selection, selectionArgs);
                break;
            case CONTACTS_PROFILE_ID:
                // Profile ids here match the _ID column, unlike the profile-id branch of update.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = ContactsProfileHelper.getHelper(getContext()).delete(BaseColumns._ID + "=" + id, null);
                } else {
                    rowsDeleted = ContactsProfileHelper.getHelper(getContext()).delete(BaseColumns._ID + "=" + id + " AND ("
                            + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifications are sent even when rowsDeleted is 0, so observers may reload after a
        // delete that removed nothing.
        notifyUris();
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        // Accepts the same four URIs as delete; values go to the helper unchanged.
        int rowsUpdated = 0;
        switch (uriType) {
            case CONTACTS:
                rowsUpdated = ContactsHelper.getHelper(getContext()).update(values, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = ContactsHelper.getHelper(getContext()).update(values, BaseColumns._ID + "=" + id,
                            null);
                } else {
                    // For example, contacts/42 with selection "starred=1" updates rows matching
                    // "_id=42 AND (starred=1)", with the caller's selectionArgs bound to the
                    // selection's own placeholders.
                    rowsUpdated = ContactsHelper.getHelper(getContext()).update(values, BaseColumns._ID + "=" + id
                            + " AND (" + selection + ")", selectionArgs);
                }
                break;
            case CONTACTS_PROFILE:
                rowsUpdated = ContactsProfileHelper.getHelper(getContext()).update(values, selection, selectionArgs);
                break;
            case CONTACTS_PROFILE_ID:
                // Profile-id updates compare the path segment with user_id, so contactsprofile/7
                // updates rows whose user_id is 7, not the row whose _ID is 7.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = ContactsProfileHelper.getHelper(getContext()).update(values, "user_id=" + id,
                            null);
                } else {
                    rowsUpdated = ContactsProfileHelper.getHelper(getContext()).update(values, "user_id=" + id
                            + " AND (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
        // As in delete, observers are notified regardless of rowsUpdated.
        notifyUris();
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public String getType(Uri uri) {
        // Only the plain contacts URI and the contacts id URI have a MIME type; profile and list
        // URIs throw here, though query still accepts them.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                return "vnd.android.cursor.dir/vnd.galrerel.contacts";
            case CONTACTS_ID:
                return "vnd.android.cursor.item/vnd.galrerel.contacts";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Notifies a fixed list of contacts sub-URIs so that any open list cursor whose notification
     * URI equals one of them reloads after a write. A list path missing from this list, such as
     * the G+ and Facebook invite lists, gets no notification from this method, so a new list path
     * has to be added here to be refreshed by it.
     */
    private void notifyUris() {
        Uri notifyUri = Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_ALL);

        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_GALREREL), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_GALREREL_ALPHABETIC), null);
        // The contactsall URI is notified here like the other list URIs.
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_ALL), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_STARRED), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_SMS_INVITE), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_MAIL_INVITE), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_MESSAGE), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_MESSAGE_STARRED), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_INCOMING_LIST), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_OUTGOING_LIST), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_ADDRESSBOOK_INVITE_LIST), null);
        // The search variant and the group list are notified last; within this method the order of
        // the calls has no other effect.
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_ALL_AND_SEARCH_V2), null);
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, ContactProvider.PATH_SEGMENT_GALREREL_AND_GROUPS), null);
    }
}
