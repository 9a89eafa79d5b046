/*
 * A VCardException subtype, built with or without a message, that callers can catch apart from
 * other parse failures.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard;

public class VCardNestedException extends VCardException {
	private static final long serialVersionUID = 7732283552685051626L;

	public VCardNestedException() {
		super();
	}

	public VCardNestedException(String message) {
		super(message);
	}
}
