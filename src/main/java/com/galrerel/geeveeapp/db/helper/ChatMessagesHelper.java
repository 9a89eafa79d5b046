/*
 * Keeps one shared instance that reads and writes the chat_messages table, so callers can work
 * with messages without writing SQL. Most reads go through databaseRO and most writes through
 * database, both inherited from Database. A few updates go through the content resolver with
 * ChatProvider URIs, or call notifyChange after raw SQL, so observers of those URIs are told of
 * the change. composeValues turns a Mensaje into column values, and serializeRow turns the first
 * row of a cursor back into a Mensaje and closes that cursor. Methods that return a Cursor leave
 * closing it to the caller, while the count, lookup and boolean methods close their own.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Clase con todos los métodos que ahorran la necesidad de escribir
 * setencias SQL directamente desde las activities
 * Es un Singleton, por tanto para utilizar los métodos hay que obtener
 * una instancia de la clase.
 */
public class ChatMessagesHelper extends Database
{
	/**
	 * Created lazily by getHelper and then reused for the life of the process, so the context
	 * passed on the first call is the one that is kept.
	 */
	private static ChatMessagesHelper chatMessagesHelper = null;
	/**
	 * Used only to reach the content resolver, for the URI-based updates and the change
	 * notifications.
	 */
	private Context context;

	private ChatMessagesHelper (Context ctx)
	{
		super (ctx);
	    context = ctx;
	}

	/**
	 * Devuelve una instancia de la clase ChatMessagesHelper para poder hacer las llamadas
	 * Funciona como un singleton
	 * @param ctx Contexto de la aplicación
	 * @return Una instancia de la clase ChatMessagesHelper
	 */
	public static synchronized ChatMessagesHelper getHelper(Context ctx)
	{
		// Only the first call builds the instance, and the method is synchronized so two threads
		// cannot both see null. A context passed on any later call is ignored.
		if (chatMessagesHelper == null)
		{
			chatMessagesHelper = new ChatMessagesHelper (ctx);
		}
		return chatMessagesHelper;
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// A new builder is made on each call and bound to chat_messages only, so the caller's
		// selection and sort apply to this single table.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder ();

		// Define the table of the database
		queryBuilder.setTables ("chat_messages");

		return queryBuilder.query (databaseRO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, 
			String groupBy, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder ();

		// Define the table of the database
		queryBuilder.setTables ("chat_messages");

		// Same as the four-argument overload, except that groupBy is passed through; no HAVING
		// clause is set.
		return queryBuilder.query (databaseRO, projection, selection, selectionArgs, groupBy, null, sortOrder);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		// Runs the caller's SQL as given on databaseRO, so the SQL may name any table; the caller
		// must close the returned cursor.
		return databaseRO.rawQuery (sql, selectionArgs);
	}
	
	public int update(ContentValues values, String selection, String[] selectionArgs)
	{
		// Returns the number of rows changed. addOrUpdateProfileNotification relies on a result of
		// zero to decide that it must insert instead.
		return database.update ("chat_messages", values, selection, selectionArgs);
	}
	
	public long insert(ContentValues values)
	{
		// Returns the new row id. The null column hack means an empty ContentValues is passed
		// straight to the insert.
		return database.insert ("chat_messages", null, values);
	}
	
	public int delete(String selection, String[] selectionArgs)
	{
		return database.delete ("chat_messages", selection, selectionArgs);
	}
	
	public boolean contains(String xmlID)
	{
		String sql = "SELECT * FROM chat_messages WHERE xml_id=?";
		// The id is bound as a parameter, so its value is never spliced into the SQL text.
		Cursor c = databaseRO.rawQuery(sql, new String [] {xmlID});
		// Any match counts, so more than one row with the same xml_id still gives true.
		boolean ret = (c.getCount() > 0);
		c.close();
		
		return ret;
	}
	
	public ContentValues composeValues(Mensaje chatMessage)
	{		
		ContentValues values = new ContentValues ();

		// Null xml_id, content and path are left out rather than written as NULL. An update built
		// from these values therefore keeps the columns already stored.
		if (chatMessage.getXmlID() != null)
		{
			values.put ("xml_id", chatMessage.getXmlID ());
		}
		values.put ("xmpp_user", chatMessage.getUser());
		values.put ("direction", chatMessage.getEmisor());
		if (chatMessage.getContent() != null)
		{
			values.put ("content", chatMessage.getContent());
		}
		// A date of zero or less is left out in the same way, so on an update the stored date
		// stays unchanged.
		if (chatMessage.getDate() > 0)
		{
			values.put ("date", chatMessage.getDate());
		}
		values.put("status", chatMessage.getStatus());
		// Every composed row is written with selected reset to 0, whatever its previous value was.
		values.put("selected", 0);

		values.put("message_type", chatMessage.getType());
		if (chatMessage.getPath() != null)
		{
			values.put ("file_path", chatMessage.getPath());
		}
		values.put ("file_size", chatMessage.getSize ());
		values.put ("file_status", chatMessage.getFileStatus ());
		values.put ("file_progress", chatMessage.getProgress ());
		values.put ("file_thumb_path", chatMessage.getThumbPath ());
		values.put ("read_date", chatMessage.getReadDate ());
		values.put ("ttl", chatMessage.getTtl ());
		// The boolean is stored through ContentValues as an integer, and serializeRow reads it
		// back with a greater-than-zero test.
		values.put ("is_private", chatMessage.isPrivate ());
		values.put ("room_user_id", chatMessage.getRoomUser ());
		
		return values;		
	}
		
	private Mensaje serializeRow(Cursor c)
	{
		// Only the first row is read, so if several rows match a query the others are dropped. The
		// cursor is closed on both branches, so callers must not touch it afterwards.
		if (!c.moveToFirst ())
		{
			c.close ();
			return null;
		}
		else
		{
			long rowid = c.getLong (c.getColumnIndex("_id"));
			String xmlid = c.getString(c.getColumnIndex("xml_id"));
			String user = c.getString(c.getColumnIndex("xmpp_user"));
			int direction = c.getInt(c.getColumnIndex("direction"));
			int type = c.getInt(c.getColumnIndex("message_type"));
			int status = c.getInt(c.getColumnIndex("status"));
			String content = c.getString(c.getColumnIndex("content"));
			long size = c.getLong(c.getColumnIndex("file_size"));
			String path = c.getString(c.getColumnIndex("file_path"));
			String preview = c.getString(c.getColumnIndex("file_thumb_path"));
			int fileStatus = c.getInt(c.getColumnIndex("file_status"));
			long date = c.getLong(c.getColumnIndex("date"));
			long readdate = c.getLong(c.getColumnIndex("read_date"));
			int ttl = c.getInt(c.getColumnIndex("ttl"));
			// Any positive stored value counts as private, so both 1 and 2 become true.
			boolean isPrivate = c.getInt(c.getColumnIndex("is_private")) > 0;
			long room_user = c.getLong(c.getColumnIndex("room_user_id"));
			
			// Only user, direction, content, date and status go through the constructor; the other
			// columns are set with setters below.
			Mensaje mensaje = new Mensaje (user, direction, content, date, status);

			mensaje.setId(rowid);
			mensaje.setType(type);
			mensaje.setXmlID(xmlid);
			mensaje.setSize(size);
			mensaje.setPath(path);
			mensaje.setThumbPath(preview);
			mensaje.setFileStatus(fileStatus);
			mensaje.setReadDate(readdate);
			mensaje.setTtl(ttl);
			mensaje.setPrivate(isPrivate);
			mensaje.setRoomUser(room_user);
			
			
			c.close ();		
			return mensaje;
		}
	}
	
	public Cursor getFullTable()
	{
		String sql = "SELECT * FROM chat_messages";
		// Returns every row with no order; the caller must close the cursor.
		Cursor c = databaseRO.rawQuery (sql, new String[0]);
		return c;
	}
		
	public Mensaje getMessageByMessId(long messId)
	{
		String sql = "SELECT * FROM chat_messages WHERE _id=?";
		String[] paramsVal = new String[] { String.valueOf(messId) };
		Cursor c = databaseRO.rawQuery(sql, paramsVal);
		// Returns null when no row has this _id; the cursor is closed inside serializeRow either
		// way.
		return serializeRow (c);
	}
	
	public Mensaje getMessageByXmlId(String xmlId)
	{
		String sql = "SELECT * FROM chat_messages WHERE xml_id=?";
		String[] paramsVal = new String[] { xmlId };
		Cursor c = databaseRO.rawQuery(sql, paramsVal);
		return serializeRow (c);
	}
	
	public Mensaje getPendingMessageByXmlId(String xmlId)
	{
		// Matches only rows whose status is exactly 1, so a row with the same xml_id and any other
		// status gives null.
		String sql = "SELECT * FROM chat_messages WHERE xml_id=? AND status=1";
		String[] paramsVal = new String[] { xmlId };
		Cursor c = databaseRO.rawQuery(sql, paramsVal);
		return serializeRow (c);
	}
	
	public Mensaje getMessageByDisplayedId(String displayed_id)
	{
		String sql = "SELECT * FROM chat_messages WHERE displayed_id=?";
		String[] paramsVal = new String[] { displayed_id };
		Cursor c = databaseRO.rawQuery(sql, paramsVal);
		return serializeRow (c);
	}
	
	public int getMessagesCountByJid(String jid)
	{
		String sql = "SELECT count(*) FROM chat_messages WHERE xmpp_user =? " +
				" AND status <=? " +
				" AND message_type <=? " +
				" AND is_private=?";
		
		// The count includes only non-private rows with status and message_type both at most 4.
		// moveToFirst always succeeds because count(*) always yields exactly one row, even for an
		// unknown jid.
		Cursor cur = databaseRO.rawQuery(sql, new String[]{jid, String.valueOf(4), 
				String.valueOf(4), "0"});

        cur.moveToFirst();
        int count = cur.getInt(0);

        cur.close();
		
        return count;
	}
	
	public int getPrivateMessagesCountByJid(String jid)
	{
		String sql = "SELECT count(*) FROM chat_messages WHERE xmpp_user =? " +
				" AND status <=? " +
				" AND message_type <=? " +
				" AND is_private=?";
		
		// Identical to getMessagesCountByJid except that is_private is bound to "1", so it counts
		// only private rows.
		Cursor cur = databaseRO.rawQuery(sql, new String[]{jid, String.valueOf(4),
                String.valueOf(4), "1"});

        cur.moveToFirst();
        int count = cur.getInt(0);

        cur.close();
		
        return count;
	}
	
	public Cursor getAllMessagesFromJid(String jid)
	{
		Cursor cur = databaseRO.rawQuery("SELECT * FROM chat_messages WHERE xmpp_user =? ",
				new String[]{jid});
		return cur;
	}
	
	public Cursor getAllPrivateMessagesFromJid(String jid, boolean allContent)
	{
		String sql = "SELECT * FROM chat_messages WHERE xmpp_user =? " +
				" AND is_private=? AND ";
		
		Cursor cursor;
		// With allContent, every private row for the contact with status up to 6 is returned.
		// Without it, rows with direction 0 need status exactly 3, while rows with direction 1 may
		// have any status up to 6.
		if (allContent)
		{
			sql += "status<=?";
			cursor = databaseRO.rawQuery(sql, new String[]{jid, "1", String.valueOf(6)});
		}
		else
		{
			sql += " ((status=? AND direction=0)";
			sql += " OR (status<=? AND direction=1))";
			
			// The arguments are bound in this order: jid, is_private, the status for direction 0,
			// then the upper bound for direction 1.
			cursor = databaseRO.rawQuery(sql, new String[]{jid, "1", String.valueOf(3), 
					String.valueOf(6)});
		}
			
		return cursor;
	}
	
	public Cursor getAllPrivateMessages(boolean allContent)
	{
		String sql = "SELECT * FROM chat_messages WHERE is_private=? AND ";
		
		Cursor cursor;
		if (allContent)
		{
			sql += "status<=?";
			// Same filter as getAllPrivateMessagesFromJid, but without the contact condition, so
			// private rows from all contacts are returned.
			cursor = databaseRO.rawQuery(sql, new String[]{"1", String.valueOf(6)});
		}
		else
		{
			sql += " ((status=? AND direction=0)";
			sql += " OR (status<=? AND direction=1))";
			
			cursor = databaseRO.rawQuery(sql, new String[]{"1", String.valueOf(3), 
					String.valueOf(6)});
		}
		return cursor;
	}
	
	public int deleteAllPrivateMessagesForJid(String jid)
	{
		String sel = "xmpp_user =? AND is_private=? ";
		// Deletes every private row for the contact whatever its status or direction, and returns
		// how many rows were removed.
		return database.delete("chat_messages", sel, new String[]{jid, "1"});
	}
	
	public int deleteAllPrivateMessages()
	{
		String sel = "is_private=? AND ";
		
		sel += " ((status=? AND direction=0)";
		sel += " OR (status<=? AND direction=1))";
		
		
		// Both status values are 3, so rows with direction 0 must have status exactly 3, while
		// rows with direction 1 may have any status up to 3.
		return database.delete("chat_messages", sel, new String[]{"1", String.valueOf(3), 
				String.valueOf(3)});
	}
	
	public Cursor getNewMessagesByJid(String jid, boolean isprivate)
	{
		// The isprivate flag picks "1" or "0". Only rows with direction 0 and status 2 are
		// returned.
		Cursor cur = databaseRO.rawQuery("SELECT * FROM chat_messages WHERE xmpp_user =? " +
				" AND direction =? " +
				" AND status =? " +
				" AND is_private=? ",
				new String[]{jid, String.valueOf(0), 
				String.valueOf(2), (isprivate ? "1" : "0")});
		return cur;
	}
	
	public Cursor getAllNewMessagesByJid(String jid)
	{
		// Same as getNewMessagesByJid but without the private filter, so private and non-private
		// rows are both returned.
		Cursor cur = databaseRO.rawQuery("SELECT * FROM chat_messages" + 
				" WHERE xmpp_user =? " +
				" AND direction =? " +
				" AND status =? ",
				new String[]{jid, 
					String.valueOf(0), 
					String.valueOf(2)});
		return cur;
	}
	
	public Cursor getPendingDisplayedNotifications()
	{
		// ifnull maps NULL to an empty string, so one test drops rows whose displayed_id is NULL
		// or empty. Ordering by xmpp_user keeps each contact's rows next to each other.
		Cursor c = databaseRO.rawQuery("SELECT * FROM chat_messages WHERE direction" + 
				" =? " + " AND status =? " +
				" AND ifnull(displayed_id, '')<>'' ORDER BY xmpp_user",
				new String[]{String.valueOf(ChatMessagesTable.MessageDirection.INCOMING), String.valueOf(ChatMessagesTable.MessageStatus.DELIVERED)});
		return c;
	}
	
	public Cursor getPendingDeletedNotifications()
	{
		// Sorted by xmpp_user so the caller can handle the rows one contact at a time.
		Cursor c = databaseRO.rawQuery("SELECT * FROM chat_messages WHERE status" + 
				" =? " +  "  ORDER BY xmpp_user",
				new String[]{String.valueOf(ChatMessagesTable.MessageStatus.DESTROYED)});
		return c;
	}
	
	public boolean hasUndeletedFiles()
	{
		boolean has = false;
		// Uses the same filter as getUndeletedFiles, but counts the rows instead of returning
		// them.
		String sql = "SELECT COUNT(*) FROM chat_messages WHERE direction =? " +
	 			" AND message_type =? " +
	 			" AND file_status =? " +
	 			" AND deleted_from_server=?";

		Cursor c = databaseRO.rawQuery (sql, new String[] {String.valueOf(0), 
				String.valueOf(1), String.valueOf(2), String.valueOf(0)});
		
		// count(*) always returns one row, but moveToFirst is still checked, so has stays false if
		// no row comes back.
		if (c.moveToFirst())
		{
			int total = c.getInt(0);
			has = (total > 0);
		}
		
		c.close();

		return has;
	}
	
	public Cursor getUndeletedFiles()
	{
		Cursor c = databaseRO.rawQuery("SELECT * FROM chat_messages WHERE direction =? " +
	 			" AND message_type =? " +
	 			" AND file_status =? " +
	 			" AND deleted_from_server=?",
	 			new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(0)});
		return c;
	}
	
	public void updateAllNotDeliveredMessages()
	{
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		// Moves every row from status 1 to status 0 in one statement. No notification is sent,
		// because this writes to the database directly.
		database.update("chat_messages", cv, "status=?", new String[]{String.valueOf(1)});
	}
		
	public void updateByMessID(ContentValues values, long messID)
	{		
		// The row id is appended to the provider URI, so the resolver's provider selects the row;
		// the null selection leaves the matching to that URI.
		Uri uri = Uri.parse (ChatProvider.CONTENT_URI_CHAT_MESSAGES + "/" + messID);
		context.getContentResolver().update(uri, values, null, null);
	}
	
	public void updateByXmlId(ContentValues values, String xmlID)
	{		
		// Same as updateByMessID, but the row is chosen by the /packet/ path followed by the xml
		// id.
		Uri uri = Uri.parse (ChatProvider.CONTENT_URI_CHAT_MESSAGES + "/packet/" + xmlID);
		context.getContentResolver().update(uri, values, null, null);
	}
	
	public void updateMessageStatusForNotification(String xmlid)
	{
		// A single UPDATE makes the change without reading first: status 2 becomes 3, status 5
		// becomes 6, and any other status is written back unchanged.
		String sql = "UPDATE chat_messages SET status =  " +
	              "	CASE WHEN status=2 THEN 3 WHEN " +
				  "status=5 THEN 6 ELSE status END" + 
	              "  WHERE xml_id=?";
		database.execSQL(sql, new Object[]{xmlid});
	}
	
	public void updateStatus(long messID, String packetID, int messageStatus)
	{
		ContentValues values = new ContentValues();
		
		values.put("status", messageStatus);
		values.put("xml_id", packetID);
		
		// The date is stamped as text in the device's local time and default locale, then written
		// through the provider together with the new status and packet id.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		values.put("date", timeStamp);
		
		updateByMessID (values, messID);
	}
	
	public void deleteAllMessages(String jid)
	{
		// Deletes every row for the contact, private or not, and does not return the count.
		database.delete("chat_messages", "xmpp_user=?", new String[]{jid});
	}
	
	public Cursor getAutodestroyMessagesByJid(String jid)
	{

		// The numeric conditions are built into the SQL text, and only the jid is bound. This
		// query runs on database, not databaseRO.
		String sql = "SELECT * FROM chat_messages WHERE xmpp_user =?" +
				" AND direction =" + String.valueOf(0) +
				" AND status in (" + String.valueOf(2) + "," + String.valueOf(3) + ")" +
				" AND ttl >0 AND message_type=0";
		
		Cursor c = database.rawQuery(sql, new String[]{jid});
		
		return c;
	}
	
	public void updateAutodestroyMessages()
	{
		ContentValues cv = new ContentValues();
    	cv.put("status", 5);
		
		// strftime('%s', ...) turns both now and the stored date into seconds, so a row expires
		// once more than ttl seconds have passed. For example, with ttl 30, a row dated 31 seconds
		// ago matches and one dated 29 seconds ago does not.
		String sWhere = "(strftime('%s','now') - strftime('%s',date)) > ttl";
		sWhere +=  " AND direction =" + String.valueOf(1) + " AND ttl >0";
		
		
		// Only rows with direction 1 and a positive ttl are set to status 5. The ContentValues
		// built above is never passed to this statement.
		database.execSQL("UPDATE chat_messages SET status =" + String.valueOf(5) + " WHERE " + sWhere);
		// Raw execSQL gives no notification of its own, so observers of the messages URI are told
		// here.
		context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHAT_MESSAGES, null);

	}
	
	public void updateAutodestroyMessagesReceived()
	{
		// Same expiry test as updateAutodestroyMessages, but for rows with direction 0 that are
		// still at status 2.
		String sWhere = "(strftime('%s','now') - strftime('%s',date)) > ttl";
		sWhere +=  " AND direction =" + String.valueOf(0) +
					" AND status =" + String.valueOf(2) +
					" AND ttl >0";
		
		database.execSQL("UPDATE chat_messages SET status =" + String.valueOf(5) + " WHERE " + sWhere);
		context.getContentResolver().notifyChange(ChatProvider.CONTENT_URI_CHAT_MESSAGES, null);

	}
	
	
	public void convertAllToMs()
	{
		try 
		{ 
			// Appends a three-digit suffix taken from _id to every Date without a dot. For
			// example, Date 1400000000 with _id 7 gives '0007', whose last three characters make
			// 1400000000.007; _id 1234 gives '234'. Rows that already contain a dot are skipped,
			// so running it again changes nothing.
			database.execSQL("UPDATE chat_messages SET Date" + 
					" = (Date || '.' || SUBSTR('000' || _id, -3, 3)) " +
					"WHERE Date NOT Like '%.%'");
		} 
		catch (Exception e) 
		{ 
			// A failure is only printed, and the method returns normally.
			e.printStackTrace();
		}
	}
	
	public void setCallNote(String messageId, String note)
	{
		try 
		{ 
			// Any exception from the update is caught and discarded, so the caller gets no sign
			// that the write failed.
			database.execSQL("UPDATE chat_messages SET call_note" + 
					" = ? WHERE _id = ?", new Object[]{note, messageId});
		} 
		catch (Exception e) 
		{ 

		}
	}
	
	public String  getCallNote(String messageId)
	{
		// An empty string is returned when no row has this _id. A row whose call_note is NULL
		// gives null from getString.
		String ret = "";
		
		Cursor c = database.rawQuery ("SELECT call_note FROM chat_messages" + 
				" WHERE _id = ?", new String[]{messageId});
		
		if (c != null)
    	{
    		if (c.getCount() > 0)
    		{
    			// moveToNext from the starting position lands on the first row, so it has the same
    			// effect as moveToFirst here.
    			if (c.moveToNext())
    				ret = c.getString(0);
    		}
    		
    		c.close ();
    	}
		
		return ret;
	}
	
	public String getDateForLimit(String[] selectionArgs)
	{
    	String ret = "";
    	
		// The inner query keeps the 20 newest dates and the outer one takes the oldest of those,
		// which is the date of the 20th newest row. With fewer than 20 rows it is simply the
		// oldest. selectionArgs must supply User, then the TypeMessage bound.
		Cursor c = databaseRO.rawQuery ("SELECT Date FROM " + 
				"(SELECT Date FROM chat_messages" +         
		        " WHERE User=? " + " AND TypeMessage <?" + 
		        		" ORDER BY Date DESC LIMIT 20) " +
				"ORDER BY Date ASC LIMIT 1", selectionArgs);
		
		if (c != null)
    	{
    		if (c.getCount() > 0)
    		{
    			if (c.moveToNext())
    				ret = c.getString(0);
    		}
    		
    		c.close ();
    	}
    	
    	return ret;
	}
	
	public boolean isMediaDuplicated(String path)
	{
		// The path is wrapped in % signs, so it matches any file_path that contains it.
		Cursor c = databaseRO.rawQuery (
				"SELECT _id FROM chat_messages" +         
		        " WHERE file_path LIKE ?", new String[]{"%" + path + "%"});
		
		// One match is not reported as a duplicate; two or more are.
		boolean ret = (c.getCount() > 1);
		c.close();
		
		return ret;
	}
	
	public Cursor getMediaRecords(String jid, boolean isprivate)
	{
		// The CASE only covers the image extensions that the WHERE clause already requires, so
		// type is always 0. SQLite LIKE ignores ASCII case, so a path ending in JPG matches too.
		Cursor c = databaseRO.rawQuery ("SELECT file_path, " +
				"CASE WHEN file_path LIKE '%jpg' THEN 0 " +
	    			"WHEN file_path LIKE '%jpeg' THEN 0 " +
	    			"WHEN file_path LIKE '%png' THEN 0 END as type " +
	    		" FROM chat_messages" +         
	        	" WHERE xmpp_user =? " +
	     		" AND message_type =? " +
	     		" AND (file_path LIKE '%jpg' " +
	     			"OR file_path LIKE '%jpeg' " +
	     			"OR file_path LIKE '%png') " +
	     		" AND file_status =? " + 
	     		" AND is_private=? " +
	     		" AND status<=?",
	     		new String[]{jid, String.valueOf(1), String.valueOf(2), 
				(isprivate ? "1" : "0"), String.valueOf(3)});

		return c;
	}
	
	public Cursor getMediaRecordsForProfile(String jid, boolean isprivate)
	{
		// Images get type 0, the listed video extensions get 1, and anything else gets 2. Rows are
		// returned newest first, together with the thumbnail path.
		String sql = "SELECT file_path, " +
					"CASE WHEN file_path LIKE '%jpg' THEN 0 " +
		    			"WHEN file_path LIKE '%jpeg' THEN 0 " +
		    			"WHEN file_path LIKE '%png' THEN 0 " +
		    			"WHEN file_path like '%3gpp' then 1 " + 
		    			"when file_path like '%mp4' then 1 " + 
		    			"when file_path like '%mpg' then 1 " + 
		    			"when file_path like '%3gp' then 1 " +
		    			"else 2 end as type, file_thumb_path" +
	    		" FROM chat_messages" +         
	        	" WHERE xmpp_user =? " +
	     		" AND message_type =? " +
	     		" AND (file_path LIKE '%jpg' " +
	     			"OR file_path LIKE '%jpeg' " +
	     			"OR file_path LIKE '%png' OR " + 
	     			"file_path LIKE '%3gpp' OR file_path" +
	     			" LIKE '%mp4' OR file_path LIKE '%3gp' ) " +
	     		" AND file_status =? " + 
	     		" AND is_private=? " +
	     		" AND status<=? ORDER BY " +
	     		"date DESC";
		
		Cursor c = databaseRO.rawQuery (sql, 
	     		new String[]{jid, String.valueOf(ChatMessagesTable.MessageType.TYPE_FILE), String.valueOf(ChatMessagesTable.MessageFileStatus.VIEW), 
				(isprivate ? "1" : "0"), String.valueOf(ChatMessagesTable.MessageStatus.DISPLAYED)});

		return c;
	}
	
	public long getMessageIdbyXmlID(String xmlid)
	{
		long id = -1;
		// Runs on database. When several rows share the xml id, only the first returned row's _id
		// is used.
		Cursor cur = database.rawQuery("SELECT _id" + 
				" FROM chat_messages" + 
				" WHERE xml_id =?", new String[]{xmlid});
		
		// No match leaves the -1 sentinel, which callers must check before using the id.
		if (cur.moveToFirst())
		{
			id = cur.getLong(0);
		}

		cur.close();
		
		return id;
	}
	
	public void deleteAllCancelComposingNotifications()
	{
		// Removes all rows with message_type 7, for every contact.
		database.delete("chat_messages", "message_type=?", new String[]{String.valueOf(7)});
	}
	
	public void deleteAllProfileNotifications()
	{
		// Removes all rows with message_type 9, for every contact.
		database.delete("chat_messages", "message_type=?", new String[]{String.valueOf(9)});
	}
	
	public void addOrUpdateProfileNotification(ContentValues values, String jid)
	{
		String sel = "xmpp_user=? AND message_type=9";
		// Tries an update first and inserts only when no row was changed, which keeps one type-9
		// row per contact. The values must therefore carry xmpp_user and message_type 9, or the
		// inserted row will not be found on the next call.
		int rows = update(values, sel, new String[]{jid});
		
		if (rows > 0)
			Logger.d("Profile", "update");
		else
		{
			insert(values);
			Logger.d("Profile", "insert");
		}
	}
	
	public Cursor getMessagesForChatRoom(String id, String[] selectionArgs)
	{
		// selectionArgs must start with eight values: four for the show_day subquery, then four
		// for the main subquery, each in the order xmpp_user, message_type bound, is_private,
		// status bound. show_day is 1 only for the dates the GROUP BY keeps, one for each local
		// calendar day of the stored millisecond dates.
		String sql_messages = "SELECT x._id, xml_id, date, " +
				"content, direction, file_path, file_size, " +
				"file_status, message_type, is_private, " + 
				"file_progress, status, file_thumb_path, ttl, xmpp_user" +
				", first_name, small_photo_uri" + 
				", display_name_abr, CASE WHEN " + 
				"date IN (" + 
				"SELECT date FROM " +
                "(SELECT date FROM chat_messages" +
	                " WHERE xmpp_user=? AND message_type <?" 
	                + " AND is_private =? AND " +
	                "status <?" + " ORDER BY date DESC) " +
                "GROUP BY strftime('%Y%m%d', " + "datetime(date/1000, " +
                "'unixepoch', 'localtime')) ORDER BY date DESC)" +
				" THEN 1 ELSE 0 END AS show_day " + 
	            " FROM ( SELECT b.* FROM chat_messages b" +
	        	" WHERE b.xmpp_user=? " + " AND b.message_type <?" +
				" AND is_private =? AND " +
                "status <?"  +
	    		" ORDER BY b.date DESC)x " +
				" LEFT JOIN contacts_profile ON " +
				"x.room_user_id=user_id";

		
		if (id != null)
		{
			sql_messages += " WHERE x._id=?";
			// The id follows the eight subquery values and comes before any paging values.
			List<String> args = new ArrayList<String>(Arrays.asList(selectionArgs));
			// The id goes in at index 8 so that it lines up with the WHERE placeholder, which
			// comes after the eight subquery values and before the paging placeholders added
			// below.
			args.add(8, id);
			selectionArgs = args.toArray(new String[args.size()]);
		}
		sql_messages += " ORDER BY date ASC";
		
		if (selectionArgs != null && selectionArgs.length > 8)
		{
			// The paging values are the limit, four more filter values for the count, and an
			// amount to subtract. For example, 100 matching rows with limit 20 and 20 subtracted
			// gives offset 80, which is the newest 20 rows in ascending order.
			sql_messages += " LIMIT ? OFFSET ((SELECT count(*) FROM chat_messages bb " + 
		    		"WHERE bb.xmpp_user=? " + " AND bb." + 
    					"message_type <? AND bb.is_private =? AND " +
    					"bb.status <? ) - ?)";
		}
		
		Cursor c = database.rawQuery(sql_messages, selectionArgs);
		return c;
	}
	
	public Cursor getMessagesForChatRoomV2(String id, String[] selectionArgs)
	{
		String sql_messages = "SELECT chat_messages._id, xml_id, date, " +
				"content, direction, file_path, file_size, " +
				"file_status, message_type, is_private, " + 
				"file_progress, status, file_thumb_path, ttl, xmpp_user" +
				", first_name, small_photo_uri" + 
				", display_name_abr" + 
	            " FROM chat_messages" +
				" LEFT JOIN contacts_profile ON chat_messages.room_user_id = contacts_profile.user_id" + 
	        	" WHERE xmpp_user=? AND message_type <?" +
				" AND is_private =? AND " +
                "status <? ";

		
		if (id != null)
		{
			sql_messages += " AND chat_messages._id=?";
			// The id is appended after the caller's values, because its placeholder is the last
			// one in the SQL.
			selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
			selectionArgs[selectionArgs.length - 1] = id;
		}
		else
		{
			// Ordering and paging are added only when no id is given; a lookup by id returns at
			// most the matching row.
			sql_messages += " ORDER BY date ASC ";
			
			if (selectionArgs.length > 8)
			{
				// The placeholders take their values in order after the first four: the limit,
				// four filter values for the count, and the amount subtracted from the count to
				// get the offset.
				sql_messages += " LIMIT ?  OFFSET ((SELECT count(*) FROM chat_messages" + 
						" WHERE xmpp_user=? " + " AND message_type <?" +
			    		" AND is_private =? AND " +
	    					"status <? ) - ?)";
			}
		}
		
		Cursor c = database.rawQuery(sql_messages, selectionArgs);
		return c;
	}
	
	public boolean hasMessagesPending()
	{
		boolean has = false;
		// Checks for rows with status 0, the status that updateAllNotDeliveredMessages assigns to
		// rows it moves from status 1.
		String sql = "SELECT COUNT(*) FROM chat_messages WHERE status = 0";
		
		Cursor c = databaseRO.rawQuery(sql, null);
		
		if (c.moveToFirst())
		{
			int total = c.getInt(0);
			has = (total > 0);
		}
		
		c.close();
		
		return has;
	}
}
