/*
 * Edits one integer preference through an SWT Spinner bounded by min and max, with a label and, in
 * admin mode, an export combo in front. The constructor stores the name and label, then the
 * bounds, then calls createControl, which runs doFillIntoGrid to build the label, spinner and
 * decoration. doLoad, doLoadDefault, setValue and the spinner listeners all funnel into
 * valueChanged, which clamps the spinner, updates currentValue, revalidates and fires property
 * events only on real changes. store either resets the preference to its default or writes
 * currentValue, depending on a private default flag.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Common spinner field editor.
 */
public class CommonSpinnerFieldEditor extends FieldEditor implements CommonFieldEditor {
    /**
     * Assigned only after createControl returns, so it is still null while doFillIntoGrid builds
     * the controls.
     */
    protected Composite parent;
    protected CommonControlDecoration controlDecoration;
    protected Combo exportCombo;
    /**
     * Minimum value allowed.
     */
    protected int min = 0;
    /**
     * Maximum value allowed.
     */
    protected int max = 65535;
    /**
     * Name of preference name.
     */
    private String preferenceName = null;
    /**
     * Text of label.
     */
    private String labelText = null;
    /**
     * spinner input control.
     */
    private Spinner spinner = null;
    /**
     * label for spinner.
     */
    private Label label = null;
    /**
     * Current value in the spinner
     */
    private int currentValue = 0;
    /**
     * vaidation state
     */
    private boolean isValid = true;
    /**
     * When true, store resets the preference to its default instead of writing currentValue;
     * doLoadDefault sets it and every valueChanged clears it.
     */
    private boolean isDefaultPresented = false;

    /**
     * constructor.
     * 
     * @param preferenceName
     * @param labelText
     * @param parent
     */
    public CommonSpinnerFieldEditor(String preferenceName, String labelText, Composite parent, int min, int max) {
        super();
        init(preferenceName, labelText);
        // the spinner is built in createControl and takes its limits from min and max
        this.min = min;
        this.max = max;
        createControl(parent);

        // By now the spinner exists, so the later getSpinner() call through this parent just
        // returns it.
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    public void adjustLayout(int labelWidth) {
        // Gives the label a fixed width so labels line up across editors, and lets the spinner
        // fill the row, replacing the narrow 30-pixel hint set in getSpinner.
        GridData gd = new GridData(SWT.LEAD, SWT.CENTER, false, true);
        Label l = getLabelControl();
        gd.widthHint = labelWidth;
        l.setLayoutData(gd);
        GridData gdS = new GridData(SWT.FILL, SWT.CENTER, true, true);
        gdS.horizontalIndent = HORIZONTAL_INDENT;
        spinner.setLayoutData(gdS);
    }

    /**
     * {@inheritDoc}
     */
    protected void adjustForNumColumns(int numColumns) {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    protected void doFillIntoGrid(Composite parent, int numColumns) {

        // export combo for administrator
        if (Activator.ADMIN_MODE) {
            // Built before the label so the combo takes the first grid column.
            exportCombo = PreferenceUtils.getExportCombo(parent);
        }

        // label
        label = getLabelControl(parent);
        GridData lLayoutData = new GridData(SWT.LEAD, SWT.FILL, false, true);
        // A GC holds a native resource, so it is disposed as soon as the text has been measured.
        GC gc = new GC(label);
        Point sizeOfLabel = gc.textExtent(label.getText());
        gc.dispose();
        int minLabelWidth = LABEL_WIDTH;
        // Widens only short labels: text measuring 80 pixels against a larger LABEL_WIDTH gets
        // widthHint = LABEL_WIDTH, while longer text keeps its natural width.
        if (minLabelWidth > sizeOfLabel.x) {
            lLayoutData.widthHint = minLabelWidth;
        }
        label.setLayoutData(lLayoutData);

        // spinner
        spinner = getSpinner(parent);
        // refreshValidState calls into this decoration, so validation only works once
        // doFillIntoGrid has run.
        controlDecoration = PreferenceUtils.getControlDecoration(spinner, SWT.LEAD, parent);
    }

    /**
     * {@inheritDoc}
     */
    protected void doLoad() {
        if (spinner != null) {
            int value = getPreferenceStore().getInt(getPreferenceName());
            spinner.setSelection(value);
            this.currentValue = value;
            // valueChanged clamps the loaded value to min..max, fires events and clears the
            // default flag.
            valueChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void doLoadDefault() {
        if (spinner != null) {
            int value = getPreferenceStore().getDefaultInt(getPreferenceName());
            spinner.setSelection(value);
            this.currentValue = value;
            valueChanged();
            // Must follow valueChanged, which has just reset the flag to false.
            this.setPresentsDefaultValue(true);
        }
    }

    /**
     * Set default value.
     * 
     * @see org.eclipse.jface.preference.FieldEditor#setPresentsDefaultValue(boolean)
     * @param on
     */
    @Override
    protected void setPresentsDefaultValue(boolean on) {
        // Keeps the flag in this class only; store below reads this field rather than any
        // inherited state.
        isDefaultPresented = on;
    }

    @Override
    public void store() {
        // Without a preference store nothing is written.
        if (getPreferenceStore() == null) {
            return;
        }
        if (isDefaultPresented) {
            getPreferenceStore().setToDefault(this.preferenceName);
        } else
            doStore();
    }

    /**
     * {@inheritDoc}
     */
    protected void doStore() {
        // Writes currentValue, which valueChanged has already clamped, rather than the raw spinner
        // text.
        getPreferenceStore().setValue(getPreferenceName(), currentValue);
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    protected void refreshValidState() {
        // The range is inclusive: with min 0 and max 65535, 65535 is valid and 65536 is not.
        if (!(currentValue > max) && !(currentValue < min)) {
            this.isValid = true;
            controlDecoration.setNormal();
            clearErrorMessage();
        } else {
            this.isValid = false;
            controlDecoration.showError("error");
            showErrorMessage("error");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void init(String name, String labelText) {
        this.preferenceName = name;
        this.labelText = labelText;
    }

    @Override
    public String getLabelText() {
        return this.labelText;
    }

    @Override
    public int getNumberOfControls() {
        // Label and spinner, plus the export combo in admin mode.
        if (Activator.ADMIN_MODE) {
            return 3;
        }
        return 2;
    }

    @Override
    public String getPreferenceName() {
        return this.preferenceName;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // label and spinner exist only after doFillIntoGrid has run.
        label.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    protected Spinner getSpinner(Composite parent) {
        // Builds the spinner once; later calls return the existing one and ignore parent, and the
        // caller stores the result in the field.
        if (this.spinner == null) {
            Spinner spinner = new Spinner(parent, SWT.BORDER);
            spinner.setMinimum(min);
            spinner.setMaximum(max);
            spinner.setSelection(min);
            spinner.setIncrement(1);
            spinner.setPageIncrement(1);
            // Limits typing to the digit count of max, so max 65535 allows 5 characters.
            spinner.setTextLimit(String.valueOf(max).length());
            GridData gdS = new GridData(SWT.LEAD, SWT.CENTER, true, true);
            gdS.horizontalIndent = HORIZONTAL_INDENT;
            // Narrow until adjustLayout replaces this layout data.
            gdS.widthHint = 30;
            spinner.setLayoutData(gdS);
            spinner.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Arrow clicks and typed edits both reach valueChanged.
                    valueChanged();
                }
            });
            spinner.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Catches typed keys so the value is checked as soon as a key is released.
                    valueChanged();
                }
            });
            spinner.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Refreshes the decoration and message whenever the field is entered.
                    refreshValidState();
                }
            });
            return spinner;
        } else {
            return spinner;
        }
    }

    /**
     * Change a value(if Spinner' value is not valid, it's reset and then validity checked).
     */
    protected void valueChanged() {
        // Any edit means the field no longer presents the default.
        setPresentsDefaultValue(false);
        try {
            // Parses the visible text: with max 100, typing "250" sets the selection to 100; text
            // that is not a number, such as an empty field, falls back to min.
            int value = Integer.parseInt(spinner.getText());
            if (value > max) {
                spinner.setSelection(max);
            }
            if (value < min) {
                spinner.setSelection(min);
            }
        } catch (NumberFormatException e) {
            spinner.setSelection(min);
        }

        // Old values are captured before validation so IS_VALID and VALUE events fire only when
        // something actually changed.
        int oldValue = this.currentValue;
        this.currentValue = spinner.getSelection();
        boolean oldState = this.isValid;
        refreshValidState();
        if (this.isValid != oldState) {
            fireStateChanged(IS_VALID, oldState, this.isValid);
        }
        if (oldValue != this.currentValue) {
            fireValueChanged(VALUE, oldValue, this.currentValue);
        }
    }

    /**
     * Return a spinner control of the implementer of this class.
     * 
     * @return a spinner control of the implementer of this class
     */
    public Spinner getSpinner() {
        // Uses the parent stored by the constructor.
        return getSpinner(this.parent);
    }

    @Override
    public CommonControlDecoration getControlDecoration() {
        return controlDecoration;
    }

    @Override
    public String getExportComboText() {
        // exportCombo is only created in admin mode.
        return exportCombo.getText();
    }

    @Override
    public void setExportCombo(int index) {
        exportCombo.select(index);
    }

    @Override
    public String getValueString() {
        return Integer.toString(currentValue);
    }

    @Override
    public void setValue(String value) {
        if (this.spinner != null) {
            // parseInt throws NumberFormatException for non-numeric text. Because currentValue is
            // set before valueChanged, setValue("70") over 50 fires no VALUE event, since
            // valueChanged sees old and new both 70, unless clamping changes it.
            int convertedValue = Integer.parseInt(value);
            this.spinner.setSelection(convertedValue);
            this.currentValue = convertedValue;
            valueChanged();
        }
    }

    @Override
    public void setForced(boolean isForce) {
        // A forced value is shown but cannot be edited.
        setEnabled(!isForce);
    }

    @Override
    public boolean needAdjustLayout() {
        // Reports that this editor wants adjustLayout applied.
        return true;
    }
}
