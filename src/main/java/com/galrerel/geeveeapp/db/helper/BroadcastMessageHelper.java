/*
 * Gives the broadcast_messages table the same access pattern as the broadcasts helper: queries go
 * through SQLiteQueryBuilder on databaseRO, and insert, update and delete go to the inherited
 * database handle, all through one shared instance from getHelper.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;

public class BroadcastMessageHelper extends Database {

    private static BroadcastMessageHelper _helper = null;
    
    private BroadcastMessageHelper(Context ctx) {
        super(ctx);
    }
    
    public static BroadcastMessageHelper getHelper(Context context) {
        if (_helper == null) {
            _helper = new BroadcastMessageHelper(context);
        }
        return _helper;
    }


    /**
     * The returned cursor is left open, and the caller must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("broadcast_messages");
        return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null,sortOrder);
    }

    public int delete(String where, String[] args) {
        return database.delete("broadcast_messages", where, args);
    }

    /**
     * Synchronized on this instance so that updates through it never overlap; insert and delete
     * are not synchronized.
     */
    synchronized public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return database.update("broadcast_messages", values, whereClause, whereArgs);
    }

    public long insert(ContentValues values) {
        return database.insert("broadcast_messages", null,values);
    }
   
}
