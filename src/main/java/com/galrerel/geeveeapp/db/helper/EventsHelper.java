/*
 * Wraps the event_messages table with plain insert, update, delete and query calls, plus a count
 * check that tells callers whether any event rows are waiting. Queries use the read-only handle
 * and writes use the writable one, both from Database, and getHelper hands out one shared
 * instance.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;

public class EventsHelper extends Database {

	private static EventsHelper eventsHelper;

	/**
	 * Protected rather than private, so subclasses can still create instances outside getHelper.
	 */
	protected EventsHelper(Context ctx) {
		super(ctx);
	}

	public synchronized static EventsHelper getHelper(Context ctx) {

		if (eventsHelper == null) {
			eventsHelper = new EventsHelper(ctx);
		}
		return eventsHelper;

	}

	public int update(ContentValues values, String selection, String[] selectionArgs) {
		return database.update("event_messages", values, selection, selectionArgs);
	}

	public long insert(ContentValues values) {
		return database.insert("event_messages", null, values);
	}

	public int delete(String selection, String[] selectionArgs) {
		return database.delete("event_messages", selection, selectionArgs);
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("event_messages");

		return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public boolean hasEventsPending() {

		boolean has = false;
		String sql = "SELECT COUNT(*) FROM event_messages";

		Cursor c = databaseRO.rawQuery(sql, null);
		// COUNT(*) always yields exactly one row, so has is true exactly when the table holds at
		// least one event.
		if (c.moveToFirst()) {
			if (c.getInt(0) > 0) {
				has = true;
			} else {
				has = false;
			}
		}

		c.close();

		return has;
	}

}
