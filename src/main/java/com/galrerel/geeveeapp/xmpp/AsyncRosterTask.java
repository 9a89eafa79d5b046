/*
 * Fetches the user's roster over REST and reconciles it into the local contacts, profiles, chats
 * and messages stores, then records roster preferences. run() registers a listener on
 * MeRestConsumer, calls getRoster() while holding mLockObject and waits on it. The success
 * callback processes the response on a new thread, the error callback runs inline, and both end by
 * notifying mLockObject so run() can return. Processing handles three arrays in order: roster
 * entries (subscription mapping, then removal or profile update), not_contacts (inserted as
 * DELETED) and mucs (group chat rows, member rows and advice messages). Because start() calls
 * run() directly, all of this blocks the caller's thread until that notify.
 */
package com.galrerel.geeveeapp.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ChatsTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.AsyncModifyAddressBookContacts;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncRosterTask extends Thread {

  private static final String LOG_TAG = AsyncRosterTask.class.getSimpleName();
  private Context mContext;
  /**
   * Monitor shared by run() and both listener callbacks: run() waits on it, and each callback
   * notifies it once its work has finished.
   */
  final Object mLockObject = new Object();
  /**
   * Roster timestamp that either callback writes to preferences, but only when it is greater than
   * zero.
   */
  private long stamp;

  public AsyncRosterTask(Context context, long timestamp) {
    mContext = context;
    setName("RosterThread");
    setPriority(Thread.MIN_PRIORITY);
    this.stamp = timestamp;

    Logger.i("Runnable " + LOG_TAG, "Process created");
  }

  /**
   * Calls run() on the current thread instead of Thread.start(), so no new thread is spawned here
   * and the caller blocks until the REST response has been handled.
   */
  @Override
  public void start() {
    run();
  }

  public void run() {

    Logger.i("Runnable " + LOG_TAG, "Process running");

    MeRestConsumer rest = new MeRestConsumer(mContext, null);
    RestConsumerListener listener = new RestConsumerListener() {

      @Override
      public void responseSuccess(final Object response) {
        // Moves roster processing off the callback's thread; this worker, not the callback, later
        // notifies mLockObject.
        new Thread(new Runnable() {

          @Override
          public void run() {

            // Assumes the response is a JSONObject; when it has no "data" object all parsing is
            // skipped and only the final preference updates and notifications run.
            JSONObject data = ((JSONObject) response).optJSONObject("data");

            if (data != null) {

              // Obtengo la lista de contactos desde el obj data
              JSONArray roster = data.optJSONArray("roster");
              int i;
              // Inner join, so a contact without a matching contacts_profile row returns no row
              // and is handled as a new contact.
              String table = "contacts INNER JOIN contacts_profile ON contacts.user_id = contacts_profile.user_id";
              String[] proj = { "subscription_status", "profile_status", "friends_since", "starred" };
              String sel = "contacts.user_id=?";
              // Reused for every roster entry; its single argument is overwritten with the entry's
              // user id before each query.
              String[] selArgs = { "" };

              // Itero sobre la lista de JSON de contactos
              for (i = 0; roster != null && i < roster.length(); i++) {
                JSONObject o = roster.optJSONObject(i);
                String jid = o.optString("jid");
                String subs = o.optString("subs");
                // Local part of the JID, e.g. "123@host/res" gives "123"; a non-numeric value
                // makes the later Long.parseLong calls throw.
                String userid = StringUtils.parseName(jid);

                Cursor mCursor;
                int subscriptionStatus;

                // from and none_pending_in become INCOMING, to and none_pending_out become
                // OUTGOING, and both stays BOTH; any other value, including the empty string
                // optString returns when "subs" is missing, yields -1, which is treated as a
                // removal.
                if (subs.equals("from"))
                  subscriptionStatus = ContactsTable.SubscriptionStatus.INCOMING;
                else if (subs.equals("none_pending_in"))
                  subscriptionStatus = ContactsTable.SubscriptionStatus.INCOMING;
                else if (subs.equals("to"))
                  subscriptionStatus = ContactsTable.SubscriptionStatus.OUTGOING;
                else if (subs.equals("none_pending_out"))
                  subscriptionStatus = ContactsTable.SubscriptionStatus.OUTGOING;
                else if (subs.equals("both"))
                  subscriptionStatus = ContactsTable.SubscriptionStatus.BOTH;
                else
                  subscriptionStatus = -1;

                // Removal path: the contact is either downgraded or deleted, and its chat and
                // messages keyed by the full JID are removed in either case.
                if (subscriptionStatus == -1) {

                  // Address-book contacts keep their row, reset only to NONE and offline; other
                  // contacts lose both their contacts and contacts_profile rows.
                  if (ContactsHelper.getHelper(mContext).isAddressBookContact(userid)) {

                    // no revolvemos el baseline, solo tengo que
                    // dejarlo
                    // con con subs_status=none
                    ContentValues cv = new ContentValues();
                    cv.put("subscription_status", ContactsTable.SubscriptionStatus.NONE);
                    cv.put("online_status", 0);
                    mContext.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, cv,
                        "user_id=?", new String[] { userid });

                  } else {
                    // El contacto marcado para eliminar no existe en la
                    // agenda
                    mContext.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS,
                        "user_id=?", new String[] { userid });

                    mContext.getContentResolver().delete(ContactProvider.CONTENT_URI_CONTACTS_PROFILE,
                        "user_id=?", new String[] { userid });

                  }
                  // Borrar el chat asociado a el contacto
                  mContext.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "xmpp_user=?",
                      new String[] { jid });

                  // Borrar los mensajes asociados a el contacto
                  mContext.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES,
                      "xmpp_user=?", new String[] { jid });

                  // Queues the address-book change on the shared serial executor with the argument
                  // 3, after the database rows are already gone.
                  SerialExecutor.getInstance().execute(
                      new AsyncModifyAddressBookContacts(mContext, Long.parseLong(userid), 3));

                } else {

                  // Los datos que devolvemos de la DB
                  Contact c = null;
                  int subs_status = 0;
                  int profile_status = 0;
                  int starred = 0;
                  long since = 0;

                  selArgs[0] = userid;

                  // Reads the stored subscription, profile status, star flag and friends-since for
                  // this user.
                  mCursor = ContactsHelper.getHelper(mContext).query(table, proj, sel, selArgs, null);

                  // No stored row: parseProfileObject inserts a new contact and profile from the
                  // entry's "profile" object, and the locals stay 0, so the contact then follows
                  // the profile-status-0 path below.
                  if (mCursor.moveToFirst() == false) // El cursor devuelve
                    // nulo (no existe el
                    // contacto)
                    c = parseProfileObject(o, true, true);
                  else {
                    subs_status = mCursor.getInt(mCursor.getColumnIndex("subscription_status"));
                    profile_status = mCursor.getInt(mCursor.getColumnIndex("profile_status"));
                    starred = mCursor.getInt(mCursor.getColumnIndex("starred"));

                    if ((mCursor.getColumnIndex("friends_since")) > -1) {
                      since = mCursor.getLong(mCursor.getColumnIndex("friends_since"));
                    }

                    // Profile status 0 or 1 reparses the full profile without inserting, and
                    // status 2 builds a minimal contact with only id, subscription and photo path;
                    // any other status leaves c null, so the entry is skipped.
                    if ((profile_status == 1) || (profile_status == 0)) {
                      c = parseProfileObject(o, false, true);
                    } else if (profile_status == 2) {
                      c = new Contact();
                      c.setUserId(Long.parseLong(userid));
                      c.setSubscriptionStatus(subs_status);
                      c.setProfile(new ContactProfile());
                      // parseImagePath reads the roster entry itself, not its "profile" object.
                      c.getProfile().setBasePhotoUri(parseImagePath(o));
                    }
                  }
                  mCursor.close();
                  if (c != null) {
                    // Stored values override what parsing produced, so the branches below compare
                    // the roster status against the database state.
                    c.getProfile().setProfileStatus(profile_status);
                    c.setSubscriptionStatus(subs_status);
                    c.setStarred(starred == 1);

                    // A stored friends_since of 0 means none was recorded, so it defaults to now.
                    if (since == 0) {
                      since = new Date().getTime();
                    }
                    // Contato que ya mande para persistir, que no ha sido actualizado
                    if (c.getProfile().getProfileStatus() == 0) {
                      // Actualizo el subscription_status si no contradice los outgoing de la tabla y el roster
                      if (modifySubscriptionStatus(c.getSubscriptionStatus(), subscriptionStatus)) {
                        c.setSubscriptionStatus(subscriptionStatus);
                      }
                      // Status 0 always resets friends_since to now, ignoring the since value
                      // computed above.
                      c.setFriends_since(new Date().getTime());

                      // Profile status becomes 2 when a photo path exists and 3 otherwise, so on
                      // the next sync the entry goes through the image branch or is skipped.
                      if (c.getProfile().getBasePhotoUri() != null) {
                        c.getProfile().setProfileStatus(2);
                      } else {
                        c.getProfile().setProfileStatus(3);
                      }
                      ContactsHelper.getHelper(mContext)
                          .update(ContactsHelper.getHelper(mContext).composeValues(c), "user_id=" + c.getUserId(), null);
                      ContactsProfileHelper.getHelper(mContext).update(ContactsProfileHelper.getHelper(mContext).composeValues(c.getProfile()),
                          "user_id=" + c.getUserId(), null);
                    }
                    // Base Line almacenado
                    else if (c.getProfile().getProfileStatus() == 1) {

                      if (modifySubscriptionStatus(c.getSubscriptionStatus(), subscriptionStatus))
                        c.setSubscriptionStatus(subscriptionStatus);

                      // Status 1 keeps the stored friends_since, or now when none was stored; the
                      // contacts row is written before the profile status is advanced.
                      c.setFriends_since(since);
                      ContactsHelper.getHelper(mContext)
                          .update(ContactsHelper.getHelper(mContext).composeValues(c), "user_id=" + c.getUserId(), null);

                      if (c.getProfile().getBasePhotoUri() != null) {
                        c.getProfile().setProfileStatus(2);
                      } else {
                        c.getProfile().setProfileStatus(3);
                      }

                      ContactsProfileHelper.getHelper(mContext).update(ContactsProfileHelper.getHelper(mContext).composeValues(c.getProfile()),
                          "user_id=" + c.getUserId(), null);
                    }
                    // Imagen pendiente
                    else if (c.getProfile().getProfileStatus() == 2) {
                      // Status 2 writes the roster subscription directly whenever it differs from
                      // the stored one, then stores the photo path.
                      ContentValues cv = new ContentValues();

                      if (c.getSubscriptionStatus() != subscriptionStatus) {
                        cv.put("subscription_status", subscriptionStatus);
                        ContactsHelper.getHelper(mContext).update(cv, "user_id=" + c.getUserId(), null);
                      }
                      // Cleared so the profile-table update below does not carry the
                      // subscription_status column.
                      cv.clear();
                      cv.put("base_photo_uri", c.getProfile().getBasePhotoUri());

                      // A null photo path moves the profile to status 3; otherwise it stays at 2.
                      if (c.getProfile().getBasePhotoUri() == null)
                        cv.put("profile_status", 3);

                      ContactsProfileHelper.getHelper(mContext).update(cv, "user_id=" + c.getUserId(), null);
                    }
                    // Cualquier otro caso
                    else if (c.getSubscriptionStatus() != subscriptionStatus) {
                      // Only a change allowed by modifySubscriptionStatus is written, and only the
                      // subscription_status column.
                      if (modifySubscriptionStatus(c.getSubscriptionStatus(), subscriptionStatus)) {
                        c.setSubscriptionStatus(subscriptionStatus);
                        ContentValues cv = new ContentValues();
                        cv.put("subscription_status", subscriptionStatus);
                        ContactsHelper.getHelper(mContext).update(cv, "user_id=" + c.getUserId(), null);
                      }
                    }

                    // Sends a change notification every 30 entries (i = 30, 60, ...) so observers
                    // refresh during long rosters; this runs only for entries where c was built.
                    if ((i > 0) && ((i % 30) == 0)) {
                      mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
                      Logger.i("Runnable " + LOG_TAG, "Processing Notify to ContactProvider" + i);
                    }

                  }
                }
              }
              // After the loop, i equals the roster length, or 0 when there is no roster array.
              Logger.i("Runnable " + LOG_TAG, "Processed contacts: " + i);
              JSONArray notContacts = data.optJSONArray("not_contacts");

              if (notContacts != null) {

                for (i = 0; i < notContacts.length(); i++) {
                  JSONObject o = notContacts.optJSONObject(i);
                  String userid = o.optString("user_id");

                  // Users that hasContact reports are left untouched; the others are inserted with
                  // DELETED subscription and profile status 2 with a photo or 3 without.
                  if (!ContactsHelper.getHelper(mContext).hasContact(userid)) {
                    Contact c = ChatUtils.parseToContact(o);

                    c.setSubscriptionStatus(ContactsTable.SubscriptionStatus.DELETED);

                    if (c.getProfile().getBasePhotoUri() != null) {
                      c.getProfile().setProfileStatus(2);
                    } else {
                      c.getProfile().setProfileStatus(3);
                    }

                    c.setId(ContactsHelper.getHelper(mContext).insertContact(c));
                    c.getProfile().setId(ContactsProfileHelper.getHelper(mContext).insertProfile(c.getProfile()));

                  }
                }
              }
              Logger.i("Runnable " + LOG_TAG, "Processed not contacts: " + i);
              JSONArray mucs = data.optJSONArray("mucs");

              if (mucs != null) {
                Logger.i(getClass().getSimpleName(), mucs.toString());
                // Own user id as a string, used to exclude the local account from member rows and
                // to decide the room status.
                String myvoip = Long.toString(AccountHelper.getHelper(mContext).getAccount().getUser_id());
                for (i = 0; i < mucs.length(); i++) {
                  JSONObject o = mucs.optJSONObject(i);
                  // Room JID is the room id with the MUC bare address appended; it keys the chat,
                  // member and message rows.
                  String roomid = o.optString("room_id") + XMPPAdapter.MUC_BARE_ADDRESS;
                  String subject = o.optString("subject");
                  String owner = o.optString("owner");

                  JSONArray members = o.optJSONArray("members");
                  // Any exception while handling one room is logged with that room's JSON, and the
                  // loop continues with the next room.
                  try {
                    // Rooms with a missing or empty members array are skipped entirely, so no chat
                    // row is created for them.
                    if (members != null && members.length() > 0) {
                      int count = 0;
                      for (int j = 0; j < members.length(); j++) {
                        String member = members.optString(j);
                        if (!myvoip.equals(member)) {
                          ChatContactsHelper.getHelper(mContext).insertOrUpdateContactToGroup(roomid, member);
                          count++;
                        }
                      }
                      if (!myvoip.equals(owner)) {
                        ChatContactsHelper.getHelper(mContext).insertOrUpdateContactToGroup(roomid, owner);
                        count++;
                      }
                      // count is each non-self member, plus the owner when not the local user,
                      // plus one more; e.g. members [7, 9] with own id 9 and owner 5 gives 1 + 1 +
                      // 1 = 3, stored as room_count and shown in the participants message.
                      count++;

                      // The chat row and its two advice messages are created only for a room with
                      // no chat yet, while the member rows above are upserted on every sync.
                      if (!ChatsHelper.getHelper(mContext).existsChatForUser(roomid)) {

                        ContentValues values = new ContentValues();
                        values.put("is_room", true);
                        values.put("xmpp_user", roomid);
                        values.put("room_id", roomid);
                        values.put("room_original_subject", subject);
                        values.put("room_subject", subject);
                        values.put("owner", owner);
                        values.put("room_count", count);
                        values.put("has_image", false);
                        // Room status is OWNER when the local user owns the room and ACCEPTED
                        // otherwise.
                        values.put("status",myvoip.equals(owner)? ChatsTable.RoomStatus.OWNER:ChatsTable.RoomStatus.ACCEPTED);

                        ChatsHelper.getHelper(mContext).insert(values);

                        String mess =
                            GalreRelApplication.appContext.getResources().getString(R.string.chat_message_create_groupchat);
                        // Owner's display name replaces @user in both messages, and @group takes
                        // the room subject.
                        final String name = ContactsProfileHelper.getHelper(mContext).getProfile(owner).getDisplayName();
                        mess = mess.replace("@user", name);
                        mess = mess.replace("@group", subject);

                        // The same Mensaje is reused for the participants message, with only its
                        // date and content changed.
                        Mensaje m = new Mensaje(roomid, 0, mess, new Date().getTime(), 3);
                        m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
                        mContext.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES,
                            ChatMessagesHelper.getHelper(mContext).composeValues(m));

                        mess = GalreRelApplication.appContext.getResources().getString(R.string.chat_message_added_participants);
                        mess = mess.replace("@user", name);
                        mess = mess.replace("@n", String.valueOf(count));

                        m.setDate(new Date().getTime());
                        m.setContent(mess);
                        // Inserted through the helper rather than the content resolver to get its
                        // row id, which becomes the chat's last_message_id.
                        long rowid =
                            ChatMessagesHelper.getHelper(mContext).insert(ChatMessagesHelper.getHelper(mContext).composeValues(m));
                        ContentValues cv = new ContentValues();
                        cv.put("last_message_id", rowid);
                        mContext.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?",
                            new String[] { roomid });
                      }
                    }

                  } catch (Exception e) {
                    Logger.e(LOG_TAG, e.toString());
                    Logger.e(LOG_TAG, "JSONError in : " + o.toString());
                  }
                }
              }
            }

            // Runs whether or not "data" was present: it clears first-run, notifies chat-list and
            // contacts observers, saves the timestamp and marks the roster as run.
            if (Settings.getAppPrefs().getFirstRun())
              Settings.getAppPrefs().setFirstRun(false);

            mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), null);
            mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);

            if (stamp > 0) {
              Settings.getAppPrefs().setRosterTimestamp(stamp);
            }
            Settings.getAppPrefs().setRosterRunned(true);

            // Last step of the worker, so run() resumes only after all rows and preferences above
            // are written.
            synchronized (mLockObject) {
              mLockObject.notify();
            }
          }
        }).start();

      }

      @Override
      public void responseError(RestUtils.RestError e) {

        // Error path clears first-run and saves the timestamp like the success path, but does not
        // set the roster-run flag or send change notifications.
        if (Settings.getAppPrefs().getFirstRun())
          Settings.getAppPrefs().setFirstRun(false);

        if (stamp > 0) {
          Settings.getAppPrefs().setRosterTimestamp(stamp);
        }

        synchronized (mLockObject) {
          mLockObject.notify();
        }
      }
    };
    rest.setmListener(listener);
    // getRoster() is called while holding the lock, so a callback on another thread cannot notify
    // before wait() releases it, and the wake-up is not lost.
    synchronized (mLockObject) {
      rest.getRoster();
      try {
        mLockObject.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Returns null when the entry has no "profile" object or both flags are false; otherwise it
   * parses the profile, and with insert set it stores new contact and profile rows with
   * friends_since set to now and copies the generated ids back.
   */
  private Contact parseProfileObject(JSONObject object, boolean insert, boolean update) {
    Contact c = null;
    JSONObject o = object.optJSONObject("profile");

    if (o == null) {
      c = null;
    } else if (update || insert) {
      c = ChatUtils.parseToContact(o);

      if (insert) {
        if (c != null) {
          c.setFriends_since(new Date().getTime());

          c.setId(ContactsHelper.getHelper(mContext).insertContact(c));
          c.getProfile().setId(ContactsProfileHelper.getHelper(mContext).insertProfile(c.getProfile()));
        }
      }
    }
    return c;
  }

  /**
   * Returns a base photo path only when has_picture is true: the "small" value with "_90x90.jpg"
   * removed, e.g. "abc_90x90.jpg" gives "abc"; a "null" string or a missing "pictures" object
   * (caught exception) gives null.
   */
  private String parseImagePath(JSONObject o) {
    String base_image_path = null;
    boolean optBoolean = o.optBoolean("has_picture");
    try {
      if (optBoolean) {
        base_image_path = o.optJSONObject("pictures").optString("small");
        if (base_image_path.equals("null")) {
          base_image_path = null;
        } else {
          base_image_path = base_image_path.replace("_90x90.jpg", "");
        }
      }
    } catch (Exception e) {
      base_image_path = null;
    }

    return base_image_path;
  }

  /**
   * Returns false only when the current status is BOTH and the new one is INCOMING or OUTGOING;
   * e.g. BOTH to OUTGOING is refused, while INCOMING to BOTH or BOTH to NONE is allowed.
   */
  public static boolean modifySubscriptionStatus(int actualstatus, int newstatus) {

    // Si el actual es both, no se cambia a incoming ni a outgoing
    if (actualstatus == ContactsTable.SubscriptionStatus.BOTH) {
      // Cuando le mando un mensaje a un contacto mi status cambia a outgoing
      // Pero mi amigo a mi status sigue siendo both
      if ((newstatus == ContactsTable.SubscriptionStatus.INCOMING) || (newstatus == ContactsTable.SubscriptionStatus.OUTGOING)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Equal to itself, to any Thread with the same name and to any AsyncRosterTask, so all roster
   * tasks, each named RosterThread, compare equal; the argument is cast to Thread, so a non-Thread
   * argument throws ClassCastException.
   */
  @Override
  public boolean equals(Object o) {

    if (this == o)
      return true;
    // has same thread name
    if (this.getName().equals(((Thread) o).getName()))
      return true;

    return o instanceof AsyncRosterTask;
  }
}
