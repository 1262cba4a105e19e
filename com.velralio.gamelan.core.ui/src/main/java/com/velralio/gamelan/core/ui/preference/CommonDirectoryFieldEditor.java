/*
 * Directory preference editor whose doCheckState does not call super, so only the enabled state, a
 * length range and an optional regex decide validity. Errors are reported on the page and as an
 * error decoration beside the text. Validation runs on each key stroke and again when the text or
 * the browse button gains focus, and a disabled field always counts as valid. In admin mode an
 * export combo goes before the label, and the text field gives up one column so the row width
 * stays the same.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * プレファレンス情報入力画面用ディレクトリフィールドエディター
 * 
 * <ul>
 * <li>サイズ変更時のレイアウト調整機能を追加</li>
 * <li>チェック機能の内部化及び長さ・パターンチェック機能を追加</li>
 * </ul>
 */
public class CommonDirectoryFieldEditor extends DirectoryFieldEditor implements
		CommonFieldEditor {

	/**
	 * Used by getChangeControl(parent) in setEnabled; assigned before createControl.
	 */
	protected Composite parent = null;

	/**
	 * Inclusive length bounds, replaced only when the constructor receives a valid range.
	 */
	protected int minLength = 0;
	protected int maxLength = 256;

	/**
	 * Pattern the whole text must match; null turns this check off.
	 */
	protected String regex = null;

	/**
	 * Captured once in the constructor, so pattern errors reuse the standard directory message
	 * even after checkLength has replaced the current one.
	 */
	protected String defaultErrorMessage = null;

	protected Combo exportCombo;

	protected CommonControlDecoration controlDecoration;

	public CommonDirectoryFieldEditor(String name, String labelText,
			Composite parent, int minLength, int maxLength) {
		this.parent = parent;

		init(name, labelText);
		setErrorMessage(JFaceResources.getString("DirectoryFieldEditor.errorMessage")); //$NON-NLS-1$
		setChangeButtonText(JFaceResources.getString("openBrowse")); //$NON-NLS-1$
		setValidateStrategy(VALIDATE_ON_KEY_STROKE);

		createControl(parent);

		// Invalid bounds are ignored: (5, 3) or (-1, 10) leave the range at 0 to 256.
		if ((minLength >= 0) && (maxLength >= minLength)) {
			this.minLength = minLength;
			this.maxLength = maxLength;
		}

		if (this.minLength == 0) {
			// A text field can pass in an empty string.
			setEmptyStringAllowed(true);
		}

		defaultErrorMessage = getErrorMessage();
	}

	// ****************************************************************************
	public void adjustLayout(int padding) {

		GridData gd = null;

		// ラベルテキストサイズ調整
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, true);
		gd.widthHint = padding;
		getLabelControl().setLayoutData(gd);

		// テキストフィールドサイズ調整
		Text control = getTextControl();
		// Reuses the GridData set by doFillIntoGrid and changes it in place, so its reduced span
		// is kept.
		gd = (GridData) control.getLayoutData();

		gd.horizontalIndent = CommonFieldEditor.HORIZONTAL_INDENT;
		gd.widthHint = CommonFieldEditor.PATH_TEXT_WIDTH;
	}

	// ****************************************************************************
	@Override
	protected boolean doCheckState() {

		// A disabled field, including a forced one, is valid and its decoration is hidden.
		if (!getTextControl().isEnabled()) {
			// フィールドが無効な場合は、OK判定
			controlDecoration.setNormal();
			return true;
		}

		// checkLength shows its own error, so only the pattern check below uses
		// defaultErrorMessage.
		if (checkLength() == false) {
			return false;
		}

		// String.matches needs the whole text to match: with regex "[a-z]+", "abc1" fails.
		if ((regex != null) && (getStringValue().matches(regex) == false)) {
			// 許可する文字以外を指定した場合はエラー
			controlDecoration.showError(defaultErrorMessage);
			setErrorMessage(defaultErrorMessage);
			return false;
		}

		controlDecoration.setNormal();
		clearErrorMessage();

		return true;
	}

	// ****************************************************************************
	@Override
	protected void doLoadDefault() {
		// Marks the loaded default, so store() resets the preference to its default rather than
		// writing the text.
		super.doLoadDefault();

		setPresentsDefaultValue(true);
	}

	// ****************************************************************************
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {

		GridData gd;

		if (Activator.ADMIN_MODE) {
			// Built before super fills the row, so the export combo sits in the first column.
			exportCombo = PreferenceUtils.getExportCombo(parent);
		}

		super.doFillIntoGrid(parent, numColumns);

		// テキストコントロールのスパン調整
		gd = (GridData) getTextControl().getLayoutData();
		if (Activator.ADMIN_MODE) {
			// Gives one column to the export combo so that all the row's controls still fit in
			// numColumns.
			gd.horizontalSpan -= 1;
		}

		// Rechecks on focus so the decoration and message match the current text.
		getTextControl().addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				doCheckState();
			}
		});

		// Additional Listener
		getChangeControl(parent).addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				doCheckState();
			}
		});

		// Add a hover
		controlDecoration = PreferenceUtils.getControlDecoration(
				getTextControl(), SWT.LEFT, parent);
	}

	// ****************************************************************************
	public void setEnabled(boolean enabled) {
		getLabelControl().setEnabled(enabled);
		getTextControl().setEnabled(enabled);

		getChangeControl(parent).setEnabled(enabled);
	}

	/**
	 * Returns this field editor's text control.
	 * 
	 * @return the text control
	 */
	public Text getText() {
		return getTextControl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see FieldEditor#getNumberOfControls()
	 */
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

	public void setExportCombo(int index) {
		exportCombo.select(index);
	}

	// ****************************************************************************
	public void setPattern(String regex) {
		this.regex = regex;
	}

	// ****************************************************************************
	/**
	 * 長さチェックを行う。
	 * 
	 * @return true:長さ正常、false:長さエラー
	 */
	private boolean checkLength() {

		// Bounds are inclusive: with 1 and 10, lengths 1 through 10 pass, and an empty text fails
		// with a message built from "1" and "10".
		if ((minLength <= getStringValue().length())
				&& (maxLength >= getStringValue().length())) {
			// 長さチェックOK
			return true;
		}

		// 長さ範囲エラー
		String message = Messages
				.getString(
						"PreferencePage.message.outOfRangeCharLength", Integer.toString(minLength), Integer.toString(maxLength)); //$NON-NLS-1$

		controlDecoration.showError(message);
		setErrorMessage(message);
		showErrorMessage();
		return false;
	}

	// ****************************************************************************
	public String getValueString() {
		return getText().getText();
	}

	// ****************************************************************************
	public void setValue(String value) {
		getText().setText(value);
	}

	// ****************************************************************************
	/**
	 * 強制指定時は入力を無効化する
	 * 
	 * @param isForced
	 */
	public void setForced(boolean isForced) {
		// Forcing disables the label, text and browse button, which doCheckState then treats as
		// valid.
		setEnabled(!isForced);
	}

	// ****************************************************************************
	public boolean needAdjustLayout() {
		return true;
	}
}
