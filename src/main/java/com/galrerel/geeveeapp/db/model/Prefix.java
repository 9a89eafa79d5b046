/*
 * Mutable pairing of a prefix string with an access number id, both filled through setters after
 * construction; only the prefix can be read back.
 */
package com.galrerel.geeveeapp.db.model;

/**
 * A dialling prefix served by an access number, linked through access_number_id.
 */
public class Prefix {

	private String prefix;
	private int accessNumberId;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setAccessNumberId(int accessNumberId) {
		this.accessNumberId = accessNumberId;
	}
}
