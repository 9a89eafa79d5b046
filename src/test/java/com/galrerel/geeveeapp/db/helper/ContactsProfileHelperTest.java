/*
 * Checks that the friends list filter of ContactsHelper matches a saved friend's accented display
 * name when it is searched without accents. The contact and its profile are linked by user id
 * 5150, and rows left by earlier tests are removed first.
 */
package com.galrerel.geeveeapp.db.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.schema.ContactsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProfileHelperTest {

    /**
     * The helpers are singletons that keep the database of the first test that used them, so the
     * rows earlier tests left are cleared first.
     */
    @Before
    public void clearTables() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContactsHelper.getHelper(ctx).delete(null, null);
        ContactsProfileHelper.getHelper(ctx).delete(null, null);
    }

    @Test(timeout = 60000)
    public void savedFriendIsFoundByTheFriendsListFilterWithoutAccents() {
        Context ctx = RuntimeEnvironment.getApplication();
        Contact friend = new Contact();
        friend.setUserId(5150);
        friend.setGalreRelId("jose");
        friend.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
        ContactsHelper.getHelper(ctx).insertContact(friend);
        ContactProfile profile = new ContactProfile();
        profile.setUserId(5150);
        profile.setDisplayName("José Núñez");
        ContactsProfileHelper.getHelper(ctx).insertProfile(profile);

        // The query text has no accents, while the stored name has them.
        Cursor c = ContactsHelper.getHelper(ctx).getContactListForFriendsList("Jose Nunez", true, false);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The grouping_id column carries the friend's user id.
        assertEquals(5150, c.getLong(c.getColumnIndex("grouping_id")));
        // The name comes back with its accents, as stored.
        assertEquals("José Núñez", c.getString(c.getColumnIndex("display_name")));
        c.close();
    }
}
