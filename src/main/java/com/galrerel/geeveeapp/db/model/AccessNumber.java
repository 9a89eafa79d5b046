/*
 * Mutable record for one access number entry, holding strings, an id, an int country_default and a
 * list of Prefix objects, with plain getters and setters that neither check nor derive values.
 */
package com.galrerel.geeveeapp.db.model;

import java.util.ArrayList;

public class AccessNumber {

	private String access_number;
	private String region_name;
	private String country;
	/**
	 * There is no constructor, so this stays null until setPrefixes is called; the getter returns
	 * this same list, so a caller's edits show up here.
	 */
	private ArrayList<Prefix> prefixes;
	private int id;
	private int country_default;
	
	public String getAccess_number() {
		return access_number;
	}
	public void setAccess_number(String access_number) {
		this.access_number = access_number;
	}
	public String getRegion_name() {
		return region_name;
	}
	public void setRegion_name(String region_name) {
		this.region_name = region_name;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public ArrayList<Prefix> getPrefixes() {
		return prefixes;
	}
	public void setPrefixes(ArrayList<Prefix> prefixes) {
		this.prefixes = prefixes;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCountry_default() {
		return country_default;
	}
	public void setCountry_default(int country_default) {
		this.country_default = country_default;
	}
	
	
}
