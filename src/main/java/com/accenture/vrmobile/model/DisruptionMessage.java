/*
 * Holds one disruption notice as final fields plus a read flag. Every value comes in through the
 * constructor, and afterwards only the read state can change, through setRead.
 */
package com.accenture.vrmobile.model;

/**
 * A disruption notice from the message service (type Info, Notification or TrafficNotification),
 * with its read state, which is kept in the disruption_messages table.
 */
public class DisruptionMessage {

	private final String msgId;
	private final int priority;
	private final String type;
	private final String title;
	private final String text;
	private final String linkText;
	private final String linkUrl;
	/**
	 * The date is kept as the string it was given and is never parsed here.
	 */
	private final String date;
	private final String presentation;
	/**
	 * The only mutable field. setRead changes this object alone, and nothing in this class writes
	 * the change to the table.
	 */
	private boolean read;

	public DisruptionMessage(String msgId, int priority, String type, String title, String text,
			String linkText, String linkUrl, String date, String presentation, boolean read) {
		this.msgId = msgId;
		this.priority = priority;
		this.type = type;
		this.title = title;
		this.text = text;
		this.linkText = linkText;
		this.linkUrl = linkUrl;
		this.date = date;
		this.presentation = presentation;
		this.read = read;
	}

	public String getMsgId() {
		return msgId;
	}

	public int getPriority() {
		return priority;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getLinkText() {
		return linkText;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getDate() {
		return date;
	}

	public String getPresentation() {
		return presentation;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
