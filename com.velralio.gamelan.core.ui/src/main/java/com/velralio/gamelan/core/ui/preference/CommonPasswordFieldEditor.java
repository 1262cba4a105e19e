package com.velralio.gamelan.core.ui.preference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Password field editor. <br/>
 * The entered text is masked with '*'.
 */
public class CommonPasswordFieldEditor extends CommonStringFieldEditor {

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on.
	 * @param labelText
	 *            the label text of the field editor.
	 * @param parent
	 *            the parent of the field editor's control.
	 * @param minLength
	 *            the minimum number of characters.
	 * @param maxLength
	 *            the maximum number of characters.
	 */
	public CommonPasswordFieldEditor(String name, String labelText,
			Composite parent, int minLength, int maxLength) {
		super(name, labelText, parent, minLength, maxLength);
	}

	/**
	 * Setting the text character to '*'.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @param gridColumnsNumber
	 *            the number of columns in the parent composite.
	 */
	@Override
	protected void doFillIntoGrid(Composite parent, int gridColumnsNumber) {
		// The text control only exists once the superclass fill has run, so the echo character
		// must be set after this call and not before it.
		super.doFillIntoGrid(parent, gridColumnsNumber);
		Text text = this.getTextControl();
		// Masking changes only what is shown; the stored preference value is still the plain text.
		text.setEchoChar('*');
	}
}
