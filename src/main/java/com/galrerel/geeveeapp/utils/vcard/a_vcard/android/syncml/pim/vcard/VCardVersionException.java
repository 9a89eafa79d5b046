/*
 * A further VCardException subtype with an optional message, letting handlers tell this failure
 * apart from other vCard errors.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

public class VCardVersionException extends VCardException {
	private static final long serialVersionUID = -4710539615343306538L;

	public VCardVersionException() {
		super();
	}

	public VCardVersionException(String message) {
		super(message);
	}
}
