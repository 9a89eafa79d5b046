package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

/**
 * Thrown when failed to parse vCard strings.
 */
public class VCardException extends Exception {
	private static final long serialVersionUID = -6990164923241503481L;

	/**
	 * Without a message, getMessage() returns null.
	 */
	public VCardException() {
		super();
	}

	public VCardException(String message) {
		super(message);
	}

}
