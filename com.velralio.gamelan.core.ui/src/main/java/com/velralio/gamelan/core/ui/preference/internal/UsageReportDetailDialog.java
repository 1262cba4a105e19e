/*
 * Shows a dialog titled with the product name, using the tray image as its icon and offering one
 * OK button. Its content area is the empty area built by the base TrayDialog.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 詳細ダイアログクラス
 */
public class UsageReportDetailDialog extends TrayDialog {

	/**
	 * コンストラクタ
	 * @param parentShell 親シェル
	 */
	public UsageReportDetailDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getImage("images/tasktray.png"));
		newShell.setText(Messages.getString("productName"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		return super.createDialogArea(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and is the default one, so the dialog offers no cancel choice.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

}
