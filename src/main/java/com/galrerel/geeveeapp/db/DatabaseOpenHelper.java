/*
 * Creates, upgrades and opens the app's SQLite database by handing each step to the static
 * onCreate and onUpgrade methods of the per-table schema classes. SQLiteOpenHelper calls onCreate
 * when the file does not exist and onUpgrade when the stored version is below DATABASE_VERSION,
 * then onOpen on every open. Each table class holds its own SQL, so a new table has to be added to
 * both lists.
 */
package com.galrerel.geeveeapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrerel.geeveeapp.db.schema.AccessNumberTable;
import com.galrerel.geeveeapp.db.schema.AccessNumberXPrefixTable;
import com.galrerel.geeveeapp.db.schema.AccountTable;
import com.galrerel.geeveeapp.db.schema.BroadcastMessagesTable;
import com.galrerel.geeveeapp.db.schema.BroadcastUsersTable;
import com.galrerel.geeveeapp.db.schema.BroadcastsTable;
import com.galrerel.geeveeapp.db.schema.CallContactsTable;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.db.schema.ChatContactsTable;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ChatsTable;
import com.galrerel.geeveeapp.db.schema.ContactsProfileTable;
import com.galrerel.geeveeapp.db.schema.ContactsSearchTempTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.db.schema.CountryTableV2;
import com.galrerel.geeveeapp.db.schema.EmailsTable;
import com.galrerel.geeveeapp.db.schema.EventsTable;
import com.galrerel.geeveeapp.db.schema.MyLocationsTable;
import com.galrerel.geeveeapp.db.schema.PhonesTable;
import com.galrerel.geeveeapp.db.schema.PrivacySettingsTable;
import com.galrerel.geeveeapp.db.schema.RatesTable;
import com.galrerel.geeveeapp.db.schema.TrackingInfoTable;
import com.galrerel.geeveeapp.db.schema.WeatherTable;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Changing this name makes Android create a fresh, empty database under the new name instead
	 * of upgrading the old file.
	 */
	private static final String DATABASE_NAME = "galrerel_v2.db";

	/**
	 * Compared with the version stored in the file: a device at 67 gets onUpgrade(db, 67, 68).
	 * Leaving the number unchanged keeps schema edits from reaching existing installs, and a lower
	 * number makes the default onDowngrade throw.
	 */
	private static final int DATABASE_VERSION = 68; // @important : don't forget to increment

	/**
	 * DatabaseOpenHelper constructor.
	 * 
	 * @param context
	 */
	public DatabaseOpenHelper(Context context) {
		// The null factory selects default cursors, and the file is not opened until a database is
		// first requested.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// ---------------------------------------------
	/** DATABASE MANAGEMENT **/
	// ---------------------------------------------

	@Override
	public void onCreate(SQLiteDatabase db) {
		/** CREATE **/
		AccountTable.onCreate(db);
		// These run in order inside the helper's transaction, so a failure in any of them rolls
		// back every table created before it.
		ChatMessagesTable.onCreate(db);
		MyLocationsTable.onCreate(db);
		CountryTableV2.onCreate(db);
		ContactsTable.onCreate(db);
		ContactsProfileTable.onCreate(db);
		PhonesTable.onCreate(db);
		EmailsTable.onCreate(db);
		CallTable.onCreate(db);
		CallContactsTable.onCreate(db);
		AccessNumberTable.onCreate(db);
		AccessNumberXPrefixTable.onCreate(db);
		ChatsTable.onCreate(db);
		ChatContactsTable.onCreate(db);
		WeatherTable.onCreate(db);
		PrivacySettingsTable.onCreate(db);
		TrackingInfoTable.onCreate(db);
		BroadcastsTable.onCreate(db);
		BroadcastUsersTable.onCreate(db);
		BroadcastMessagesTable.onCreate(db);
		ContactsSearchTempTable.onCreate(db);
		EventsTable.onCreate(db);
		RatesTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/** UPGRADE **/
		AccountTable.onUpgrade(db, oldVersion, newVersion);
		// Every table gets the same version pair and must decide which of its steps apply; a jump
		// such as 60 to 68 arrives as one call.
		ChatMessagesTable.onUpgrade(db, oldVersion, newVersion);
		MyLocationsTable.onUpgrade(db, oldVersion, newVersion);
		CountryTableV2.onUpgrade(db, oldVersion, newVersion);
		ContactsTable.onUpgrade(db, oldVersion, newVersion);
		ContactsProfileTable.onUpgrade(db, oldVersion, newVersion);
		PhonesTable.onUpgrade(db, oldVersion, newVersion);
		EmailsTable.onUpgrade(db, oldVersion, newVersion);
		CallTable.onUpgrade(db, oldVersion, newVersion);
		CallContactsTable.onUpgrade(db, oldVersion, newVersion);
		AccessNumberTable.onUpgrade(db, oldVersion, newVersion);
		AccessNumberXPrefixTable.onUpgrade(db, oldVersion, newVersion);
		ChatsTable.onUpgrade(db, oldVersion, newVersion);
		ChatContactsTable.onUpgrade(db, oldVersion, newVersion);
		WeatherTable.onUpgrade(db, oldVersion, newVersion);
		PrivacySettingsTable.onUpgrade(db, oldVersion, newVersion);
		TrackingInfoTable.onUpgrade(db, oldVersion, newVersion);
		BroadcastsTable.onUpgrade(db, oldVersion, newVersion);
		BroadcastUsersTable.onUpgrade(db, oldVersion, newVersion);
		BroadcastMessagesTable.onUpgrade(db, oldVersion, newVersion);
		ContactsSearchTempTable.onUpgrade(db, oldVersion, newVersion);
		EventsTable.onUpgrade(db, oldVersion, newVersion);
		RatesTable.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db)  {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable automatic indexing
			db.execSQL("PRAGMA automatic_index = on;");
		}
	}



}
