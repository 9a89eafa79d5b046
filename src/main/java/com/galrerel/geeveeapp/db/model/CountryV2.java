/*
 * Immutable country entry: name, ISO code and calling code are fixed by the constructor and only
 * read afterwards, with no setters and no checks on their format.
 */
package com.galrerel.geeveeapp.db.model;

/**
 * One row of country_v2. The ISO code is stored lowercase, as the access numbers are.
 */
public class CountryV2 {

	private String name;
	private String isoCode;
	private String phoneCode;

	public CountryV2(String name, String isoCode, String phoneCode) {
		this.name = name;
		this.isoCode = isoCode;
		this.phoneCode = phoneCode;
	}

	public String getName() {
		return name;
	}

	public String getIsoCode() {
		return isoCode;
	}

	/**
	 * The calling code without "+", e.g. "34".
	 */
	public String getPhoneCode() {
		return phoneCode;
	}
}
