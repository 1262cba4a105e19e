/*
 * Carries the boolean focus flag that a message selection listener returns; it stays true unless
 * setFocusGained changes it.
 */
package com.velralio.gamelan.core.ui.tasktray;

public class MessageSelectionResult {

	private boolean isFocusGained = true;

	public boolean isFocusGained() {
		return this.isFocusGained;
	}

	public void setFocusGained(final boolean isFocusGained) {
		this.isFocusGained = isFocusGained;
	}
}
