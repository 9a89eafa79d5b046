/*
 * Keeps the country_v2 table filled and answers the country pickers from it. Rows come first from
 * the phone number library through initializeCountries, then from the server through updateFromWs.
 * Both insert through insertCountry, which lowercases the ISO code, inside one shared transaction.
 * getCountryList also reads the calls table to put recently called countries first, and
 * getCountriesAndAccessNumbersList joins the access numbers.
 */
package com.galrerel.geeveeapp.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.Database;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.db.schema.CountryTableV2;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Helper for the country_v2 table: name, ISO code and calling code of every country. ISO codes
 * are stored lowercase, as the access numbers are, so CountryTableV2.SQL_LEFT_JOIN_ACCESS_NUMBERS
 * can join on plain equality. Every Cursor returned here is left open for the caller to close.
 */
public class CountryHelperV2 extends Database {

	private static CountryHelperV2 countryHelper;

	/**
	 * How many recently called countries head the country list.
	 */
	private static final int RECENT_COUNTRIES = 5;

	private CountryHelperV2(Context ctx) {
		super(ctx);
	}

	/**
	 * Keeps the Context from the first call. Later calls get the same instance whatever Context
	 * they pass.
	 */
	public static synchronized CountryHelperV2 getHelper(Context ctx) {
		if (countryHelper == null)
			countryHelper = new CountryHelperV2(ctx);
		return countryHelper;
	}

	/**
	 * Seeds the table, only while it is empty, with every region the phone number library knows:
	 * its calling code and its name in the device language. GET /countries later replaces these
	 * rows through updateFromWs.
	 */
	public void initializeCountries() {
		if (!isEmpty())
			return;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// All inserts share one transaction, and endTrans in finally rolls them back if an
		// exception stops the loop before commitTrans.
		beginTrans();
		try {
			for (String region : phoneUtil.getSupportedRegions()) {
				// The name is in the device's default language, so region "ES" becomes "Spain" in
				// English, stored with its calling code 34.
				String name = new Locale("", region).getDisplayCountry();
				insertCountry(name, region, String.valueOf(phoneUtil.getCountryCodeForRegion(region)));
			}
			commitTrans();
		} finally {
			endTrans();
		}
	}

	/**
	 * Replaces every country with the "data" of GET /countries, an array of
	 * {"iso_code": "es", "name": "Spain", "phone_code": "34"}. A malformed list leaves the stored
	 * countries as they were.
	 */
	public void updateFromWs(String data) throws JSONException {
		// Parsing happens before the transaction, so unparsable text throws without touching the
		// table. A missing key inside the loop throws before commitTrans, and endTrans then rolls
		// back the delete.
		JSONArray countries = new JSONArray(data);
		beginTrans();
		try {
			database.delete(CountryTableV2.TABLE_NAME, null, null);
			for (int i = 0; i < countries.length(); i++) {
				JSONObject o = countries.getJSONObject(i);
				insertCountry(o.getString("name"), o.getString("iso_code"), o.getString("phone_code"));
			}
			commitTrans();
		} finally {
			endTrans();
		}
	}

	/**
	 * The code is matched whatever its case ("US", "us"). Returns null for a null code or when no
	 * country has it.
	 */
	public CountryV2 getCountryForIsoCode(String isoCode) {
		if (isoCode == null)
			return null;
		CountryV2 country = null;
		Cursor c = databaseRO.rawQuery("SELECT country_name, country_iso_code, phone_country_code FROM country_v2"
				+ " WHERE country_iso_code=?", new String[] { isoCode.toLowerCase(Locale.US) });
		if (c.moveToFirst()) {
			country = new CountryV2(c.getString(0), c.getString(1), c.getString(2));
		}
		c.close();
		return country;
	}

	/**
	 * Countries by name, with _id, country_name, country_iso_code and phone_country_code. With a
	 * constraint, only those whose name contains it or whose calling code starts with it.
	 * Without one, the countries of the latest calls come first, their name prefixed with a
	 * space, which ListCountryStickyAdapter shows under the "recently called" header.
	 */
	public Cursor getCountryList(String constraint) {
		String columns = "_id, country_name, country_iso_code, phone_country_code";
		if (!TextUtils.isEmpty(constraint)) {
			// The name test is a contains match but the code test a prefix match, so "3" finds
			// "34" and "351" but not "53".
			return databaseRO.rawQuery("SELECT " + columns + " FROM country_v2"
					+ " WHERE country_name LIKE ? OR phone_country_code LIKE ?"
					+ " ORDER BY country_name COLLATE NOCASE",
					new String[] { "%" + constraint.trim() + "%", constraint.trim() + "%" });
		}
		// The subquery keeps the latest call of each region, lowercased to match the stored ISO
		// codes, and keeps only the RECENT_COUNTRIES most recent. Those countries form group 0,
		// ordered by latest call. The full list follows as group 1, so a recent country also
		// appears again in its alphabetical place.
		String sql = "SELECT country_v2._id AS _id, ' ' || country_name AS country_name, country_iso_code,"
				+ " phone_country_code, 0 AS grp, recent.last_call AS last_call"
				+ " FROM country_v2 INNER JOIN (SELECT lower(region) AS region, MAX(date) AS last_call FROM calls"
				+ " WHERE region <> '' GROUP BY lower(region) ORDER BY last_call DESC LIMIT ?) recent"
				+ " ON country_v2.country_iso_code = recent.region"
				+ " UNION ALL SELECT " + columns + ", 1 AS grp, 0 AS last_call FROM country_v2"
				+ " ORDER BY grp, last_call DESC, country_name COLLATE NOCASE";
		return databaseRO.rawQuery(sql, new String[] { String.valueOf(RECENT_COUNTRIES) });
	}

	/**
	 * One row per access number of each country, or a single row with null access_number and
	 * region_name for a country without any. Rows of one country share its _id and come together,
	 * countries by name and their regions by name. A constraint keeps the countries or regions
	 * whose name contains it.
	 */
	public Cursor getCountriesAndAccessNumbersList(String constraint) {
		String sql = "SELECT country_v2._id AS _id, country_name, country_iso_code, phone_country_code,"
				+ " access_number, region_name FROM country_v2"
				+ CountryTableV2.SQL_LEFT_JOIN_ACCESS_NUMBERS;
		String[] args = null;
		if (!TextUtils.isEmpty(constraint)) {
			sql += " WHERE country_name LIKE ? OR region_name LIKE ?";
			String like = "%" + constraint.trim() + "%";
			args = new String[] { like, like };
		}
		// Sorting by country_v2._id after the name keeps the rows of two countries with the same
		// name apart, so each country's rows stay together.
		sql += " ORDER BY country_name COLLATE NOCASE, country_v2._id, region_name COLLATE NOCASE";
		return databaseRO.rawQuery(sql, args);
	}

	private long insertCountry(String name, String isoCode, String phoneCode) {
		ContentValues cv = new ContentValues();
		cv.put(CountryTableV2.COL_NAME, name);
		// Lowercased with Locale.US so the stored code matches the lowercase access numbers and
		// the lookups above.
		cv.put(CountryTableV2.COL_ISO_CODE, isoCode.toLowerCase(Locale.US));
		cv.put(CountryTableV2.COL_PHONE_CODE, phoneCode);
		return database.insert(CountryTableV2.TABLE_NAME, null, cv);
	}

	private boolean isEmpty() {
		Cursor c = databaseRO.rawQuery("SELECT _id FROM country_v2 LIMIT 1", null);
		// LIMIT 1 checks for any row without reading them all.
		boolean empty = !c.moveToFirst();
		c.close();
		return empty;
	}
}
