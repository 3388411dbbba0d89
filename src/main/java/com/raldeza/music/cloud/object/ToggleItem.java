/*
 * Pairs a text label with an on/off flag; a new instance is off, with an empty rather than null
 * label.
 */
package com.raldeza.music.cloud.object;

public class ToggleItem {
	private boolean enabled = false;
	private String label="";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
