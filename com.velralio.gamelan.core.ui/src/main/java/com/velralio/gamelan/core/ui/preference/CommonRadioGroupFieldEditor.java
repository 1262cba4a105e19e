package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field editor for a set of radio buttons.
 * <p>
 * Displays a list of labeled buttons in a grid. Clicking on a button sets the
 * value of this field editor (a string) to the value associated with the radio
 * button.
 * </p>
 */
public class CommonRadioGroupFieldEditor extends RadioGroupFieldEditor
		implements CommonFieldEditor {
	/**
	 * ControlDecoration.
	 */
	protected CommonControlDecoration controlDecoration;

	/**
	 * Export Setting combo.
	 */
	protected Combo exportCombo;

	/**
	 * amount of padding that radio button selections will be indented from left
	 * margin.
	 */
	private int indent = 8;

	/**
	 * parent component
	 */
	private Composite parent = null;

	/**
	 * current value
	 */
	private String currentValue = null;

	/**
	 * Creates a radio group field editor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param numColumns
	 *            the number of columns for the radio group
	 * @param labelAndValues
	 *            a 2-dimensional array consisting of label/value pairs
	 *            ({@link String}s)
	 * @param parent
	 *            the parent of the field editor's control
	 */
	public CommonRadioGroupFieldEditor(String name, String labelText,
			int numColumns, String[][] labelAndValues, Composite parent) {
		super(name, labelText, numColumns, labelAndValues, parent);
		this.parent = parent;
	}

	/**
	 * Fill layout.
	 * 
	 * @param composite
	 *            composite.
	 * @param numColumns
	 *            the number of window columns.
	 */
	protected void doFillIntoGrid(Composite composite, int numColumns) {
		// Export display
		if (Activator.ADMIN_MODE) {
			// In admin mode the export combo is created first, so it takes the first cell of the
			// row. The label and radio box then span the remaining numColumns - 1 columns.
			exportCombo = PreferenceUtils.getExportCombo(composite);
			exportCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
					false, false));
		}
		Control control = null;
		GridData gd = null;
		GridData gd2 = null;

		if (getLabelText() != null && !getLabelText().isEmpty()) {
			control = getLabelControl(composite);
			gd = new GridData();
			if (Activator.ADMIN_MODE) {
				gd.horizontalSpan = numColumns - 1;
			}
			control.setLayoutData(gd);
		}

		control = getRadioBoxControl(composite);
		// Setting value and whether or not the setting is valid
		final Control[] controls = ((Composite) control).getChildren();
		for (Control child : controls) {
			// Setting validation
			((Button) child)
					.addSelectionListener(new SelectionAdapter() {

						public void widgetSelected(SelectionEvent event) {
							// The old value is kept so the change event carries both values.
							// Clearing the default flag makes store() write currentValue instead
							// of resetting to the default.
							String oldValue = currentValue;
							currentValue = (String) event.widget.getData();
							setPresentsDefaultValue(false);
							fireValueChanged(VALUE, oldValue, currentValue);
						}
					});

			child.addFocusListener(new FocusAdapter() {

				public void focusGained(FocusEvent event) {
					// Validation here only clears the error message, so focusing a button removes
					// any shown error.
					refreshValidState();
				}
			});
		}

		gd2 = new GridData();
		if (Activator.ADMIN_MODE) {
			gd2.horizontalSpan = numColumns - 1;
		}
		gd2.horizontalIndent = indent;
		control.setLayoutData(gd2);
		((GridLayout) getRadioBoxControl(composite).getLayout()).marginBottom = 5;

		// The decoration is attached after the radio box is laid out, at its top right corner.
		controlDecoration = PreferenceUtils.getControlDecoration(
				getRadioBoxControl(composite), SWT.RIGHT | SWT.TOP, composite);
	}

	/**
	 * Gets abnormality information.
	 */
	protected void refreshValidState() {
		clearErrorMessage();
	}

	/**
	 * @return radio button list.
	 */
	public Button[] getRadioButtons() {
		final List<Button> buttons = new ArrayList<>();
		// The radio box is looked up through the parent kept from the constructor, not the
		// composite passed to doFillIntoGrid.
		final Control[] controls = getRadioBoxControl(parent).getChildren();
		for (Control control : controls) {
			if (control instanceof Button) {
				buttons.add((Button) control);
			}
		}

		return buttons.toArray(new Button[buttons.size()]);
	}

	/**
	 * @return designated radio button.
	 */
	public Button getRadioButton(String value) {
		if (value != null) {
			Control control = getRadioBoxControl(parent);
			for (Control child : ((Composite) control).getChildren()) {
				if (value.equals(child.getData())) {
					return (Button) child;
				}
			}
		}
		return null;
	}

	/**
	 * Selects the radio buttons whose value equals the given value.
	 * Other buttons are left unchanged.
	 *
	 * @param value
	 *            value of the radio button to select.
	 */
	public void setSelection(String value) {
		if (value != null) {
			Control control = getRadioBoxControl(parent);
			for (Control child : ((Composite) control).getChildren()) {
				// currentValue is not updated here, so getValue and doStore keep reporting the
				// previous value.
				if (child instanceof Button && value.equals(child.getData())) {
					((Button) child).setSelection(true);
				}
			}
		}
	}

	/**
	 * Inherits to get indent.
	 *
	 * @see org.eclipse.jface.preference.RadioGroupFieldEditor#setIndent(int)
	 */
	@Override
	public void setIndent(int indent) {
		super.setIndent(indent);
		this.indent = indent;
	}

	/**
	 * Enables or disables the radio buttons with the given value.
	 *
	 * @param enabled
	 *            the state to set.
	 * @param value
	 *            value of the radio buttons to change.
	 */
	public void setEnabled(boolean enabled, String value) {
		if (value != null) {
			Control control = getRadioBoxControl(parent);
			// This records that a disabled button was the selected one, so a replacement has to be
			// chosen.
			boolean selected = false;
			Control[] children = ((Composite) control).getChildren();
			for (Control child : children) {
				if (child instanceof Button && value.equals(child.getData())) {
					Button button = (Button) child;
					button.setEnabled(enabled);
					// If disabling a selection button. Deselect button.
					if (enabled == false && button.getSelection() == true) {
						button.setSelection(false);
						selected = true;
					}
				}
			}
			// Reselect available items if disabled items are selected
			if (selected == true) {
				// The first enabled button in child order becomes selected. For buttons A, B and C
				// with B selected, disabling B selects A and sets currentValue to A's data. If no
				// button is enabled, nothing is selected and currentValue stays unchanged. No
				// value-change event is fired.
				for (Control child : children) {
					if (child instanceof Button) {
						Button button = (Button) child;
						if (button.getEnabled() == true) {
							button.setSelection(true);
							currentValue = (String) button.getData();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Both the box and each button are disabled, so the buttons also look greyed out.
		Composite rbComposite = getRadioBoxControl(parent);
		rbComposite.setEnabled(enabled);
		for (Control child : rbComposite.getChildren()) {
			if (child instanceof Button) {
				((Button) child).setEnabled(enabled);
			}
		}
	}

	@Override
	public void adjustLayout(int padding) {
		/*
		 * Nondevelop.
		 */
	}

	@Override
	protected void doLoad() {
		// Loading goes through updateValue so the button selection and currentValue stay in step.
		String value = getPreferenceStore().getString(getPreferenceName());
		updateValue(value);
	}

	@Override
	protected void doLoadDefault() {
		String value = getPreferenceStore().getDefaultString(
				getPreferenceName());
		updateValue(value);
	}

	@Override
	protected void doStore() {
		// With no current value, the preference is reset to its default instead of storing null.
		if (currentValue == null) {
			getPreferenceStore().setToDefault(getPreferenceName());
			return;
		}
		getPreferenceStore().setValue(getPreferenceName(), currentValue);
	}

	private void updateValue(String value) {
		currentValue = value;
		// Every button must carry non-null String data because of the cast and equals below. A
		// value that matches no button, or null, falls back to the first button. For example,
		// buttons "a" and "b" with value "x" end with "a" selected and currentValue "a".
		boolean found = false;
		Button[] radioBox = getRadioButtons();
		if (radioBox == null) {
			return;
		}
		if (currentValue != null) {
			for (int i = 0; i < radioBox.length; i++) {
				Button button = radioBox[i];
				boolean sel = false;

				if (((String) button.getData()).equals(currentValue)) {
					sel = true;
					found = true;
				}

				button.setSelection(sel);
			}

			if (found == true) {
				return;
			}
		}

		// If there are no buttons in records with the selected value, select the first button
		if (radioBox.length > 0) {
			radioBox[0].setSelection(true);
			currentValue = (String) radioBox[0].getData();
		}
	}

	/**
	 * Returns the number of controls in the field editor's base class.
	 */
	public int getNumberOfControls() {
		if (Activator.ADMIN_MODE) {
			// The extra control is the export combo. This count must agree with the column spans
			// used in doFillIntoGrid.
			return super.getNumberOfControls() + 1;
		} else {
			return super.getNumberOfControls();
		}
	}

	/**
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getControlDecoration()
	 */
	public CommonControlDecoration getControlDecoration() {
		return controlDecoration;
	}

	/**
	 * @return current value.
	 */
	public String getValue() {
		return currentValue;
	}

	/**
	 * @return
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getExportComboText()
	 */
	public String getExportComboText() {
		// The export combo is only created in admin mode, so this and setExportCombo require
		// ADMIN_MODE.
		return exportCombo.getText();
	}

	/**
	 * @param index
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#setExportCombo(int)
	 */
	public void setExportCombo(int index) {
		exportCombo.select(index);
	}

	/**
	 * @return
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getValueString()
	 */
	public String getValueString() {
		return getValue();
	}

	/**
	 * @param value
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#setValue(java.lang.String)
	 */
	public void setValue(String value) {
		updateValue(value);
	}

	@Override
	public void setForced(boolean forced) {
		// A forced setting is shown disabled so it cannot be changed.
		setEnabled(!forced);
	}

	@Override
	public boolean needAdjustLayout() {
		return false;
	}
}
