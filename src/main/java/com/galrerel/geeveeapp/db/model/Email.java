/*
 * Immutable address book email: owner id, address and status are fixed at construction, with
 * getters only and no check on the address text.
 */
package com.galrerel.geeveeapp.db.model;

/**
 * An address book email. user_id is the contacts row it belongs to.
 */
public class Email {

	private long user_id;
	private String email;
	private int status;

	public Email(long user_id, String email, int status) {
		this.user_id = user_id;
		this.email = email;
		this.status = status;
	}

	public long getUser_id() {
		return user_id;
	}

	public String getEmail() {
		return email;
	}

	public int getStatus() {
		return status;
	}
}
