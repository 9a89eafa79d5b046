/*
 * Plain holder for a place's details and its weather, with nested Weather and Temp inner classes
 * that need an enclosing LocationInfo to be created, as in info.new Weather(). Nothing is created
 * on demand: weather and its temp stay null until set, and expiration_date is reached only through
 * getExpirationDate and setExpirationDate.
 */
package com.galrerel.geeveeapp.db.model;

public class LocationInfo {
	private long _id;
	private Weather weather;
	private boolean sunlight;
	private long expiration_date;
	private String place;
	private String country_name;
	private String country;
	private String timezone_offset;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public Weather getWeather() {
		return weather;
	}

	public void setWeather(Weather weather) {
		this.weather = weather;
	}

	public boolean isSunlight() {
		return sunlight;
	}

	public void setSunlight(boolean sunlight) {
		this.sunlight = sunlight;
	}

	public long getExpirationDate() {
		return expiration_date;
	}

	public void setExpirationDate(long date) {
		this.expiration_date = date;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTimezone_offset() {
		return timezone_offset;
	}

	public void setTimezone_offset(String timezone_offset) {
		this.timezone_offset = timezone_offset;
	}

	public class Weather {
		private String icon_img;
		private String background_img_url;
		private String icon_img_url;
		private String background_img;
		/**
		 * Temp is an inner class of LocationInfo, not of Weather, so it is built from the
		 * LocationInfo (info.new Temp()) and then handed to setTemp.
		 */
		private Temp temp;

		public String getIcon_img_url() {
			return icon_img_url;
		}

		public void setIcon_img_url(String icon_img_url) {
			this.icon_img_url = icon_img_url;
		}

		public String getIcon_img() {
			return icon_img;
		}

		public void setIcon_img(String icon_img) {
			this.icon_img = icon_img;
		}

		public String getBackground_img() {
			return background_img;
		}

		public void setBackground_img(String background_img) {
			this.background_img = background_img;
		}

		public Temp getTemp() {
			return temp;
		}

		public void setTemp(Temp temp) {
			this.temp = temp;
		}

		public String getBackground_img_url() {
			return background_img_url;
		}

		public void setBackground_img_url(String background_img_url) {
			this.background_img_url = background_img_url;
		}

	}

	public class Temp {
		private String fahrenheit;
		private String celcius;

		public String getFahrenheit() {
			return fahrenheit;
		}

		public void setFahrenheit(String fahrenheit) {
			this.fahrenheit = fahrenheit;
		}

		public String getCelcius() {
			return celcius;
		}

		public void setCelcius(String celcius) {
			this.celcius = celcius;
		}

		public String getAllTemp() {
			return getCelcius().concat("\ufffd").concat("/").concat(getFahrenheit()).concat("\ufffd");
		}
	}
}
