/*
 * Builds initials from a name by taking the first character of each space-separated word,
 * uppercased in the default locale. Example: "ana maria lopez" gives "AML", and null gives an
 * empty string.
 */
package com.galrerel.geeveeapp.utils;

import android.text.TextUtils;

import java.util.Locale;

public class TheRipperUtils {

	/**
	 * Retrieves the abbreviated name from the given string.
	 */
	public static String getAbbreviatedNameFromString(String display_name) {
		String abbr_name = "";
		if (display_name == null) {
			abbr_name = "";
		} else {
			// Runs of spaces give empty parts, which are skipped. For a string made only of
			// spaces, split returns no parts, and the else branch returns its first character, a
			// space.
			String[] nameparts = display_name.split(" ");
			if (nameparts.length > 0) {
				for (String namepart : nameparts) {
					// Uppercasing happens before taking one character, so a letter that uppercases
					// to two characters contributes only the first.
					if (!TextUtils.isEmpty(namepart))
						abbr_name += namepart.toUpperCase(Locale.getDefault()).substring(0, 1);
				}
			} else {
				if (!TextUtils.isEmpty(display_name)) {
					abbr_name += display_name.toUpperCase(Locale.getDefault()).substring(0, 1);
				} else {
					abbr_name += "-";
				}
			}
		}

		return abbr_name;
	}

}
