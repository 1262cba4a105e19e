/*
 * Radio group editor that lays out like its base class but hides the inherited exportCombo, when
 * there is one, after every grid fill.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;

import org.eclipse.swt.widgets.Composite;

/**
 * カスタムラジオボタンフィールドエディタです。
 */
public class CustomRadioGroupFieldEditor extends CommonRadioGroupFieldEditor {

	public CustomRadioGroupFieldEditor(String name, String labelText,
			int numColumns, String[][] labelAndValues, Composite parent) {
		super(name, labelText, numColumns, labelAndValues, parent);
	}

	/**
	 * 配置する部品を更新します。
	 * {@inheritDoc}
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		// The null check skips the hide when the base class did not create exportCombo.
		if (exportCombo != null) {
			exportCombo.setVisible(false);
		}
	}

}
