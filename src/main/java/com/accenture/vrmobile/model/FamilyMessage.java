/*
 * Wraps one help text and maps its key to a numeric id. The title lives in a static field, so
 * every instance and every caller shares one header.
 */
package com.accenture.vrmobile.model;

/**
 * A family-ticket help text from the text resource service. The shared notice title (key
 * familytickethelptextheader) is kept in header.
 */
public class FamilyMessage {

	/** The notice title, filled by FamilyTicketMessageStore. */
	public static String header;

	private final String key;
	private final String text;

	public FamilyMessage(String key, String text, String lang) {
		this.key = key;
		this.text = text;
	}

	public String getMessage() {
		return text;
	}

	/** 0 for familytickethelptextV1, 1 for familytickethelptextV2. */
	public int getId() {
		// Calling equals on the literal means any other key, null included, gives 0.
		return "familytickethelptextV2".equals(key) ? 1 : 0;
	}
}
