/*
 * Mutable record of one contact: account and social ids, presence values onlineStatus and
 * resource, user choices such as blocked, starred, muted and ringtone, contact timestamps, Android
 * contact ids, and an attached ContactProfile and Phone array. Objects are built empty, from a
 * short eight-argument constructor or from a long positional one, and whatever those leave out is
 * filled through setters. No getter derives or checks a value.
 */
package com.galrerel.geeveeapp.db.model;

public class Contact {
	
		private long id;
		private long pin;
		private String ani;
		private long userId;
		private long weatherId;
		private String country;
		private String userHashId;
		private String galreRelId;
		private String facebookAccountId;
		private String gPlusAccountId;
		private String twitterAccountId;
		private String linkedinAccountId;
		private String email;
		private int privacyFlags;
		private boolean isBlocked;
		private int subscriptionStatus;
		/**
		 * Starts at -1 rather than 0, so an untouched object differs from a status of 0; the empty
		 * and eight-argument constructors keep -1, while the long constructor overwrites it with
		 * its argument.
		 */
		private int onlineStatus = -1;
		/**
		 * Starts as an empty string, not null; the same constructors that keep onlineStatus keep
		 * this value, and the long constructor replaces it, possibly with null.
		 */
		private String resource = "";
		private boolean starred;
		private String ringtoneUri;
		private boolean selected;
		private String appVersion;
		private boolean muted;
		
		private long friends_since;
		private long last_time_contacted;
		/**
		 * Held as a String, while last_time_logged_display below is a long, so the two display
		 * fields are set and read with different types.
		 */
		private String last_time_contacted_display;
		private long last_time_logged;
		private long last_time_logged_display;
		/**
		 * Read through isNew() and written through setIsNew(); no constructor sets it, so it
		 * starts false.
		 */
		private boolean _new;
		
		private long android_contact_id;
		private long android_raw_contact_id;
		private String android_display_name_source;
		
		/**
		 * No constructor sets this or phone, so both stay null until setProfile or setPhone is
		 * called; the getters return the stored object or array itself.
		 */
		private ContactProfile profile;
		private Phone[] phone;

		
		public Contact() {
			
		}
		
		/**
		 * Takes pin, ani, userId, userHashId, country, galrerelId, email and privacy flags in that
		 * order, which differs from the Account constructor's order; everything else keeps its
		 * default, including onlineStatus -1 and resource as an empty string.
		 */
		public Contact(long pin, String ani, long userId, String userHashId, String country, String galrerelId, String email, int privacy_flags) {
			this.pin = pin;
			this.ani = ani;
			this.userId = userId;
			this.userHashId = userHashId;
			this.country = country;
			this.galreRelId = galrerelId;
			this.email = email;
			this.privacyFlags = privacy_flags;
		}

		/**
		 * Assigns twenty-eight fields by position, and several neighbouring parameters share a
		 * type, such as the four String social ids and the long timestamps, so the compiler will
		 * not catch two of them passed in swapped order. It leaves id, android_raw_contact_id,
		 * android_display_name_source, _new, profile and phone untouched.
		 */
		public Contact(long pin, String ani, long userId,
				long weatherId, String userHashId, String country,
				String facebookAccountId, String gPlusAccountId,
				String linkedinAccountId, String twitterAccountId,
				String galreRelId, String email, int privacyFlags,
				boolean isBlocked, int subscriptionStatus, int onlineStatus,
				String resource, boolean starred, boolean muted, String ringtoneUri,
				long android_contact_id, boolean selected, String appVersion,
				long friends_since, long last_time_contacted, String last_time_contacted_display, 
				long last_time_logged, long last_time_logged_display) {
			super();
			this.pin = pin;
			this.ani = ani;
			this.userId = userId;
			this.weatherId = weatherId;
			this.userHashId = userHashId;
			this.country = country;
			this.facebookAccountId = facebookAccountId;
			this.gPlusAccountId = gPlusAccountId;
			this.linkedinAccountId = linkedinAccountId;
			this.twitterAccountId = twitterAccountId;
			this.galreRelId = galreRelId;
			this.email = email;
			this.privacyFlags = privacyFlags;
			this.isBlocked = isBlocked;
			this.subscriptionStatus = subscriptionStatus;
			this.onlineStatus = onlineStatus;
			this.resource = resource;
			this.starred = starred;
			this.muted = muted;
			this.ringtoneUri = ringtoneUri;
			this.android_contact_id = android_contact_id;
			this.selected = selected;
			this.appVersion = appVersion;
			this.friends_since = friends_since;
			this.last_time_contacted = last_time_contacted;
			this.last_time_contacted_display = last_time_contacted_display;
			this.last_time_logged = last_time_logged;
			this.last_time_logged_display = last_time_logged_display;
		}
		
		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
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

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public long getWeatherId() {
			return weatherId;
		}

		public void setWeatherId(long weatherId) {
			this.weatherId = weatherId;
		}

		public String getUserHashId() {
			return userHashId;
		}

		public void setUserHashId(String userHashId) {
			this.userHashId = userHashId;
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public String getFacebookAccountId() {
			return facebookAccountId;
		}

		public void setFacebookAccountId(String facebookAccountId) {
			this.facebookAccountId = facebookAccountId;
		}

		public String getgPlusAccountId() {
			return gPlusAccountId;
		}

		public void setgPlusAccountId(String gPlusAccountId) {
			this.gPlusAccountId = gPlusAccountId;
		}

		public String getLinkedinAccountId() {
			return linkedinAccountId;
		}

		public void setLinkedinAccountId(String linkedinAccountId) {
			this.linkedinAccountId = linkedinAccountId;
		}

		public String getTwitterAccountId() {
			return twitterAccountId;
		}

		public void setTwitterAccountId(String twitterAccountId) {
			this.twitterAccountId = twitterAccountId;
		}

		public String getGalreRelId() {
			return galreRelId;
		}

		public void setGalreRelId(String galreRelId) {
			this.galreRelId = galreRelId;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public int getPrivacyFlags() {
			return privacyFlags;
		}

		public void setPrivacyFlags(int privacyFlags) {
			this.privacyFlags = privacyFlags;
		}

		/**
		 * Backed by the isBlocked field, which only setBlocked or the long constructor changes;
		 * the other constructors leave it false.
		 */
		public boolean isBlocked() {
			return isBlocked;
		}

		public void setBlocked(boolean isBlocked) {
			this.isBlocked = isBlocked;
		}

		public int getSubscriptionStatus() {
			return subscriptionStatus;
		}

		public void setSubscriptionStatus(int subscriptionStatus) {
			this.subscriptionStatus = subscriptionStatus;
		}

		public int getOnlineStatus() {
			return onlineStatus;
		}

		public void setOnlineStatus(int onLineStatus) {
			this.onlineStatus = onLineStatus;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public boolean isStarred() {
			return starred;
		}

		public void setStarred(boolean starred) {
			this.starred = starred;
		}

		public String getRingtoneUri() {
			return ringtoneUri;
		}

		public void setRingtoneUri(String ringtoneUri) {
			this.ringtoneUri = ringtoneUri;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getAppVersion() {
			return appVersion;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public boolean isMuted() {
			return muted;
		}

		public void setMuted(boolean muted) {
			this.muted = muted;
		}

		public long getFriends_since() {
			return friends_since;
		}

		public void setFriends_since(long friends_since) {
			this.friends_since = friends_since;
		}

		public long getLast_time_contacted() {
			return last_time_contacted;
		}

		public void setLast_time_contacted(long last_time_contacted) {
			this.last_time_contacted = last_time_contacted;
		}

		public String getLast_time_contacted_display() {
			return last_time_contacted_display;
		}

		public void setLast_time_contacted_display(
				String last_time_contacted_display) {
			this.last_time_contacted_display = last_time_contacted_display;
		}

		public long getLast_time_logged() {
			return last_time_logged;
		}

		public void setLast_time_logged(long last_time_logged) {
			this.last_time_logged = last_time_logged;
		}

		public long getLast_time_logged_display() {
			return last_time_logged_display;
		}

		public void setLast_time_logged_display(long last_time_logged_display) {
			this.last_time_logged_display = last_time_logged_display;
		}

		/**
		 * The long constructor can set android_contact_id, but the raw contact id and display name
		 * source below are set only through their setters.
		 */
		public long getAndroid_contact_id() {
			return android_contact_id;
		}

		public void setAndroid_contact_id(long android_contact_id) {
			this.android_contact_id = android_contact_id;
		}

		public long getAndroid_raw_contact_id() {
			return android_raw_contact_id;
		}

		public void setAndroid_raw_contact_id(long android_raw_contact_id) {
			this.android_raw_contact_id = android_raw_contact_id;
		}

		public String getAndroid_display_name_source() {
			return android_display_name_source;
		}

		public void setAndroid_display_name_source(String android_display_name_source) {
			this.android_display_name_source = android_display_name_source;
		}

		public ContactProfile getProfile() {
			return profile;
		}

		public void setProfile(ContactProfile profile) {
			this.profile = profile;
		}

		public Phone[] getPhone() {
			return phone;
		}

		/**
		 * Keeps the caller's array reference, so later changes to that array's elements are seen
		 * through getPhone.
		 */
		public void setPhone(Phone[] phone) {
			this.phone = phone;
		}

		public boolean isNew() {
			return _new;
		}

		public void setIsNew(boolean _new) {
			this._new = _new;
		}
		
	
}
