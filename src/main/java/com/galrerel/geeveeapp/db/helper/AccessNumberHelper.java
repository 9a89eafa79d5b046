/*
 * Stores access numbers and the number prefixes tied to each one in two tables, accessnumber and
 * accessnumberxprefix, linked by access_number_id, and picks one number for a given country and
 * ani. One shared instance comes from getHelper, and when the accessnumber table has no rows,
 * initializeAccessNumbers fills both tables from an embedded JSON list. Writes go through the
 * inherited database handle and most reads go through databaseRO. Every row-to-object conversion
 * passes through the two serializeRow methods, so renaming a column means changing those methods
 * as well as the SQL strings.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.AccessNumber;
import com.galrerel.geeveeapp.db.model.Prefix;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessNumberHelper extends Database {

    /**
     * Shared instance, created by the first getHelper call and returned by every later one.
     */
    private static AccessNumberHelper accessNumberHelper = null;

    private AccessNumberHelper(Context ctx) {
        super(ctx);
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers;
     * the Context from the first call is the one passed to the superclass, and contexts passed
     * later are ignored.
     */
    public static synchronized AccessNumberHelper getHelper(Context ctx) {
        if (accessNumberHelper==null){
            accessNumberHelper = new AccessNumberHelper(ctx);
        }
        return accessNumberHelper;
    }

    /**
     * The access number row is inserted first because each prefix row needs its new row id as a
     * foreign key; any access number id already set on the Prefix objects is not used. This method
     * does not wrap the inserts in a transaction.
     */
    public void addAccessNumber(AccessNumber accessNumber){
        // SQLiteDatabase.insert returns -1 when the row is not inserted, and that value is passed
        // on unchanged as the prefixes' access_number_id.
        int id = insertAccessNumber(accessNumber);
        for(Prefix prefix:accessNumber.getPrefixes()){
            insertPrefix(prefix,id);
        }
    }

    public ArrayList<AccessNumber> getAccessNumbers(){
        ArrayList<AccessNumber> accessNumbers = new ArrayList<AccessNumber>();
        // Distinct query over all columns with the highest ids first; a cursor with zero rows
        // skips the loop and the result is an empty list.
        Cursor mCursor = databaseRO.query(true, "accessnumber", null,  null, null, null, null, "_id DESC", null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                AccessNumber accessnumber = serializeRowAccessNumber(mCursor);
                // Runs one extra prefix query for each access number, so every returned object
                // already has its prefixes attached.
                accessnumber.setPrefixes(getPrefixes(accessnumber.getId()));
                accessNumbers.add(accessnumber);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) mCursor.close();
        return accessNumbers;
    }

    /**
     * Returns null when no row has that id; if several rows matched, the loop keeps the last one
     * read. Unlike getAccessNumbers, this method does not load prefixes.
     */
    public AccessNumber getAccesNumberById(int accessNumberId){
        AccessNumber accessnumber = null;
        String sql = "SELECT * FROM accessnumber WHERE _id =?";
        Cursor mCursor = databaseRO.rawQuery(sql,new String[]{String.valueOf(accessNumberId)});
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                accessnumber = serializeRowAccessNumber(mCursor);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) mCursor.close();
        return accessnumber;
    }

    /**
     * Prefixes for one access number, in the order SQLite returns them; returns an empty list when
     * there are none.
     */
    public ArrayList<Prefix> getPrefixes(int accessNumberId){
        ArrayList<Prefix> prefixes = new ArrayList<Prefix>();
        String sql = "SELECT * FROM accessnumberxprefix WHERE access_number_id =?";
        Cursor mCursor = databaseRO.rawQuery(sql,new String[]{String.valueOf(accessNumberId)});
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                Prefix p = serializeRowPrefix(mCursor);
                prefixes.add(p);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) mCursor.close();
        return prefixes;

    }

    public ArrayList<Prefix> getAllPrefixes(){
        ArrayList<Prefix> prefixes = new ArrayList<Prefix>();
        // Sorted by prefix as text, not as a number: in this descending order "5" comes before
        // "45" because '5' sorts above '4'.
        Cursor mCursor = databaseRO.query(true, "accessnumberxprefix", null,  null, null, null, null, "prefix DESC", null);
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                Prefix p = serializeRowPrefix(mCursor);
                prefixes.add(p);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) mCursor.close();
        return prefixes;
    }

    /**
     * Column indexes are looked up by name on every call, so the cursor must contain all five
     * columns; this is why the callers select every column.
     */
    private AccessNumber serializeRowAccessNumber(Cursor mCursor){
        AccessNumber accessnumber = new AccessNumber();
        accessnumber.setAccess_number(mCursor.getString(mCursor.getColumnIndex("access_number")));
        accessnumber.setCountry(mCursor.getString(mCursor.getColumnIndex("country")));
        accessnumber.setRegion_name(mCursor.getString(mCursor.getColumnIndex("region_name")));
        accessnumber.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
        accessnumber.setCountry_default(mCursor.getInt(mCursor.getColumnIndex("country_default")));
        return accessnumber;
    }

    private Prefix serializeRowPrefix(Cursor mCursor){
        Prefix prefix = new Prefix();
        prefix.setPrefix(mCursor.getString(mCursor.getColumnIndex("prefix")));
        prefix.setAccessNumberId(mCursor.getInt(mCursor.getColumnIndex("access_number_id")));
        return prefix;
    }

    /**
     * _id is not written: SQLite assigns it, and the new row id is returned after narrowing from
     * long to int.
     */
    private int insertAccessNumber(AccessNumber value){
        ContentValues accessnumber = new ContentValues();
        accessnumber.put("access_number",value.getAccess_number());
        accessnumber.put("country",value.getCountry());
        accessnumber.put("region_name",value.getRegion_name());
        accessnumber.put("country_default",value.getCountry_default());
        long rowid = database.insert("accessnumber", null, accessnumber);
        return (int)rowid;
    }

    private long insertPrefix(Prefix value,int accessNumberId){
        ContentValues accessnumber = new ContentValues();
        accessnumber.put("access_number_id",accessNumberId);
        accessnumber.put("prefix",value.getPrefix());
        long rowid = database.insert("accessnumberxprefix", null, accessnumber);
        return rowid;
    }

    /**
     * ani must have at least five characters, because otherwise a substring call throws
     * StringIndexOutOfBoundsException; a null country or ani throws NullPointerException. Example:
     * country "CA" with ani "14165551234" gives the arguments ca, 14165, 1416, 141, 14, 1, ca.
     * With the seeded data, both the row with prefix 1416 and country_default 0 and the ca row
     * with country_default 1 match, and the ascending sort returns the first of them. Returns null
     * when neither branch matches.
     */
    public String getDefaultAccessNumber(String country, String ani){
        // country is lower-cased because the seeded rows store country codes in lower case; the
        // five ani slices, longest first, fill the five prefix placeholders, and the last argument
        // feeds the default branch.
        String[] args = {
            country.toLowerCase(),
                ani.substring(0, 5),
                ani.substring(0, 4),
                ani.substring(0, 3),
                ani.substring(0, 2),
                ani.substring(0, 1),
                country.toLowerCase()};

        // Prefer a number matching the longest known prefix, fall back to the country default
        final String sql = "SELECT access_number"
                + " FROM accessnumber an "
                + " INNER JOIN accessnumberxprefix ap"
                + " ON an._id=ap.access_number_id"
                + " WHERE (country=? AND (prefix=? OR prefix=? OR prefix=? OR prefix=? OR prefix=?))"
                + " OR (country=? AND country_default=1)"
                + " ORDER BY country_default ASC"
                + " LIMIT 1";
        Cursor c = database.rawQuery(sql,args);
        String number = null;
        // moveToFirst returns false on an empty result, and number stays null.
        if (c.moveToFirst()){
            number = c.getString(0);
        }
        c.close();
        return number;
    }

    public AccessNumber getAccessNumberByNumber(String number){
        AccessNumber an = null;
        // A null number returns null without running any query.
        if (number == null)
            return null;
        String sql = "SELECT * FROM accessnumber"
                + " WHERE access_number=?";
        Cursor c = database.rawQuery(sql,new String[]{number});
        // Only the first matching row is used, and its prefixes are not loaded.
        if (c.moveToFirst()){
            an = serializeRowAccessNumber(c);
        }
        c.close();
        return an;
    }

    /**
     * Seeds only when accessnumber has no rows, so calling this on every start leaves existing
     * data alone; the prefix table is not checked.
     */
    public void initializeAccessNumbers(){
        if (isEmpty()){
            try {
                // Each entry has access_number, region_name, country, country_default and a
                // prefixes array, and every prefix becomes its own row pointing at the entry's new
                // id.
                JSONArray array = new JSONArray("[{\"access_number\":\"14035550101\",\"region_name\":\"Calgary\",\"country\":\"ca\",\"prefixes\":[\"1403\",\"1587\"],\"country_default\":0},{\"access_number\":\"14185550102\",\"region_name\":\"Quebec City\",\"country\":\"ca\",\"prefixes\":[\"1418\",\"1581\"],\"country_default\":1},{\"access_number\":\"15145550103\",\"region_name\":\"Montreal\",\"country\":\"ca\",\"prefixes\":[\"1514\",\"1438\"],\"country_default\":0},{\"access_number\":\"16475550104\",\"region_name\":\"Toronto\",\"country\":\"ca\",\"prefixes\":[\"1416\",\"1647\",\"1437\"],\"country_default\":0},{\"access_number\":\"16785550105\",\"region_name\":\"USA\",\"country\":\"us\",\"prefixes\":[\"1\"],\"country_default\":1},{\"access_number\":\"17785550106\",\"region_name\":\"Vancouver\",\"country\":\"ca\",\"prefixes\":[\"1604\",\"1778\",\"1236\"],\"country_default\":0},{\"access_number\":\"17805550107\",\"region_name\":\"Edmonton\",\"country\":\"ca\",\"prefixes\":[\"1780\"],\"country_default\":0},{\"access_number\":\"27105550108\",\"region_name\":\"Johannesburg\",\"country\":\"za\",\"prefixes\":[\"2710\"],\"country_default\":0},{\"access_number\":\"27215550109\",\"region_name\":\"Cape Town\",\"country\":\"za\",\"prefixes\":[\"2721\"],\"country_default\":1},{\"access_number\":\"33155550110\",\"region_name\":\"Paris\",\"country\":\"fr\",\"prefixes\":[\"133\",\"1336\"],\"country_default\":1},{\"access_number\":\"34915550111\",\"region_name\":\"Madrid\",\"country\":\"es\",\"prefixes\":[\"3491\"],\"country_default\":1},{\"access_number\":\"34935550112\",\"region_name\":\"Barcelona\",\"country\":\"es\",\"prefixes\":[\"3493\"],\"country_default\":0},{\"access_number\":\"358955550113\",\"region_name\":\"Helsinsky\",\"country\":\"fi\",\"prefixes\":[\"3589\"],\"country_default\":1},{\"access_number\":\"35925550114\",\"region_name\":\"Sofia\",\"country\":\"bg\",\"prefixes\":[\"3592\"],\"country_default\":1},{\"access_number\":\"390255550115\",\"region_name\":\"Milan\",\"country\":\"it\",\"prefixes\":[\"3902\"],\"country_default\":0},{\"access_number\":\"390655550116\",\"region_name\":\"Rome\",\"country\":\"it\",\"prefixes\":[\"3906\"],\"country_default\":1},{\"access_number\":\"41225550117\",\"region_name\":\"Geneva\",\"country\":\"ch\",\"prefixes\":[\"4122\"],\"country_default\":1},{\"access_number\":\"442055550118\",\"region_name\":\"London\",\"country\":\"gb\",\"prefixes\":[\"4420\"],\"country_default\":1},{\"access_number\":\"4555550119\",\"region_name\":\"Denmark\",\"country\":\"dk\",\"prefixes\":[\"45\"],\"country_default\":1},{\"access_number\":\"46855550120\",\"region_name\":\"Stockholm\",\"country\":\"se\",\"prefixes\":[\"468\"],\"country_default\":1},{\"access_number\":\"4725550121\",\"region_name\":\"Norway\",\"country\":\"no\",\"prefixes\":[\"472\"],\"country_default\":1},{\"access_number\":\"525555550122\",\"region_name\":\"Mexico City\",\"country\":\"mx\",\"prefixes\":[\"5255\"],\"country_default\":1},{\"access_number\":\"541155550123\",\"region_name\":\"Buenos Aires\",\"country\":\"ar\",\"prefixes\":[\"5411\",\"54911\"],\"country_default\":1},{\"access_number\":\"551155550124\",\"region_name\":\"Sao Paulo\",\"country\":\"br\",\"prefixes\":[\"5511\"],\"country_default\":1},{\"access_number\":\"551955550125\",\"region_name\":\"Campinas\",\"country\":\"br\",\"prefixes\":[\"5519\"],\"country_default\":0},{\"access_number\":\"552155550126\",\"region_name\":\"Rio de Janeiro\",\"country\":\"br\",\"prefixes\":[\"5521\"],\"country_default\":0},{\"access_number\":\"553155550127\",\"region_name\":\"Belo Horizonte\",\"country\":\"br\",\"prefixes\":[\"5531\"],\"country_default\":0},{\"access_number\":\"554155550128\",\"region_name\":\"Curitiba\",\"country\":\"br\",\"prefixes\":[\"5541\"],\"country_default\":0},{\"access_number\":\"555155550129\",\"region_name\":\"Porto Alegre\",\"country\":\"br\",\"prefixes\":[\"5551\"],\"country_default\":0},{\"access_number\":\"556155550130\",\"region_name\":\"Brasilia\",\"country\":\"br\",\"prefixes\":[\"5561\"],\"country_default\":0},{\"access_number\":\"5625550131\",\"region_name\":\"Santiago\",\"country\":\"cl\",\"prefixes\":[\"562\"],\"country_default\":1},{\"access_number\":\"582125550132\",\"region_name\":\"Caracas\",\"country\":\"ve\",\"prefixes\":[\"58212\"],\"country_default\":1},{\"access_number\":\"61255550133\",\"region_name\":\"Sydney\",\"country\":\"au\",\"prefixes\":[\"612\"],\"country_default\":1},{\"access_number\":\"61355550134\",\"region_name\":\"Melbourne\",\"country\":\"au\",\"prefixes\":[\"613\"],\"country_default\":0},{\"access_number\":\"61855550135\",\"region_name\":\"Perth\",\"country\":\"au\",\"prefixes\":[\"618\"],\"country_default\":0},{\"access_number\":\"6495550136\",\"region_name\":\"Auckland\",\"country\":\"nz\",\"prefixes\":[\"649\"],\"country_default\":1},{\"access_number\":\"81355550137\",\"region_name\":\"Tokio\",\"country\":\"jp\",\"prefixes\":[\"813\"],\"country_default\":1},{\"access_number\":\"85255550138\",\"region_name\":\"Hong Kong\",\"country\":\"hk\",\"prefixes\":[\"852\"],\"country_default\":1},{\"access_number\":\"97355550139\",\"region_name\":\"Barhain\",\"country\":\"bh\",\"prefixes\":[\"973\",\"9733\"],\"country_default\":1}]");
                Logger.i("GalreRel", "Access Numbers Json ok..." );
                int length = array.length();
                // The transaction starts after the JSON has parsed, so it groups only the inserts.
                beginTrans();
                for (int i=0;i<length;i++){
                    JSONObject jsonAn = array.getJSONObject(i);
                    AccessNumber an = new AccessNumber();
                    an.setAccess_number(jsonAn.getString("access_number"));
                    an.setRegion_name(jsonAn.getString("region_name"));
                    an.setCountry(jsonAn.getString("country"));
                    an.setCountry_default(jsonAn.getInt("country_default"));
                    int id = insertAccessNumber(an);

                    JSONArray prefixarray = jsonAn.getJSONArray("prefixes");
                    for (int j=0;j<prefixarray.length();j++){
                        Prefix p = new Prefix();
                        String prefix = prefixarray.getString(j);
                        p.setPrefix(prefix);
                        insertPrefix(p,id);
                    }
                }
                // Reached only when every entry was read without a JSONException; a missing key in
                // any entry jumps to the catch block and skips this commit call.
                commitTrans();
                Logger.i("GalreRel", "Access Numbers finishing..." );
            } catch (JSONException e) {
                Logger.d(e.toString());
            } finally {
                // Runs whether or not commitTrans ran, and also when an exception other than
                // JSONException is thrown, which then propagates after this block.
                endTrans();
                Logger.i("GalreRel", "Access Numbers finish...");
            }
        }
    }

    /**
     * True when the accessnumber table has no rows; the cursor is closed on both paths.
     */
    private boolean isEmpty(){
        Cursor c = databaseRO.rawQuery("SELECT * FROM accessnumber",null);
        if (c.moveToFirst()){
            c.close();
            return false;
        }
        c.close();
        return true;
    }
    
}
