/*
 * Mutable record of one call: scalar fields pass through plain getters and setters, and the
 * contacts list collects the people on the call. Nothing is validated, so status, type, rate and
 * direction hold whatever ints the caller sets, and both long timestamps start at 0.
 */
package com.galrerel.geeveeapp.db.model;

import java.util.ArrayList;

/**
 * One row of the calls table with the contacts linked to it through calls_contacts. contacts
 * starts as an empty list, so a call saved without contacts stores no link rows.
 */
public class Call {

	/**
	 * Stays 0 until setId_call stores a row id; this class gives no other way to tell a saved call
	 * from an unsaved one.
	 */
	private long id_call;
	private long date;
	private long end_date;
	private String phone;
	/**
	 * phone_type and phone_region start as empty strings rather than null, so their getters return
	 * "" until set; the setters still accept null.
	 */
	private String phone_type = "";
	private String phone_region = "";
	private String notes;
	private String displayText;
	private String xmlid;
	private int call_direction;
	private int rate;
	private int status;
	private int type;
	private boolean conference;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public long getId_call() {
		return id_call;
	}

	public void setId_call(long id_call) {
		this.id_call = id_call;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * 0 while the call has no end date; CallHelper.insertCall then leaves the column unset.
	 */
	public long getEnd_date() {
		return end_date;
	}

	public void setEnd_date(long end_date) {
		this.end_date = end_date;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone_type() {
		return phone_type;
	}

	public void setPhone_type(String phone_type) {
		this.phone_type = phone_type;
	}

	/**
	 * ISO code of the country the number was dialled in or to.
	 */
	public String getPhone_region() {
		return phone_region;
	}

	public void setPhone_region(String phone_region) {
		this.phone_region = phone_region;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getXmlid() {
		return xmlid;
	}

	public void setXmlid(String xmlid) {
		this.xmlid = xmlid;
	}

	public int getCall_direction() {
		return call_direction;
	}

	public void setCall_direction(int call_direction) {
		this.call_direction = call_direction;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isConference() {
		return conference;
	}

	public void setConference(boolean conference) {
		this.conference = conference;
	}

	/**
	 * Hands out the stored list itself, so addContact and a caller's edits change the same list.
	 */
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list and
	 * addContact calls affect the same object.
	 */
	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * Appends without checking for duplicates or null, so the same contact added twice appears
	 * twice.
	 */
	public void addContact(Contact contact) {
		contacts.add(contact);
	}
}
