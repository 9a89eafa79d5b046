/*
 * Mutable profile details for a contact: names, gender, dob, a status message, several photo URIs,
 * free-text fields such as education, jobs and hobbies, and an int profileStatus. It is filled by
 * a nine-argument constructor with the basic name fields and largePhotoUri, by a twenty-argument
 * one with almost every field, or through setters. Every value is a plain string or number stored
 * as given.
 */
package com.galrerel.geeveeapp.db.model;

public class ContactProfile {
	
	private long id;
	private long userId;
	/**
	 * The field and its accessors use the spelling firsName, so callers must use getFirsName and
	 * setFirsName.
	 */
	private String firsName;
	private String lastName;
	private String nickName;
	private String displayName;
	private String displayNameAbr;
	private String gender;
	/**
	 * A String kept as given; no parsing or date checking happens in this class.
	 */
	private String dob;
	private String statusMessage;
	/**
	 * The explicit null matches the Java default; these three photo fields stay null unless a
	 * constructor argument or setter supplies a value.
	 */
	private String smallPhotoUri = null;
	private String mediumPhotoUri = null;
	private String largePhotoUri = null;
	/**
	 * No constructor assigns basePhotoUri, so setBasePhotoUri is the only way to fill it.
	 */
	private String basePhotoUri;
	private String education;
	private String jobs;
	private String hobbies;
	private String apps;
	private String games;
	private String hometown;
	/**
	 * Starts at 0; only the twenty-argument constructor and setProfileStatus change it.
	 */
	private int profileStatus = 0;
	
	public ContactProfile() {
		
	}
	
	/**
	 * Sets userId, the name fields, gender, dob and largePhotoUri; id and profileStatus stay 0,
	 * while statusMessage, the small, medium and base photo URIs and the free-text fields stay
	 * null.
	 */
	public ContactProfile(long userId, String firsName, String lastName,
			String nickName, String displayName, String displayNameAbr,
			String gender, String dob, String largePhotoUri) {
		super();
		this.userId = userId;
		this.firsName = firsName;
		this.lastName = lastName;
		this.nickName = nickName;
		this.displayName = displayName;
		this.displayNameAbr = displayNameAbr;
		this.gender = gender;
		this.dob = dob;
		this.largePhotoUri = largePhotoUri;
		
	}

	/**
	 * Assigns every field except basePhotoUri by position. With seventeen String parameters in a
	 * row from firsName to hometown, the compiler will not catch swapped arguments: passing jobs
	 * where education belongs simply stores it in education.
	 */
	public ContactProfile(long id, long userId, String firsName,
			String lastName, String nickName, String displayName,
			String displayNameAbr, String gender, String dob,
			String statusMessage, String smallPhotoUri, String mediumPhotoUri,
			String largePhotoUri, String education, String jobs,
			String hobbies, String apps, String games, String hometown, int profileStatus) {
		
		super();
		this.id = id;
		this.userId = userId;
		this.firsName = firsName;
		this.lastName = lastName;
		this.nickName = nickName;
		this.displayName = displayName;
		this.displayNameAbr = displayNameAbr;
		this.gender = gender;
		this.dob = dob;
		this.statusMessage = statusMessage;
		this.smallPhotoUri = smallPhotoUri;
		this.mediumPhotoUri = mediumPhotoUri;
		this.largePhotoUri = largePhotoUri;
		this.education = education;
		this.jobs = jobs;
		this.hobbies = hobbies;
		this.apps = apps;
		this.games = games;
		this.hometown = hometown;
		this.profileStatus = profileStatus;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFirsName() {
		return firsName;
	}

	public void setFirsName(String firsName) {
		this.firsName = firsName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayNameAbr() {
		return displayNameAbr;
	}

	public void setDisplayNameAbr(String displayNameAbr) {
		this.displayNameAbr = displayNameAbr;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getSmallPhotoUri() {
		return smallPhotoUri;
	}

	public void setSmallPhotoUri(String smallPhotoUri) {
		this.smallPhotoUri = smallPhotoUri;
	}

	public String getMediumPhotoUri() {
		return mediumPhotoUri;
	}

	public void setMediumPhotoUri(String mediumPhotoUri) {
		this.mediumPhotoUri = mediumPhotoUri;
	}

	public String getLargePhotoUri() {
		return largePhotoUri;
	}

	public void setLargePhotoUri(String largePhotoUri) {
		this.largePhotoUri = largePhotoUri;
	}

	public String getBasePhotoUri() {
		return basePhotoUri;
	}

	public void setBasePhotoUri(String basePhotoUri) {
		this.basePhotoUri = basePhotoUri;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getJobs() {
		return jobs;
	}

	public void setJobs(String jobs) {
		this.jobs = jobs;
	}

	public String getHobbies() {
		return hobbies;
	}

	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}

	public String getGames() {
		return games;
	}

	public void setGames(String games) {
		this.games = games;
	}

	public String getHometown() {
		return hometown;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	/**
	 * Returns 0 for an object built empty or with the nine-argument constructor, unless
	 * setProfileStatus has been called.
	 */
	public int getProfileStatus() {
		return profileStatus;
	}

	public void setProfileStatus(int profileStatus) {
		this.profileStatus = profileStatus;
	}

	
	
	
}
