/*
 * Extends the JFace ControlDecoration with one-call helpers: each show method sets the hover text,
 * picks an error, warning or information icon through ResourceManager and makes the decoration
 * visible, while setNormal hides it.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CommonControlDecoration extends ControlDecoration {

	public CommonControlDecoration(Control control, int position,
			Composite container) {

		super(control, position, container);
	}

	public void showError(String message) {
		setDescriptionText(message);
		setImage(ResourceManager
				.getImage("images/M_Err_s.png"));

		show();
	}

	public void showWarning(String message) {
		setDescriptionText(message);
		setImage(ResourceManager
				.getImage("images/M_Warn_s.png"));

		show();
	}

	public void showInformation(String message) {
		setDescriptionText(message);
		setImage(ResourceManager
				.getImage("images/M_Info_s.png"));

		show();
	}

	/**
	 * Hiding keeps the last text and image; the next show call replaces both.
	 */
	public void setNormal() {
		hide();
	}

}
