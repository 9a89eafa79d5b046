/*
 * Holds one user's privacy, discovery, chat, profile-visibility and notification preferences as
 * plain mutable fields, each read and written through its own getter and setter pair. No method
 * checks or combines values, so every flag is stored exactly as the caller passes it and reads
 * back unchanged. A new instance has every boolean false and location_show null until something
 * sets them, so code reading a fresh object sees all options off.
 */
package com.galrerel.geeveeapp.db.model;

public class PrivacySettings {
	
	
	/**
	 * The three discovery flags are independent; enabling one says nothing about the others, and
	 * all three start false.
	 */
	private boolean find_me_by_phone_number;
	private boolean find_me_by_email;
	private boolean find_me_by_name;
	private boolean chat_show_read_receipt;
	private boolean chat_show_me_when_online;
	/**
	 * Unlike every other field this is a String, not a boolean; the setter accepts any text or
	 * null, and nothing here checks it against the LocationShow constants.
	 */
	private String location_show;
	private boolean profile_show_mutual_friends;
	private boolean profile_show_hometown;
	private boolean profile_show_gender;
	private boolean profile_show_extended;
	private boolean dob_show_year;
	/**
	 * Sound, vibration and preview flags are stored separately from allow_push_notifications and
	 * are not cleared or overridden here when that flag is false, so any combined rule has to be
	 * applied by the code that reads them.
	 */
	private boolean allow_push_notifications;
	private boolean allow_push_sounds;
	private boolean allow_message_preview;
	private boolean allow_group_message_preview;
	private boolean allow_friend_preview;
	private boolean allow_push_vibration;
	private boolean only_allow_calls_over_wifi;
	private boolean only_download_media_on_click;
	
	
	/**
	 * The accessors follow the is/set naming with the field's underscores kept, so the bean
	 * property name derived from this pair is find_me_by_name.
	 */
	public boolean isFind_me_by_name() {
		return find_me_by_name;
	}

	public void setFind_me_by_name(boolean find_me_by_name) {
		this.find_me_by_name = find_me_by_name;
	}

	public boolean isFind_me_by_email() {
		return find_me_by_email;
	}

	public void setFind_me_by_email(boolean find_me_by_email) {
		this.find_me_by_email = find_me_by_email;
	}

	public boolean isFind_me_by_phone_number() {
		return find_me_by_phone_number;
	}

	public void setFind_me_by_phone_number(boolean find_me_by_phone_number) {
		this.find_me_by_phone_number = find_me_by_phone_number;
	}

	public boolean isChat_show_read_receipt() {
		return chat_show_read_receipt;
	}

	public void setChat_show_read_receipt(boolean chat_show_read_receipt) {
		this.chat_show_read_receipt = chat_show_read_receipt;
	}

	public boolean isChat_show_me_when_online() {
		return chat_show_me_when_online;
	}

	public void setChat_show_me_when_online(boolean chat_show_me_when_online) {
		this.chat_show_me_when_online = chat_show_me_when_online;
	}

	/**
	 * Returns the raw stored text, which is null on a fresh instance, so comparing it or passing
	 * it to LocationShow.valueOf needs a null check first.
	 */
	public String getLocation_show() {
		return location_show;
	}

	public void setLocation_show(String location_show) {
		this.location_show = location_show;
	}

	public boolean isProfile_show_mutual_friends() {
		return profile_show_mutual_friends;
	}

	public void setProfile_show_mutual_friends(boolean profile_show_mutual_friends) {
		this.profile_show_mutual_friends = profile_show_mutual_friends;
	}

	public boolean isProfile_show_hometown() {
		return profile_show_hometown;
	}

	public void setProfile_show_hometown(boolean profile_show_hometown) {
		this.profile_show_hometown = profile_show_hometown;
	}

	public boolean isProfile_show_gender() {
		return profile_show_gender;
	}

	public void setProfile_show_gender(boolean profile_show_gender) {
		this.profile_show_gender = profile_show_gender;
	}

	public boolean isProfile_show_extended() {
		return profile_show_extended;
	}

	public void setProfile_show_extended(boolean profile_show_extended) {
		this.profile_show_extended = profile_show_extended;
	}
	
	public boolean isDob_show_year() {
		return dob_show_year;
	}

	public void setDob_show_year(boolean dob_show_year) {
		this.dob_show_year = dob_show_year;
	}

	public boolean isAllow_push_notifications() {
		return allow_push_notifications;
	}

	public void setAllow_push_notifications(boolean allow_push_notifications) {
		this.allow_push_notifications = allow_push_notifications;
	}

	public boolean isAllow_push_sounds() {
		return allow_push_sounds;
	}

	public void setAllow_push_sounds(boolean allow_push_sounds) {
		this.allow_push_sounds = allow_push_sounds;
	}

	public boolean isAllow_message_preview() {
		return allow_message_preview;
	}

	public void setAllow_message_preview(boolean allow_message_preview) {
		this.allow_message_preview = allow_message_preview;
	}

	public boolean isAllow_group_message_preview() {
		return allow_group_message_preview;
	}

	public void setAllow_group_message_preview(boolean allow_group_message_preview) {
		this.allow_group_message_preview = allow_group_message_preview;
	}

	public boolean isAllow_friend_preview() {
		return allow_friend_preview;
	}

	public void setAllow_friend_preview(boolean allow_friend_preview) {
		this.allow_friend_preview = allow_friend_preview;
	}

	public boolean isAllow_push_vibration() {
		return allow_push_vibration;
	}

	public void setAllow_push_vibration(boolean allow_push_vibration) {
		this.allow_push_vibration = allow_push_vibration;
	}

	public boolean isOnly_allow_calls_over_wifi() {
		return only_allow_calls_over_wifi;
	}

	public void setOnly_allow_calls_over_wifi(boolean only_allow_calls_over_wifi) {
		this.only_allow_calls_over_wifi = only_allow_calls_over_wifi;
	}

	public boolean isOnly_download_media_on_click() {
		return only_download_media_on_click;
	}

	public void setOnly_download_media_on_click(boolean only_download_media_on_click) {
		this.only_download_media_on_click = only_download_media_on_click;
	}


	/**
	 * Constants are lower-case, and Enum.valueOf matches names exactly, so a stored location_show
	 * of "Real" or "REAL" would throw IllegalArgumentException where "real" succeeds.
	 */
	public enum LocationShow { real, registration, custom }
}
