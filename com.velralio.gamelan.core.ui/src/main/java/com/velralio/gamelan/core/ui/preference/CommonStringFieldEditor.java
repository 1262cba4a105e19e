/*
 * Extends the JFace string field editor with inclusive length bounds, an optional regex, an
 * admin-mode export combo and an error decoration. doFillIntoGrid adds the combo, lets the parent
 * class build the label and text, then reworks their layout and attaches a focus check.
 * doCheckState checks length first, then the regex, and updates both the decoration and the page
 * error message. A disabled field counts as valid unless setNeedCheck asked for checking, so
 * setEnabled and setNeedCheck both revalidate.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Common string field editor.
 */
public class CommonStringFieldEditor extends StringFieldEditor implements CommonFieldEditor {
    protected static int PREFERRED_TEXT_FIELD_WIDTH = 240;
    protected CommonControlDecoration controlDecoration;
    protected Combo exportCombo;
    /**
     * The value of the default.
     */
    protected String defaultValue = null;
    /**
     * Minimum number of character
     */
    protected int minLength = 0;
    /**
     * Maximum number of character
     */
    protected int maxLength = 256;
    /**
     * The regex to check preference.
     */
    protected String regex = null;
    /**
     * The default error-massage to check this preference.
     */
    protected String defaultErrorMessage = null;

    protected boolean isForced = false;
    protected boolean needCheck = false;

    /**
     * constructor.
     * 
     * @param preferenceName
     * @param labelText
     * @param parent
     * @param minLength
     * @param maxLength
     */
    public CommonStringFieldEditor(String preferenceName, String labelText, Composite parent, int minLength,
            int maxLength) {
        super(preferenceName, labelText, parent);
        // An inconsistent pair such as (5, 2) or (-1, 10) is ignored, leaving the defaults 0 and
        // 256.
        if (minLength >= 0 && maxLength >= minLength) {
            this.minLength = minLength;
            this.maxLength = maxLength;
        }

        // A zero minimum lets the empty string pass the inherited emptiness check.
        if (this.minLength == 0) {
            setEmptyStringAllowed(true);
        }

        // Captures the inherited message before checkLength overwrites it, so regex failures keep
        // reporting it.
        defaultErrorMessage = getErrorMessage();
    }

    /**
     * {@inheritDoc}
     */
    public void adjustLayout(int labelWidth) {
        Label l = getLabelControl();
        GridData gd = new GridData(SWT.LEAD, SWT.CENTER, false, true);
        gd.widthHint = labelWidth;
        l.setLayoutData(gd);
        // Relies on the text control already carrying GridData from the parent class's layout.
        GridData gdT = (GridData) getTextControl().getLayoutData();
        gdT.horizontalIndent = HORIZONTAL_INDENT;
        gdT.minimumWidth = DEFAULT_TEXT_FIELD_WIDTH;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean doCheckState() {
        // A disabled field, such as a forced one, is treated as valid and undecorated unless
        // needCheck is set.
        if (!isEnabled() && !needCheck) { // disabled preference field
            controlDecoration.setNormal();
            return true;
        }

        // check length
        if (!checkLength()) {
            return false;
        }

        // check regex
        if (regex != null) {
            // matches must cover the whole string, not just a substring.
            if (!getStringValue().matches(regex)) {
                controlDecoration.showError(defaultErrorMessage);
                setErrorMessage(defaultErrorMessage);
                return false;
            }
        }
        controlDecoration.setNormal();
        clearErrorMessage();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected void doFillIntoGrid(Composite parent, int numColumns) {

        // export combo for admin
        if (Activator.ADMIN_MODE) {
            exportCombo = PreferenceUtils.getExportCombo(parent);
        }

        // Builds the label and text control that the code below re-lays out.
        super.doFillIntoGrid(parent, numColumns);

        // label
        GridData gdL = new GridData(SWT.LEAD, SWT.CENTER, false, true);
        Label l = getLabelControl();
        GC gc = new GC(l);
        Point sizeOfLabel = gc.textExtent(l.getText());
        gc.dispose();
        int minLabelWidth = LABEL_WIDTH;
        if (minLabelWidth > sizeOfLabel.x) {
            gdL.widthHint = minLabelWidth;
        }
        l.setLayoutData(gdL);
        GridData gdT = (GridData) getTextControl().getLayoutData();
        gdT.horizontalIndent = HORIZONTAL_INDENT;
        gdT.minimumWidth = DEFAULT_TEXT_FIELD_WIDTH;
        // In admin mode one column is taken by the export combo.
        if (Activator.ADMIN_MODE) {
            // The parent class spans the text over numColumns - 1. With 3 columns in admin mode
            // that gives 2, and dropping one leaves room for the combo.
            gdT.horizontalSpan--;
        }
        gdT.widthHint = PREFERRED_TEXT_FIELD_WIDTH;

        // add check.
        getTextControl().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Validates when the field is entered.
                doCheckState();
            }
        });

        // doCheckState uses this decoration, so it must exist before any validation runs.
        controlDecoration = PreferenceUtils.getControlDecoration(getTextControl(), SWT.LEAD, parent);

    }

    /**
     * {@inheritDoc}
     */
    protected void doLoadDefault() {
        super.doLoadDefault();
        // Marks the field as showing the default after the inherited load.
        this.setPresentsDefaultValue(true);
    }

    /**
     * Set regex to this editor
     * 
     * @param regex
     */
    public void setPattern(String regex) {
        this.regex = regex;
    }

    private boolean checkLength() {
        // Inclusive bounds: with min 1 and max 8, "" fails, "abcdefgh" passes and a nine-character
        // string fails. The message is formatted with both bounds.
        if (minLength <= getStringValue().length() && maxLength >= getStringValue().length()) {
            return true;
        } else {
            String errorMessage = Messages.getString(//
                    "PreferencePage.message.outOfRangeCharLength",
                    new String[] { Integer.toString(minLength), Integer.toString(maxLength) });
            controlDecoration.showError(errorMessage);
            setErrorMessage(errorMessage);
            showErrorMessage();
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        getLabelControl().setEnabled(enabled);
        getTextControl().setEnabled(enabled);
        // Revalidates because doCheckState treats disabled fields differently.
        refreshValidState();
    }

    @Override
    public int getNumberOfControls() {
        if (Activator.ADMIN_MODE) {
            // One extra column for the export combo.
            return super.getNumberOfControls() + 1;
        }
        return super.getNumberOfControls();
    }

    @Override
    public CommonControlDecoration getControlDecoration() {
        return controlDecoration;
    }

    @Override
    public String getExportComboText() {
        return exportCombo.getText();
    }

    @Override
    public void setExportCombo(int index) {
        exportCombo.select(index);
    }

    @Override
    public String getValueString() {
        return getStringValue();
    }

    @Override
    public void setValue(String value) {
        getTextControl().setText(value);
    }

    private boolean isEnabled() {
        // Enabled state is read from the text control.
        return getTextControl().isEnabled();
    }

    @Override
    public void setForced(boolean isForce) {
        this.isForced = isForce;
        // Forcing disables the field, which also skips validation unless needCheck is set.
        setEnabled(!isForce);
    }

    @Override
    public boolean needAdjustLayout() {
        return true;
    }

    public void setNeedCheck(boolean needCheck) {
        this.needCheck = needCheck;
        // Revalidates at once so the new setting takes effect.
        refreshValidState();
    }
}
