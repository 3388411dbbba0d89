/*
 * Holds one mutable pair of strings, a key and its value; both stay null until their setters are
 * called.
 */
package com.raldeza.music.cloud.object;

public class KeyValueItem {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
