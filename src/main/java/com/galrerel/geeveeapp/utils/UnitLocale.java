/*
 * Chooses imperial or metric units from the country code of the JVM's default locale; an empty or
 * any other country code gives Metric.
 */
package com.galrerel.geeveeapp.utils;

import java.util.Locale;

/**
 * Unit system of the user's country: the United States, Liberia and Myanmar use imperial units.
 */
public enum UnitLocale {
	Imperial, Metric;

	public static UnitLocale getDefault() {
		return getFrom(Locale.getDefault());
	}

	private static UnitLocale getFrom(Locale locale) {
		String countryCode = locale.getCountry();
		if ("US".equals(countryCode) || "LR".equals(countryCode) || "MM".equals(countryCode)) {
			return Imperial;
		}
		return Metric;
	}
}
