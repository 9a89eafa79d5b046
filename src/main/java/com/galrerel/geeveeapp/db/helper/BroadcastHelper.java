/*
 * Wraps the broadcasts table. query builds its SELECT with SQLiteQueryBuilder on databaseRO, while
 * insert, update and delete go straight to the inherited database handle. getBroadcast reads one
 * row by room id into a Broadcast object, and getBroadcastIncomingCounter counts the rows that
 * have one fixed type and status pair.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.schema.BroadcastsTable;

public class BroadcastHelper extends Database {

    private static BroadcastHelper _helper = null;
    
    private BroadcastHelper(Context ctx) {
        super(ctx);
    }
    
    /**
     * Creates the instance on first use; later calls return it whatever context they pass.
     */
    public static BroadcastHelper getHelper(Context context) {
        if (_helper == null) {
            _helper = new BroadcastHelper(context);
        }
        return _helper;
    }


    /**
     * No grouping or having clause is used; a null projection or selection means all columns or
     * all rows. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("broadcasts");
        return queryBuilder.query(databaseRO, projection, selection, selectionArgs, null, null,sortOrder);
    }

    public int delete(String where, String[] args) {
        return database.delete("broadcasts", where, args);
    }

    /**
     * Synchronized on this helper instance, so two update calls through it never overlap; insert
     * and delete take no such lock.
     */
    synchronized public int update(ContentValues values,String whereClause, String[] whereArgs) {
        return database.update("broadcasts", values, whereClause, whereArgs);
    }

    public long insert(ContentValues values) {
        return database.insert("broadcasts", null,values);
    }

    /**
     * Returns null when no row has that room id, and uses the first row when several do. The
     * projection from BroadcastsTable must include every column read below, since getColumnIndex
     * returns -1 for a column that is absent.
     */
    public Broadcast getBroadcast(String roomid){
        String selection = "broadcast_room_id=?";
        String selectionArgs[] = new String[]{roomid};
        Broadcast object = null;
        Cursor c = query(BroadcastsTable.getAllColumnsNames(), selection, selectionArgs, null);

        if (c.moveToFirst()){
            object = new Broadcast();
            object.setId(c.getLong(c.getColumnIndex("_id")));
            object.setDate(c.getLong(c.getColumnIndex("date")));
            object.setDuration(c.getLong(c.getColumnIndex("duration")));
            object.setConnectedUsers(c.getInt(c.getColumnIndex("connected_users")));
            object.setTotalUsers(c.getInt(c.getColumnIndex("total_users")));
            object.setType(c.getInt(c.getColumnIndex("type")));
            object.setStatus(c.getInt(c.getColumnIndex("status")));
            object.setOwnerJid(c.getString(c.getColumnIndex("broadcast_owner_jid")));
            object.setRoomId(c.getString(c.getColumnIndex("broadcast_room_id")));
            object.setXmlId(c.getString(c.getColumnIndex("broadcast_xml_id")));
            object.setSubject(c.getString(c.getColumnIndex("subject")));
        }
        c.close();
        return object;
    }

    public int getBroadcastIncomingCounter(){
        String sql = " SELECT COUNT(*)"
                + " FROM broadcasts"
                + " WHERE type=?"
                + " AND status=?";

        // The fixed type and status are bound as the strings "0" and "2".
        final String[] args = new String[] {
                String.valueOf(0),
                String.valueOf(2)
        };
        int counter = 0;
        final Cursor c = database.rawQuery(sql, args );
        // COUNT(*) always produces one row, so the result is 0 when nothing matches.
        if(c.moveToFirst()){
            counter = c.getInt(0);
        }
        c.close();
        return counter;
    }
   
}
