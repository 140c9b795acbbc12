/*
 * Describes a side menu entry in one of two shapes, chosen by the constructor. An activity entry
 * has an index and no URL. A web entry has index -1 and webUrl set. Entries stay selectable until
 * setSelectable(false) is called, and the rotation and reset queries always answer false.
 */
package com.accenture.vrmobile.model;

/**
 * An entry of the side menu. It is made either for an activity (opened by its index through
 * BaseActivity.navigateToActivity) or for a web page (its URL or URL template, opened in
 * MainActivity). An icon id of -1 means no icon.
 */
public class MenuItem {

	private final String title;
	private final int iconResId;
	private final int activityIndex;
	private final String url;
	private final boolean webUrl;
	/**
	 * The only mutable field; both constructors leave it true.
	 */
	private boolean selectable = true;

	public MenuItem(String title, int iconResId, int activityIndex) {
		this.title = title;
		this.iconResId = iconResId;
		this.activityIndex = activityIndex;
		// An activity entry never has a URL, so isWebUrl false and getUrl null always come
		// together.
		this.url = null;
		this.webUrl = false;
	}

	/**
	 * The URL may be null (a page whose address is not known); selecting the entry then does
	 * nothing.
	 */
	public MenuItem(String title, int iconResId, String url) {
		this.title = title;
		this.iconResId = iconResId;
		// getId uses -1 to mark a web entry, so an activity entry made with index -1 would report
		// the same id.
		this.activityIndex = -1;
		this.url = url;
		this.webUrl = true;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}

	/**
	 * The activity index the entry was made with, -1 for a web page entry.
	 */
	public int getId() {
		return activityIndex;
	}

	public String getUrl() {
		return url;
	}

	public boolean isWebUrl() {
		return webUrl;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Neither constructor makes a server-rotation or startup-reset entry, so these answer false.
	 */
	public boolean isRotateHttpServer() {
		return false;
	}

	public boolean isRotateHttpsServer() {
		return false;
	}

	public boolean isResetStartupState() {
		return false;
	}
}
