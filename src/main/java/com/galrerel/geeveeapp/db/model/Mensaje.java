/*
 * Holds one chat message, either text or file, with its delivery status, timing and file-transfer
 * progress. The two constructors set type to 0 or 1 and fill different fields; anything a
 * constructor leaves out keeps Java's default (null, 0 or false) until its setter runs, and id
 * stays 0 until setId.
 */
package com.galrerel.geeveeapp.db.model;

public class Mensaje {

	// ATRIBUTES
	private long id;
	private String user;
	private int direction;
	private int type;
	private String content;
	private long date;
	private int status;
	private String path;
	private String thumbPath;
	private long size;
	private long readDate;
	private int fileStatus;
	private String xmlID;
	private long roomUser;

	private int progress;
	private int ttl;
	/**
	 * Starts false under both constructors through this initializer.
	 */
	private boolean isprivate = false;

	/**
	 * Text form: stores the parameters in user, direction, content, date and status, and zeroes
	 * type, ttl and roomUser; xmlID, path and size stay unset.
	 */
	public Mensaje(String destinatario, int emisor, String content, long fecha,
			int status) {
		this.user = destinatario;
		this.direction = emisor;
		this.content = content;
		this.date = fecha;
		this.status = status;
		this.type = 0;
		this.ttl = 0;
		this.roomUser = 0;
	}

	/**
	 * File form: sets type to 1 and the file fields, resets progress to 0, and leaves content
	 * null.
	 */
	public Mensaje(String user, int direction, long date, int status,
			String xmlid, String path, long size, int fileStatus) {
		this.user = user;
		this.direction = direction;
		this.date = date;
		this.status = status;
		this.xmlID = xmlid;
		this.type = 1;
		this.path = path;
		this.size = size;
		this.fileStatus = fileStatus;
		this.progress = 0;
		this.roomUser = 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Boxes direction into an Integer; setEmisor unboxes its argument, so passing null throws
	 * NullPointerException.
	 */
	public Integer getEmisor() {
		return direction;
	}

	public void setEmisor(Integer emisor) {
		this.direction = emisor;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setXmlID(String xmlID) {
		this.xmlID = xmlID;
	}

	public String getXmlID() {
		return xmlID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns size boxed as a Long, never null since the field is a primitive.
	 */
	public Long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getFileStatus() {
		return fileStatus;
	}

	public void setFileStatus(int fileStatus) {
		this.fileStatus = fileStatus;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public long getReadDate() {
		return readDate;
	}

	public void setReadDate(long readDate) {
		this.readDate = readDate;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public boolean isPrivate() {
		return isprivate;
	}

	public void setPrivate(boolean isprivate) {
		this.isprivate = isprivate;
	}

	public long getRoomUser() {
		return roomUser;
	}

	public void setRoomUser(long roomUser) {
		this.roomUser = roomUser;
	}

}
