/*
 * Strips a phone number down to its digits. Both public methods delegate to keep, and the two
 * calls differ only in whether a leading plus survives.
 */
package com.galrerel.geeveeapp.utils;

public class DialPadUtils {

	/**
	 * Keeps only the digits of a number: "+1 (555) 010-2030" gives "15550102030". Null stays null.
	 */
	public static String deleteInvalidChars(String number) {
		return keep(number, false);
	}

	/**
	 * Like deleteInvalidChars, but keeps a leading "+", which marks an international number:
	 * "+1 (555) 010-2030" gives "+15550102030".
	 */
	public static String deleteInvalidCharsExceptPlus(String number) {
		return keep(number, true);
	}

	private static String keep(String number, boolean plus) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (plus && c == '+' && sb.length() == 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
