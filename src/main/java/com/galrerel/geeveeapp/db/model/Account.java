/*
 * Mutable record of one account's identifiers, password, country, email, linked social account ids
 * and location values. It is filled either field by field through setters or mostly at once
 * through the nine-argument constructor. Nothing is checked or converted on the way in or out, so
 * each getter returns exactly what was last stored.
 */
package com.galrerel.geeveeapp.db.model;

public class Account {

	/**
	 * Starts at 0, the same as the Java default; neither constructor assigns it, so only set_id
	 * changes it.
	 */
	private long _id = 0;
	private long pin;
	private String ani;
	private String galrerel_id;
	private long user_id;
	private String user_hash_id;
	private String password;
	private String country;
	private String email;
	private String fb_account_id;
	private String gplus_account_id;
	private String linkedin_account_id;
	private String twitter_account_id;
	/**
	 * Kept as a raw int; no bit is read or combined in this class, so callers decide what each
	 * value means.
	 */
	private int privacy_flags;
	private String geo_location;
	private long weatherId;
	private int auris_region_id;
	
	/**
	 * Leaves every field at its default: numbers 0 and strings null.
	 */
	public Account() {
		
	}
	
	/**
	 * Takes pin, ani, galrerelId, userId, userHashId, password, country, email and privacyFlags in
	 * that order; _id, the four social ids, geo_location, weatherId and auris_region_id keep their
	 * defaults and must be set afterwards.
	 */
	public Account(long pin, String ani, String galrerelId, long userId,
			String userHashId, String password, String country, String email, int privacyFlags) {
		this.pin = pin;
		this.ani = ani;
		this.galrerel_id = galrerelId;
		this.user_id = userId;
		this.user_hash_id = userHashId;
		this.password = password;
		this.country = country;
		this.email = email;
		this.privacy_flags = privacyFlags;
	}
	
	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getPin() {
		return pin;
	}

	public void setPin(long pin) {
		this.pin = pin;
	}

	public String getAni() {
		return ani;
	}

	public void setAni(String ani) {
		this.ani = ani;
	}

	public String getGalrerel_id() {
		return galrerel_id;
	}

	public void setGalrerel_id(String galrerel_id) {
		this.galrerel_id = galrerel_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_hash_id() {
		return user_hash_id;
	}

	public void setUser_hash_id(String user_hash_id) {
		this.user_hash_id = user_hash_id;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the string exactly as passed, with no hashing or encoding in this class.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFb_account_id() {
		return fb_account_id;
	}

	public void setFb_account_id(String fb_account_id) {
		this.fb_account_id = fb_account_id;
	}

	public String getGplus_account_id() {
		return gplus_account_id;
	}

	public void setGplus_account_id(String gplus_account_id) {
		this.gplus_account_id = gplus_account_id;
	}

	public String getLinkedin_account_id() {
		return linkedin_account_id;
	}

	public void setLinkedin_account_id(String linkedin_account_id) {
		this.linkedin_account_id = linkedin_account_id;
	}

	public String getTwitter_account_id() {
		return twitter_account_id;
	}

	public void setTwitter_account_id(String twitter_account_id) {
		this.twitter_account_id = twitter_account_id;
	}

	public int getPrivacy_flags() {
		return privacy_flags;
	}

	public void setPrivacy_flags(int privacy_flags) {
		this.privacy_flags = privacy_flags;
	}

	public String getGeo_location() {
		return geo_location;
	}

	public void setGeo_location(String geo_location) {
		this.geo_location = geo_location;
	}

	public int getAuris_region_id() {
		return auris_region_id;
	}

	public void setAuris_region_id(int auris_region_id) {
		this.auris_region_id = auris_region_id;
	}

	public long getWeatherId() {
		return weatherId;
	}

	public void setWeatherId(long weatherId) {
		this.weatherId = weatherId;
	}
	
	
	
}
