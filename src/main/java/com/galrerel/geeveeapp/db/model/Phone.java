/*
 * Address book phone entry: owner id, raw number, parsed number, validity and status are fixed by
 * the constructor. Priority is the one field set afterwards, and it reads 0 until setPriority is
 * called.
 */
package com.galrerel.geeveeapp.db.model;

/**
 * An address book phone number. userId is the contacts row it belongs to; priority is 0 for
 * mobile, 1 work, 2 home and 3 any other type, as ContactSyncAdapter maps them.
 */
public class Phone {

	private long userId;
	private String number;
	private String parsed_number;
	private boolean is_valid;
	private int status;
	private int priority;

	public Phone(long userId, String number, String parsed_number, boolean is_valid, int status) {
		this.userId = userId;
		this.number = number;
		this.parsed_number = parsed_number;
		this.is_valid = is_valid;
		this.status = status;
	}

	public long getUserId() {
		return userId;
	}

	public String getNumber() {
		return number;
	}

	public String getParsed_number() {
		return parsed_number;
	}

	/**
	 * Reports the flag given at construction; nothing here checks it against number or
	 * parsed_number.
	 */
	public boolean isIs_valid() {
		return is_valid;
	}

	public int getStatus() {
		return status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
