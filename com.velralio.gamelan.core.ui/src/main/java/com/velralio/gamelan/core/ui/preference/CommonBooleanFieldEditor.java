/*
 * Boolean checkbox editor that meets the CommonFieldEditor contract the preference pages rely on.
 * In admin mode, doFillIntoGrid creates an export combo in the parent before the checkbox, narrows
 * the checkbox span by one and reports one extra control, so the grid row keeps its column count.
 * Outside admin mode exportCombo stays null, so getExportComboText and setExportCombo need admin
 * mode. needAdjustLayout returns false and adjustLayout does nothing, so the page's label-width
 * pass skips this editor.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CommonBooleanFieldEditor extends BooleanFieldEditor implements CommonFieldEditor {

    protected Combo exportCombo;
    protected CommonControlDecoration controlDecoration;
    /**
     * Kept because getChangeControl and getDescriptionControl need the parent composite after
     * construction.
     */
    protected Composite parent = null; 

    public CommonBooleanFieldEditor(String name, String labelText, Composite parent) {
        super(name, labelText, parent);
        this.parent = parent;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        if (Activator.ADMIN_MODE) {
            // Created before super fills the grid, so the combo takes the row's first cell, ahead
            // of the checkbox.
            exportCombo = PreferenceUtils.getExportCombo(parent);
        }
        super.doFillIntoGrid(parent, numColumns);

        ((GridLayout) parent.getLayout()).marginHeight = 5;

        GridData gridData = (GridData) this.getChangeControl(parent).getLayoutData();
        if (Activator.ADMIN_MODE) {
            // Takes back the column the combo occupies so the row still spans getNumberOfControls
            // columns.
            gridData.horizontalSpan = gridData.horizontalSpan - 1;
        }

        // Gaining focus clears the error message through refreshValidState.
        getChangeControl(parent).addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                refreshValidState();
            }
        });

        controlDecoration = PreferenceUtils.getControlDecoration(getChangeControl(parent), SWT.RIGHT | SWT.TOP, parent);
    }

    protected void refreshValidState() {
        this.clearErrorMessage();
    }

    public Control getDescriptionControl() {
        return super.getDescriptionControl(parent);
    }

    public boolean getValue() {
        return this.getChangeControl(parent).getSelection();
    }

    /**
     * Boolean.valueOf returns true only for "true" in any case, so any other string, including
     * null, clears the checkbox; valueChanged is then fired with the old and new states.
     */
    @Override
    public void setValue(String value) {
        Logger.getLogger().debug("setValue : " + value + "/" + Boolean.valueOf(value));
        boolean oldValue = getValue();
        this.getChangeControl(parent).setSelection(Boolean.valueOf(value));
        valueChanged(oldValue, Boolean.valueOf(value));
        Logger.getLogger().debug("after setValue getValue(): " + this.getValue());
    }

    @Override
    public void setEnabled(boolean enable) {
        this.getChangeControl(parent).setEnabled(enable);
    }

    public Button getButton() {
        return this.getChangeControl(parent);
    }

    @Override
    public void adjustLayout(int width) {
    }

    @Override
    public int getNumberOfControls() {
        if (Activator.ADMIN_MODE) {
            return super.getNumberOfControls() + 1;
        }
        else {
            return super.getNumberOfControls();
        }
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
        return Boolean.toString(this.getChangeControl(parent).getSelection());
    }

    /**
     * A forced value disables the checkbox; an unforced one enables it again.
     */
    @Override
    public void setForced(boolean isForced) {
        setEnabled(!isForced);
    }

    @Override
    public boolean needAdjustLayout() {
        return false;
    }

}
