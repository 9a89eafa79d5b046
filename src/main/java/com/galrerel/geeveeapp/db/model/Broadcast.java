/*
 * Carries one broadcast's fields between database code and the rest of the app. Setters store
 * values exactly as given, with no checks and no defaults beyond Java's zero and null. Only
 * duration, the two user counts and the owner JID can be read back through this class.
 */
package com.galrerel.geeveeapp.db.model;

/**
 * One row of the broadcasts table, as BroadcastHelper.getBroadcast reads it.
 */
public class Broadcast {

	private long id;
	private long date;
	private long duration;
	/**
	 * connectedUsers and totalUsers are independent ints; nothing here keeps them non-negative or
	 * keeps connectedUsers at or below totalUsers.
	 */
	private int connectedUsers;
	private int totalUsers;
	private int type;
	private int status;
	private String ownerJid;
	private String roomId;
	private String xmlId;
	private String subject;

	public void setId(long id) {
		this.id = id;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getConnectedUsers() {
		return connectedUsers;
	}

	public void setConnectedUsers(int connectedUsers) {
		this.connectedUsers = connectedUsers;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The full XMPP address of the broadcast's owner.
	 */
	public String getOwnerJid() {
		return ownerJid;
	}

	public void setOwnerJid(String ownerJid) {
		this.ownerJid = ownerJid;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setXmlId(String xmlId) {
		this.xmlId = xmlId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
