/*
 * Keeps the user's privacy and notification preferences as a single row in the privacysettings
 * table. getPrivacySettings reads that row into a PrivacySettings object; when the table is empty
 * it stores and returns the defaults from getDefault, so later reads find a row.
 * updatePrivacySettings rewrites rows with the same column set that addPrivacySettings inserts,
 * and both must stay in step with the columns read back. Booleans are written as SQLite integers
 * and read back by comparing with 1, and getHelper hands out one shared instance.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.PrivacySettings;

public class PrivacySettingsHelper extends Database {

	private static PrivacySettingsHelper privacySettingsHelper;

	/**
	 * Need to make constructors private, so that you can have only one instance
	 * here
	 */
	private PrivacySettingsHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Creates the instance on the first call, and the Context from that call is the one kept.
	 */
	public synchronized static PrivacySettingsHelper getHelper(Context ctx) {
		if (privacySettingsHelper == null) {
			privacySettingsHelper = new PrivacySettingsHelper(ctx);
		}
		return privacySettingsHelper;

	}

	public int update(ContentValues values, String selection, String[] selectionArgs) {
		return database.update("privacysettings", values, selection, selectionArgs);
	}

	public long insert(ContentValues values) {
		return database.insert("privacysettings", null, values);
	}

	public int delete(String selection, String[] selectionArgs) {
		return database.delete("privacysettings", selection, selectionArgs);
	}

	/**
	 * The where clause is null, so every row in the table receives these values. Returns the
	 * number of rows changed, which is 0 while the table is still empty; addPrivacySettings or
	 * getPrivacySettings must create the row first.
	 */
	public int updatePrivacySettings(PrivacySettings p) {
		ContentValues cv = new ContentValues();
		// ContentValues stores each boolean as 1 or 0 in SQLite, which is what getPrivacySettings
		// compares against.
		cv.put("find_me_by_name", p.isFind_me_by_name());
		cv.put("find_me_by_email", p.isFind_me_by_email());
		cv.put("find_me_by_phone_number", p.isFind_me_by_phone_number());
		cv.put("chat_show_read_receipt", p.isChat_show_read_receipt());
		cv.put("chat_show_me_when_online", p.isChat_show_me_when_online());
		// location_show is text holding an enum name, such as the one getDefault produces from
		// LocationShow.real.
		cv.put("location_show", p.getLocation_show());
		cv.put("profile_show_mutual_friends", p.isProfile_show_mutual_friends());
		cv.put("profile_show_hometown", p.isProfile_show_hometown());
		cv.put("profile_show_gender", p.isProfile_show_gender());
		cv.put("profile_show_extended", p.isProfile_show_extended());
		cv.put("dob_show_year", p.isDob_show_year());
		cv.put("allow_push_notifications", p.isAllow_push_notifications());
		cv.put("allow_push_sounds", p.isAllow_push_sounds());
		cv.put("allow_message_preview", p.isAllow_message_preview());
		cv.put("allow_group_message_preview", p.isAllow_group_message_preview());
		cv.put("allow_friend_preview", p.isAllow_friend_preview());
		cv.put("allow_push_vibration", p.isAllow_push_vibration());
		cv.put("only_allow_calls_over_wifi", p.isOnly_allow_calls_over_wifi());
		cv.put("only_download_media_on_click", p.isOnly_download_media_on_click());

		return update(cv, null, null);
	}

	/**
	 * Inserts a new row whether or not one exists, and returns its row id or -1 if the insert
	 * fails. A second row would be ignored by getPrivacySettings, which reads only the first.
	 */
	public long addPrivacySettings(PrivacySettings p) {

		ContentValues cv = new ContentValues();

		cv.put("find_me_by_name", p.isFind_me_by_name());
		cv.put("find_me_by_email", p.isFind_me_by_email());
		cv.put("find_me_by_phone_number", p.isFind_me_by_phone_number());
		cv.put("chat_show_read_receipt", p.isChat_show_read_receipt());
		cv.put("chat_show_me_when_online", p.isChat_show_me_when_online());
		cv.put("location_show", p.getLocation_show());
		cv.put("profile_show_mutual_friends", p.isProfile_show_mutual_friends());
		cv.put("profile_show_hometown", p.isProfile_show_hometown());
		cv.put("profile_show_gender", p.isProfile_show_gender());
		cv.put("profile_show_extended", p.isProfile_show_extended());
		cv.put("dob_show_year", p.isDob_show_year());
		cv.put("allow_push_notifications", p.isAllow_push_notifications());
		cv.put("allow_push_sounds", p.isAllow_push_sounds());
		cv.put("allow_message_preview", p.isAllow_message_preview());
		cv.put("allow_group_message_preview", p.isAllow_group_message_preview());
		cv.put("allow_friend_preview", p.isAllow_friend_preview());
		cv.put("allow_push_vibration", p.isAllow_push_vibration());
		cv.put("only_allow_calls_over_wifi", p.isOnly_allow_calls_over_wifi());
		cv.put("only_download_media_on_click", p.isOnly_download_media_on_click());
		return insert(cv);

	}

	/**
	 * True when the table holds at least one row.
	 */
	public boolean hasPrivacySettings() {
		String query = "SELECT * FROM privacysettings";
		Cursor c = databaseRO.rawQuery(query, null);

		return !(c == null || c.getCount() == 0);
	}

	public PrivacySettings getPrivacySettings() {
		PrivacySettings p = new PrivacySettings();
		String query = "SELECT * FROM privacysettings";
		Cursor c = databaseRO.rawQuery(query, null);

		// Only the first row is read. Any stored value other than 1, including 0 and null, makes
		// the flag false.
		if (c != null && c.getCount() != 0) {
			if (c.moveToFirst()) {
				p.setAllow_friend_preview(c.getInt(c.getColumnIndex("allow_friend_preview")) == 1);
				p.setAllow_group_message_preview(c.getInt(c
						.getColumnIndex("allow_group_message_preview")) == 1);
				p.setAllow_message_preview(c.getInt(c.getColumnIndex("allow_message_preview")) == 1);
				p.setAllow_push_notifications(c.getInt(c.getColumnIndex("allow_push_notifications")) == 1);
				p.setAllow_push_sounds(c.getInt(c.getColumnIndex("allow_push_sounds")) == 1);
				p.setAllow_push_vibration(c.getInt(c.getColumnIndex("allow_push_vibration")) == 1);
				p.setChat_show_me_when_online(c.getInt(c.getColumnIndex("chat_show_me_when_online")) == 1);
				p.setChat_show_read_receipt(c.getInt(c.getColumnIndex("chat_show_read_receipt")) == 1);
				p.setDob_show_year(c.getInt(c.getColumnIndex("dob_show_year")) == 1);
				p.setFind_me_by_email(c.getInt(c.getColumnIndex("find_me_by_email")) == 1);
				p.setFind_me_by_name(c.getInt(c.getColumnIndex("find_me_by_name")) == 1);
				p.setFind_me_by_phone_number(c.getInt(c.getColumnIndex("find_me_by_phone_number")) == 1);
				p.setLocation_show(c.getString(c.getColumnIndex("location_show")));
				p.setOnly_allow_calls_over_wifi(c.getInt(c.getColumnIndex("only_allow_calls_over_wifi")) == 1);
				p.setOnly_download_media_on_click(c.getInt(c.getColumnIndex("only_download_media_on_click")) == 1);
				p.setProfile_show_extended(c.getInt(c.getColumnIndex("profile_show_extended")) == 1);
				p.setProfile_show_gender(c.getInt(c.getColumnIndex("profile_show_gender")) == 1);
				p.setProfile_show_hometown(c.getInt(c.getColumnIndex("profile_show_hometown")) == 1);
				p.setProfile_show_mutual_friends(c.getInt(c.getColumnIndex("profile_show_mutual_friends")) == 1);

			}
		} else {
			// On an empty table the defaults are both saved and returned, so the first read also
			// writes the row.
			p = getDefault();
			addPrivacySettings(p);
		}

		return p;
	}

	/**
	 * Every flag is true except dob_show_year and only_download_media_on_click, and location_show
	 * is set to the name of LocationShow.real.
	 */
	private PrivacySettings getDefault() {

		PrivacySettings p = new PrivacySettings();
		p.setAllow_friend_preview(true);
		p.setAllow_group_message_preview(true);
		p.setAllow_message_preview(true);
		p.setAllow_push_notifications(true);
		p.setAllow_push_sounds(true);
		p.setAllow_push_vibration(true);
		p.setChat_show_me_when_online(true);
		p.setChat_show_read_receipt(true);
		p.setDob_show_year(false);
		p.setFind_me_by_email(true);
		p.setFind_me_by_name(true);
		p.setFind_me_by_phone_number(true);
		p.setLocation_show(PrivacySettings.LocationShow.real.toString());
		p.setOnly_allow_calls_over_wifi(true);
		p.setOnly_download_media_on_click(false);
		p.setProfile_show_extended(true);
		p.setProfile_show_gender(true);
		p.setProfile_show_hometown(true);
		p.setProfile_show_mutual_friends(true);

		return p;
	}
}
