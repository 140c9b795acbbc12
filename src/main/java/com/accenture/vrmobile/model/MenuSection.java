/*
 * Pairs a section title with its list of entries. The list is set after construction and stays
 * null until setItems is called.
 */
package com.accenture.vrmobile.model;

import java.util.List;

/**
 * A titled group of side menu entries. A section without items shows only its header.
 */
public class MenuSection {

	private final String title;
	private List<MenuItem> items;

	public MenuSection(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the same list object given to setItems, so changes made through it show in the
	 * section.
	 */
	public List<MenuItem> getItems() {
		return items;
	}

	public void setItems(List<MenuItem> items) {
		this.items = items;
	}
}
