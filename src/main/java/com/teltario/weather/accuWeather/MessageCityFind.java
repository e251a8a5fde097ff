package com.teltario.weather.accuWeather;

/**
 * Holds one city found by the city search: name, country, admin area and the feed's location id.
 * The setters keep each value as given, so a missing attribute stays null.
 */
public class MessageCityFind {

	/**
	 * All four fields start null; only the attributes the parser finds get set.
	 */
	private String city;
	private String country;
	private String adminArea;
	private String location;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getAdminArea() {
		return adminArea;
	}

	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Field-by-field copy, so the parser's shared holder can be snapshotted for each city.
	 */
	public MessageCityFind copy() {
		// Strings are immutable, so later setter calls on either object leave the other unchanged.
		MessageCityFind copy = new MessageCityFind();
		copy.city      = this.city;
		copy.country   = this.country;
		copy.adminArea = this.adminArea;
		copy.location  = this.location;
		return copy;
	}
}
