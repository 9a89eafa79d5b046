/*
 * Holds one calling-rate entry with getters and setters that store values unchanged, except that
 * the rate getter turns a missing rate into an empty string.
 */
package com.galrerel.geeveeapp.db.model;

public class Rate {

	private String _id;
	private String region_name;
	private String rate;
	private String country;
	private long ani;
	private String currency;

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public String getRegion_name() {
		return region_name;
	}
	
	public void setRegion_name(String name) {
		this.region_name = name;
	}
	
	/**
	 * Writes "" back into the field on the first read of a null rate, so later reads also see "";
	 * a later setRegion_rate(null) makes it null again until the next read.
	 */
	public String getRegion_rate() {
		if (rate == null){
			rate = "";
		}
		return rate;
	}
	
	public void setRegion_rate(String rate) {
		this.rate = rate;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}

    public long getAni() {
        return ani;
    }

    public void setAni(long ani) {
        this.ani = ani;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
