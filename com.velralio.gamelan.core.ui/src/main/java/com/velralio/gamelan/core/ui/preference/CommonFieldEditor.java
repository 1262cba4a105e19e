/*
 * Shared contract for these preference field editors: size constants used as GridData indent,
 * width and minimum-width values, export-combo index constants, and the calls a page uses to lay
 * out, enable, force, read and write each editor through string values.
 */
package com.velralio.gamelan.core.ui.preference;

public interface CommonFieldEditor {

	public static final int HORIZONTAL_INDENT = 12;

	public static final int DEFAULT_TEXT_FIELD_WIDTH = 150;

	public static final int LABEL_WIDTH = 75;
	public static final int PATH_TEXT_WIDTH = 200;

	public static final int EXPORT_COMBO_NONE = 0;
	public static final int EXPORT_COMBO_DEFAULT = 1;
	public static final int EXPORT_COMBO_FORCE = 2;

	void setEnabled(boolean enabled);

	void adjustLayout(int padding);

	boolean needAdjustLayout();

	CommonControlDecoration getControlDecoration();

	String getExportComboText();

	void setExportCombo(int index);

	String getValueString();

	void setValue(String value);

	void setForced(boolean isForced);
}
