/*
 * Presents a preference as a read-only drop-down whose item names map to stored values through a
 * [name, value] table, with an extra export combo before the label when Activator.ADMIN_MODE is
 * on. currentValue holds the stored value of the chosen item. doLoad, doLoadDefault and setValue
 * map a value to an item name, while a user selection maps the name back to a value and fires a
 * VALUE change. doStore writes currentValue, or resets the preference to its default when it is
 * null. The table must be set before createControl, because building the combo reads it.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CommonComboFieldEditor extends FieldEditor implements
		CommonFieldEditor {

	/**
	 * Created lazily on the first getComboBoxControl call and reused afterwards, so later calls
	 * return this same widget.
	 */
	protected Combo combo = null;
	/**
	 * Rows of [display name, stored value]; combo item i shows row i's name, and lookups compare
	 * column 0 or column 1.
	 */
	private String[][] entryNamesAndValues = null;

	/**
	 * Stored value of the selected item, not its display name.
	 */
	private String currentValue = null;

	/**
	 * Created only in doFillIntoGrid when Activator.ADMIN_MODE is on; otherwise it stays null.
	 */
	protected Combo exportCombo;

	protected CommonControlDecoration controlDecoration;

	// ***********************************************************************
	/**
	 * Creates a combo box field editor.
	 * 
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param entryNamesAndValues
	 *            a two dimensional array [[name, value], [name, value], ...]
	 * @param parent
	 *            the parent of the field editor's control
	 */
	public CommonComboFieldEditor(String name, String labelText,
			String[][] entryNamesAndValues, Composite parent) {
		init(name, labelText);

		// Must be assigned before createControl, because createControl runs doFillIntoGrid, which
		// fills the combo from this table.
		this.entryNamesAndValues = entryNamesAndValues;

		createControl(parent);
	}

	// ****************************************************************************
	@Override
	public void adjustLayout(int padding) {
		GridData gd = null;

		// ラベルテキストサイズ調整
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, true);

		Label label = getLabelControl();
		// padding becomes the label's width hint, so editors given the same padding start their
		// combos at the same offset.
		gd.widthHint = padding;
		label.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd.horizontalIndent = HORIZONTAL_INDENT;
		gd.widthHint = PATH_TEXT_WIDTH;

		combo.setLayoutData(gd);
	}

	// ****************************************************************************
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// The combo spans every column but one; with numColumns 3 it spans 2, and with 1 column it
		// still spans 1.
		int span = 1;

		if (numColumns > 1) {
			span = numColumns - 1;
		}

		if (Activator.ADMIN_MODE) {
			// Created before the label, so the export combo takes the row's first cell.
			exportCombo = PreferenceUtils.getExportCombo(parent);
		}

		getLabelControl(parent);

		// Creates the combo on first use; the later call made for the decoration gets this same
		// instance back.
		Control control = getComboBoxControl(parent);
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		gd.horizontalAlignment = GridData.FILL;
		control.setLayoutData(gd);
		control.setFont(parent.getFont());

		// Add a hover
		controlDecoration = PreferenceUtils.getControlDecoration(
				getComboBoxControl(parent), SWT.LEFT, parent);
	}

	// ****************************************************************************
	@Override
	public int getNumberOfControls() {
		if (Activator.ADMIN_MODE) {
			// Label and combo, plus the export combo in admin mode.
			return 2 + 1;
		} else {
			return 2;
		}
	}

	// ****************************************************************************
	@Override
	public void setEnabled(boolean enabled) {
		// Only the label and combo are toggled; the export combo keeps its state.
		getLabelControl().setEnabled(enabled);

		combo.setEnabled(enabled);
	}

	// ***********************************************************************
	public Combo getCombo() {
		return combo;
	}

	// ***********************************************************************
	public CommonControlDecoration getControlDecoration() {
		return controlDecoration;
	}

	// ***********************************************************************
	public String getValue() {
		return currentValue;
	}

	// ***********************************************************************
	@Override
	public void setValue(String value) {
		// Maps the value to an item name without firing a change event or changing the default
		// flag.
		updateComboForValue(value);
	}

	// ***********************************************************************
	public String getExportComboText() {
		// Usable only in admin mode, where exportCombo exists.
		return exportCombo.getText();
	}

	// ***********************************************************************
	public void setExportCombo(int index) {
		exportCombo.select(index);
	}

	// ***********************************************************************
	@Override
	public String getValueString() {
		return this.getValue();
	}

	// ***********************************************************************
	/**
	 * @param parent
	 *            the parent composite
	 * @return the combo box for this field editor
	 */
	private Combo getComboBoxControl(Composite parent) {
		if (combo == null) {
			combo = new Combo(parent, SWT.READ_ONLY);
			combo.setFont(parent.getFont());
			// Inserting at index i keeps combo item order equal to table row order.
			for (int i = 0; i < entryNamesAndValues.length; i++) {
				combo.add(entryNamesAndValues[i][0], i);
			}

			// Add a listener but do not need to validate the states of value
			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					// Translates the shown name back into its stored value, so listeners and
					// doStore see values rather than names.
					String oldValue = currentValue;
					String name = combo.getText();

					currentValue = getValueForName(name);

					// Dirty flag is on
					setPresentsDefaultValue(false);
					// With presentsDefaultValue false, FieldEditor.store calls doStore with this
					// value; listeners get the VALUE property with the old and new stored values.
					fireValueChanged(VALUE, oldValue, currentValue);
				}
			});

			// Add a focus listener and validate the states of value
			combo.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(FocusEvent e) {
					// Focusing the combo clears any error message left on the page.
					refreshValidState();
				}

			});
		}

		return combo;
	}

	// ****************************************************************************
	protected void refreshValidState() {
		// Only clears the page's error message; a read-only combo can show only names from the
		// table, so no value check is done.
		clearErrorMessage();
	}

	// ****************************************************************************
	@Override
	protected void adjustForNumColumns(int numColumns) {
	}

	// ****************************************************************************
	@Override
	protected void doLoad() {
		// A stored value that is not in the table falls back to the first entry in
		// updateComboForValue.
		String value = getPreferenceStore().getString(getPreferenceName());
		updateComboForValue(value);
	}

	// ****************************************************************************
	@Override
	protected void doLoadDefault() {
		String value = getPreferenceStore().getDefaultString(
				getPreferenceName());
		updateComboForValue(value);
	}

	// ****************************************************************************
	@Override
	protected void doStore() {
		// A null value resets the preference to its default instead of writing null.
		if (currentValue == null) {
			getPreferenceStore().setToDefault(getPreferenceName());
			return;
		}

		getPreferenceStore().setValue(getPreferenceName(), currentValue);
	}

	// ****************************************************************************
	/**
	 * 強制指定時は入力を無効化する
	 * 
	 * @param isForced
	 */
	public void setForced(boolean isForced) {
		// A forced value makes the editor read-only by disabling the label and combo.
		setEnabled(!isForced);
	}

	// ****************************************************************************
	public boolean needAdjustLayout() {
		return true;
	}

	// ***********************************************************************
	/**
	 * Lookups the field editor value for the given list name.
	 * 
	 * @param name
	 *            the name
	 * @return the value
	 */
	private String getValueForName(String name) {
		// Linear scan on column 0; with [["Low","1"],["High","2"]], the name "High" gives "2".
		for (int i = 0; i < entryNamesAndValues.length; i++) {
			String[] entry = entryNamesAndValues[i];
			if (name.equals(entry[0])) {
				return entry[1];
			}
		}

		// A name that is not in the table yields the first row's value, "1" in the example above.
		return entryNamesAndValues[0][1];
	}

	// ***********************************************************************
	/**
	 * Set the name in the combo widget to match the specified value.
	 * 
	 * @param value
	 *            the value
	 */
	private void updateComboForValue(String value) {
		currentValue = value;
		// An exact match on column 1 shows that row's name and keeps the value as given.
		for (int i = 0; i < entryNamesAndValues.length; i++) {
			if (value.equals(entryNamesAndValues[i][1])) {
				combo.setText(entryNamesAndValues[i][0]);
				return;
			}
		}

		// Unknown value: with the example table, "9" shows "Low" and currentValue becomes "1"; an
		// empty table leaves the combo unchanged and keeps the given value.
		if (entryNamesAndValues.length > 0) {
			value = entryNamesAndValues[0][1];
			combo.setText(entryNamesAndValues[0][0]);
		}

		currentValue = value;
	}
}
