/*
 * Static factories shared by the common field editors: one builds the read-only admin export combo
 * with three localized choices, preselecting EXPORT_COMBO_NONE, and the other builds an error
 * decoration with a fixed margin that stays hidden until an editor reports an error.
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PreferenceUtils
{
    private static final int DECORATION_MARGIN = 4;

    public static Combo getExportCombo(Composite parent) {
        String[] items = new String[] { Messages.getString("PreferencePage.notSet"),
                Messages.getString("PreferencePage.defaultValue"), Messages.getString("PreferencePage.forceSet") };
        Combo exportCombo = new Combo(parent, SWT.READ_ONLY);
        exportCombo.setItems(items);
        // Item indexes follow the order above, so EXPORT_COMBO_NONE and setExportCombo indexes
        // refer to that order.
        exportCombo.select(CommonFieldEditor.EXPORT_COMBO_NONE);
        return exportCombo;
    }

    public static CommonControlDecoration getControlDecoration(Control control, int position, Composite parent) {
        CommonControlDecoration controlDecoration = new CommonControlDecoration(control, position, parent);
        controlDecoration.setMarginWidth(DECORATION_MARGIN);
        // Stays hidden until an editor calls showError.
        controlDecoration.hide();
        return controlDecoration;
    }

}
