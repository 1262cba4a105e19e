/*
 * Integer preference editor that keeps IntegerFieldEditor's parsing and range check and adds
 * layout sizing, an admin-mode export combo before the label, a hover decoration and a forced
 * mode. setForced records the flag and disables the label and text. setEnabled then refreshes
 * validity, and checkState validates through the superclass when the field is enabled or forced,
 * treating a disabled, unforced field as valid.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * プレファレンス情報入力画面用整数値フィールドエディター
 * 
 * <ul>
 * <li>サイズ変更時のレイアウト調整機能を追加</li>
 * <li>強制指定時の入力無効化機能を追加</li>
 * </ul>
 */
public class CommonIntegerFieldEditor extends IntegerFieldEditor implements
		CommonFieldEditor {

	/**
	 * Used by setValue to reach the text control.
	 */
	protected Composite parent = null;

	protected Combo exportCombo;

	protected CommonControlDecoration controlDecoration;

	protected boolean isForced = false;

	// ****************************************************************************
	public CommonIntegerFieldEditor(String name, String labelText,
			Composite parent) {
		super(name, labelText, parent);

		this.parent = parent;
	}

	// ****************************************************************************
	public void adjustLayout(int padding) {
		GridData gd;

		// ラベルテキストサイズ調整
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		gd.widthHint = padding;
		getLabelControl().setLayoutData(gd);

		// テキストフィールドサイズ調整
		Text text = getTextControl();
		gd = (GridData) text.getLayoutData();
		gd.horizontalIndent = CommonFieldEditor.HORIZONTAL_INDENT;
		// Sets a minimum width of DEFAULT_TEXT_FIELD_WIDTH instead of the fixed width hint that
		// the path editors use.
		gd.minimumWidth = CommonFieldEditor.DEFAULT_TEXT_FIELD_WIDTH;

	}

	// ****************************************************************************
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		GridData gd;

		if (Activator.ADMIN_MODE) {
			exportCombo = PreferenceUtils.getExportCombo(parent);
		}
		super.doFillIntoGrid(parent, numColumns);

		gd = (GridData) getTextControl().getLayoutData();
		if (Activator.ADMIN_MODE) {
			// Frees one column for the export combo placed before the label.
			gd.horizontalSpan -= 1;
		}

		// Add a hover
		controlDecoration = PreferenceUtils.getControlDecoration(
				getTextControl(), SWT.LEFT, parent);
	}

	// ****************************************************************************
	@Override
	protected boolean checkState() {

		// A forced field is disabled yet still checked: disabled and forced gives
		// super.checkState, while disabled and not forced gives true.
		if ((isEnabled() != false) || (isForced != false)) {
			return super.checkState();
		}
		return true;
	}

	// ****************************************************************************
	protected boolean isEnabled() {
		// Reads the text control, so the label's state does not matter.
		return getTextControl().getEnabled();
	}

	// ****************************************************************************
	public void setEnabled(boolean enabled) {
		getLabelControl().setEnabled(enabled);
		getTextControl().setEnabled(enabled);

		// Rechecks validity after the state change, using the rules in checkState.
		refreshValidState();
	}

	// ****************************************************************************
	@Override
	public int getNumberOfControls() {
		if (Activator.ADMIN_MODE) {
			return super.getNumberOfControls() + 1;
		} else {
			return super.getNumberOfControls();
		}
	}

	// ****************************************************************************
	public CommonControlDecoration getControlDecoration() {
		return controlDecoration;
	}

	// ****************************************************************************
	public String getExportComboText() {
		return exportCombo.getText();
	}

	// ****************************************************************************
	public String getValueString() {
		// getIntValue parses the text, so "007" becomes "7" and non-numeric text throws
		// NumberFormatException.
		return Integer.toString(getIntValue());
	}

	// ****************************************************************************
	public void setValue(String value) {
		// The text control already exists by then, so this returns it rather than creating a new
		// one.
		getTextControl(parent).setText(value);
	}

	// ****************************************************************************
	/**
	 * 強制指定時は入力を無効化する
	 * 
	 * @param isForced
	 */
	public void setForced(boolean isForced) {

		// Stored before setEnabled, whose refreshValidState calls checkState, which reads this
		// flag.
		this.isForced = isForced;

		setEnabled(!isForced);
	}

	// ****************************************************************************
	public boolean needAdjustLayout() {
		return true;
	}

	public void setExportCombo(int index) {
		exportCombo.select(index);
	}
}
