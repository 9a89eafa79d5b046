/*
 * Mutable state for one conversation entry, covering both single chats and rooms through the
 * isRoom flag, plus draft text, typing, muting and ownership details. Values pass through the
 * setters unchanged.
 */
package com.galrerel.geeveeapp.db.model;

public class Chat {

	private long id;
	private String user;
	private boolean isRoom;
	private String subject;
	private int roomCount;
	private String roomImageUri;
	private boolean hasImage;
	private String roomId;
	private String draftMessage;
	private boolean isOwner;
	private boolean typing = false;
	private String owner;
	private boolean muted;
	
	
	
	/**
	 * Assigns values equal to the Java defaults; roomId is not listed, so it also starts null, and
	 * typing starts false from its declaration.
	 */
	public Chat() {
		id = 0;
		user = null;
		isRoom = false;
		subject = null;
		roomCount = 0;
		hasImage = false;
		roomImageUri = null;
		draftMessage = null;
		isOwner = false;
		owner = null;
		setMuted(false);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isRoom() {
		return isRoom;
	}

	public void setRoom(boolean isRoom) {
		this.isRoom = isRoom;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getRoomCount() {
		return roomCount;
	}

	public void setRoomCount(int roomCount) {
		this.roomCount = roomCount;
	}

	public boolean hasImage() {
		return hasImage;
	}

	/**
	 * Writes the same field that hasImage() reads, despite the different method names.
	 */
	public void setRoomHasImage(boolean roomHasImage) {
		this.hasImage = roomHasImage;
	}

	public String getRoomImageUri() {
		return roomImageUri;
	}

	public void setRoomImageUri(String roomImageUri) {
		this.roomImageUri = roomImageUri;
	}

	public String getDraftMessage() {
		return draftMessage;
	}

	public void setDraftMessage(String draftMessage) {
		this.draftMessage = draftMessage;
	}

	public boolean isOwner() {
		return isOwner;
	}

	/**
	 * Sets the isOwner flag, while the overload taking a String sets the owner field instead; a
	 * call with a null literal resolves to the String version because null cannot be a boolean.
	 */
	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isTyping() {
		return typing;
	}

	public void setTyping(boolean typing) {
		this.typing = typing;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	
}
