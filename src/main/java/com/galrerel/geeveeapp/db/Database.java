/*
 * Holds the process-wide SQLite connection that every helper subclass reads and writes through,
 * opened by the first helper constructed. The transaction calls act on that one connection. A
 * caller brackets any helper writes with beginTrans, then commitTrans if the writes should be
 * kept, then endTrans, normally in a finally block.
 */
package com.galrerel.geeveeapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the db.helper singletons. All helpers share one DatabaseOpenHelper and so one
 * connection: the static transaction calls cover the writes of every helper made on the same
 * thread, as ContactSyncAdapter does around its contact, phone and email batches.
 */
public class Database {

	private static DatabaseOpenHelper openHelper;

	/**
	 * Both point at the same connection once it is open for writing; databaseRO is used for the
	 * reads.
	 */
	protected static SQLiteDatabase database;
	protected static SQLiteDatabase databaseRO;

	protected Database(Context ctx) {
		open(ctx);
	}

	/**
	 * Opens the shared database on first use; later helpers reuse it, whatever Context they pass.
	 */
	private static synchronized void open(Context ctx) {
		if (openHelper == null) {
			// The application Context is kept when there is one, so the open helper does not hold
			// on to the Activity or Service that happened to create it first.
			Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			openHelper = new DatabaseOpenHelper(appContext);
			database = openHelper.getWritableDatabase();
			databaseRO = openHelper.getReadableDatabase();
		}
	}

	/**
	 * Every beginTrans needs a matching endTrans; the writes are kept only if commitTrans ran in
	 * between.
	 */
	public static void beginTrans() {
		database.beginTransaction();
	}

	public static void commitTrans() {
		database.setTransactionSuccessful();
	}

	public static void endTrans() {
		database.endTransaction();
	}

	public static boolean inTrans() {
		return database.inTransaction();
	}
}
