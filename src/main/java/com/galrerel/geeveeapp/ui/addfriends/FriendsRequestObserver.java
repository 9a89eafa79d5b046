/*
 * Watches the provider URI "contactsincominglist". On each change it recounts incoming GalreRel
 * friend requests, updates the tab badge, and adds or removes the friend-request tab on
 * AddFriendsActivity. A tab count of 5 is read as the request tab being present, and 4 as absent.
 * Nothing is observed until observe is called.
 */
package com.galrerel.geeveeapp.ui.addfriends;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.addfriends.fragments.FriendsRequestFragment;
import com.galrerel.geeveeapp.utils.TabsUtil;

public class FriendsRequestObserver extends ContentObserver {

    private ActionBar.Tab tabView;
    private AddFriendsActivity mContext;

    public FriendsRequestObserver(Handler handler, ActionBar.Tab tabView, AddFriendsActivity finalMContext) {
        // The handler decides which thread onChange runs on.
        super(handler);
        this.tabView = tabView;
        mContext = finalMContext;
    }

    public void observe(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // false means only changes notified for this exact URI reach onChange, not those for its
        // descendants.
        resolver.registerContentObserver(Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsincominglist"),
                false, this);
    }


    @Override
    public void onChange(boolean selfChange) {
        updateInvitesNumbers();
    }

    private void updateInvitesNumbers() {
        int count = ContactsHelper.getHelper(mContext).countGalreRelContactsIncoming();
        TabsUtil.updateTabBadge(tabView, count);

        // Removal is delayed 500 ms on a new Handler, which posts to the looper of the thread
        // running onChange. Exceptions are printed and the tab stays.
        if (count == 0 && mContext.getmTabsAdapter().getCount() == 5) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mContext.removeFriendRequestTab();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },500);
        }else if (count > 0 && mContext.getmTabsAdapter().getCount() == 4) {
            // Adding the tab is posted to the UI thread, and exceptions are swallowed, leaving the
            // tab count at 4.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mContext.getmTabsAdapter().addTab(tabView, FriendsRequestFragment.class, null, 0);
                } catch (Exception e) {
                }
            }
            });
            }
    }
}
