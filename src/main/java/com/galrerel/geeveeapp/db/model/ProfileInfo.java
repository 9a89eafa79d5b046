/*
 * Carries one user's profile: names, birth date, three photo strings, status, contact numbers,
 * email, extended interests and account identifiers. The long constructor cleans most text
 * arguments by deleting every "null" substring from them, while the setters and the no-argument
 * constructor store values as given, so the same input can end up different depending on how the
 * object was filled. Fields the long constructor does not take, such as gender, education and the
 * ids, stay null or zero until their setters run.
 */
package com.galrerel.geeveeapp.db.model;

import java.util.Date;

public class ProfileInfo {
	private String firstName;
	private String lastName;
	private String nickname;
	private Date   dob;
	private String photo30;
	private String photo90;
	private String photo600;
	private String status;
	private String ani;
	private String voip_ani;
	private String email;
	private String resource;
	/**
	 * Plain int with no mapping defined here; it reads zero both when unset and when a caller
	 * stores zero.
	 */
	private int gender;
	//advanced profile info
	private String education;
	private String jobs;
	private String games;
	private String apps;
	private String hobbies;
	private int app_version;
	private int has_video;
	private int user_status;
	private String languaje;
	/**
	 * Both ids are ints that default to zero, so zero cannot be told apart from an id that was
	 * never set.
	 */
	private int    id_user;
	private int id_account;
	private String registrationLocation;
	private String lastModify;

	/**
	 * Leaves every reference field null and every int zero.
	 */
	public ProfileInfo(){}

	/**
	 * Each string parameter is copied only when non-null, so a null argument leaves its field
	 * null. Name, nickname, status, email, both numbers and resource have every occurrence of the
	 * four letters "null" removed anywhere in the text, e.g. "nullJohn" becomes "John" and
	 * "Annullare" becomes "Anare"; photo strings and dob are kept unchanged. The xmpp_status
	 * argument is the one stored in status.
	 */
	public ProfileInfo(String firstName, String lastName, String email,
                       String ani, Date dob, String voip_ani, String resource,
                       String xmpp_status, String nickname, String photo30, String photo90, String photo600,
                       int app_version, int has_video){

		if (firstName != null){
			this.firstName = firstName.replace("null", "");
		}
		if (lastName != null){
			this.lastName = lastName.replace("null", "");
		}
		if (nickname != null){
			this.nickname = nickname.replace("null", "");
		}
		if (dob != null){
			this.dob = dob;
		}
		if (photo30 != null){
			this.photo30 = photo30;
		}
		if (photo90 != null){
			this.photo90 = photo90;
		}
		if (photo600 != null){
			this.photo600 = photo600;
		}
		if (xmpp_status != null){
			this.status = xmpp_status.replace("null", "");
		}
		if (email != null){
			this.email = email.replace("null", "");
		}
		if (ani != null){
			this.ani = ani.replace("null", "");
		}
		if (voip_ani != null){
			this.voip_ani = voip_ani.replace("null", "");
		}
		if (resource != null){
			this.resource = resource.replace("null", "");
		}
		// Primitive arguments cannot be null, so both are stored as passed with no cleaning.
		this.app_version = app_version;
		this.has_video = has_video;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Setters store the argument directly, skipping the "null" removal the long constructor
	 * applies.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Date getDob() {
		return dob;
	}

	public void setDob(Date dob) {
		this.dob = dob;
	}

	public String getPhoto30() 	{ return photo30; }

	public void setPhoto30(String photo) { this.photo30 = photo; }

	public String getPhoto90() 	{ return photo90; }

	public void setPhoto90(String photo) { this.photo90 = photo; }

	public String getPhoto600() 	{ return photo600; }

	public void setPhoto600(String photo) { this.photo600 = photo; }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAni() {
		return ani;
	}

	public void setAni(String ani) {
		this.ani = ani;
	}

	/**
	 * Reads the same voip_ani field as getVoip_ani, so the two getter pairs are interchangeable
	 * and a write through either is seen by both.
	 */
	public String getVoipAni() {
		return voip_ani;
	}

	public void setVoipAni(String voip_ani) { this.voip_ani = voip_ani; }

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getResource() { return resource; }

	public void setResource(String resource) { this.resource = resource; }

	public int getUser_status() { return user_status; }

	public void setUser_status(int user_status) { this.user_status = user_status; }

	public String getLanguaje() { return languaje; }

	public void setLanguaje(String languaje) { this.languaje = languaje; }

	public int getGender() { return gender; }

	public void setGender(int gender) { this.gender = gender; }

	public String getEducation() { return education; }

	public void setEducation(String education) { this.education = education; }

	public String getJobs() { return jobs; }

	public void setJobs(String jobs) { this.jobs = jobs; }

	public String getGames() { return games; }

	public void setGames(String games) { this.games = games; }

	public String getApps() { return apps; }

	public void setApps(String apps) { this.apps = apps; }

	public String getHobbies() { return hobbies; }

	public void setHobbies(String hobbies) { this.hobbies = hobbies; }

	public int getApp_version() { return app_version; }

	public void setApp_version(int app_version) { this.app_version = app_version; }

	/**
	 * Returns the raw int; this class assigns no meaning to particular values.
	 */
	public int getHasVideo() { return has_video; }

	public void setHasVideo(int has_video) { this.has_video = has_video; }

	public String getVoip_ani() {
		return voip_ani;
	}

	public void setVoip_ani(String voip_ani) {
		this.voip_ani = voip_ani;
	}

	public int getIdUser() { return id_user; }

	public void setIdUser(int id_user) { this.id_user = id_user; }

	public int getIdAccount() { return id_account; }

	public void setIdAccount(int id_account) { this.id_account = id_account; }

	public String getRegistrationLocation() { return registrationLocation; }

	public void setRegistrationLocation(String registrationLocation) { this.registrationLocation = registrationLocation; }

	public String getLastModify() { return lastModify; }

	public void setLastModify(String lastModify) { this.lastModify = lastModify; }
}
