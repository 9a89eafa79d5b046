/*
 * Holds one region's identifiers, name and phone area code as strings, read and written through
 * plain getters and setters.
 */
package com.galrerel.geeveeapp.db.model;

public class RegionCodeClass {
	/**
	 * Every field starts as the empty string, so getters on a fresh object return "" rather than
	 * null; a setter passed null replaces that and later reads return null.
	 */
	private String idRegion = "";
	private String aurisRegionId = "";
	private String idCountry = "";
	private String regionName = "";
	private String phoneAreaCode = "";
	
	public String getIdRegion() {
		return idRegion;
	}
	public void setIdRegion(String idRegion) {
		this.idRegion = idRegion;
	}
	public String getAurisRegionId() {
		return aurisRegionId;
	}
	public void setAurisRegionId(String aurisRegionId) {
		this.aurisRegionId = aurisRegionId;
	}
	public String getIdCountry() {
		return idCountry;
	}
	public void setIdCountry(String idCountry) {
		this.idCountry = idCountry;
	}
	public String getRegionName() {
		return regionName;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public String getPhoneAreaCode() {
		return phoneAreaCode;
	}
	public void setPhoneAreaCode(String phoneAreaCode) {
		this.phoneAreaCode = phoneAreaCode;
	}
	
	
	

}
