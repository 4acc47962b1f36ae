package edu.belriza.coli.viewer;

import java.util.Map;

/**
 * A token of the sentence viewer: its id (-1 for the artificial root), its word form and its
 * other attributes, e.g. "pos".
 */
public class Token {

	private int id;
	private String head;
	private Map<String, String> properties;

	public Token(int id, String head, Map<String, String> properties) {
		this.id = id;
		this.head = head;
		this.properties = properties;
	}

	public int getID() {
		return id;
	}

	/**
	 * The word form.
	 */
	public String gethead() {
		return head;
	}

	/**
	 * Returns null when the token has no such attribute.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}
}
