/*
 * Shows a preferences page with a single group that holds a wrapped description, a yes/no radio
 * editor bound to the usage-report send-log property, and a detail button. Only the radio editor
 * is registered with addField, so it is the one control the page's field editor handling saves.
 * The description and button are plain widgets. The button opens a message box that explains what
 * is sent.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.preference.CommonRadioGroupFieldEditor;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 使用状況送信ページクラス
 */
public class UsageReportPreferencePage extends AbstractPreferencePage {

	/** ログ送信の有無 */
	private static final String[][] VALUE_SEND_LOG =
	{
		{Messages.getString("yes"), Property.VALUE_USAGE_REPORT_SEND_LOG_YES},
		{Messages.getString("no"), Property.VALUE_USAGE_REPORT_SEND_LOG_NO}
	};

	@Override
	public String getTitle() {
		return Messages.getString("usageReport");
	}

	@Override
	public String getID() {
		return Activator.PLUGIN_ID;
	}

	@Override
	public Image getImage(){
		return ResourceManager.getImage("images/Set_Reprt.png");
	}

	@Override
	public Image getNodeImage(){
		return ResourceManager.getImage("images/Set_Reprt_s.png");
	}

	@Override
	public void performHelp() {
		showHelp(PlatformConsts.PLUGIN_ID, true, "config_usagelog.htm");
		super.performHelp();
	}

	/**
	 * フィールドエディタを生成する。
	 */
	protected void createFieldEditors() {

		// The group is titled with the same message key that getTitle uses.
		Composite sendGroupComp = createGroupContainer(
				Messages.getString("usageReport"));
		// 説明
		getDescription(sendGroupComp);

		// コンポーネント
		CommonRadioGroupFieldEditor sendLogEditor = new CommonRadioGroupFieldEditor(
				Property.PROPERTY_USAGE_REPORT_SEND_LOG, "", 1,
				VALUE_SEND_LOG, this.createContainer(sendGroupComp));
		// Registering the editor lets the base page load and store the send-log value.
		addField(sendLogEditor);

		// 送信内容詳細ボタン
		getDetailButton(sendGroupComp);
	}

	/**
	 * コンポーネントの説明文を取得する。
	 * @param parentComp 親コンポジット
	 * @return 文
	 */
	private Label getDescription(Composite parentComp){

		final Label desc = new Label(createContainer(parentComp),
				SWT.WRAP);
		// SWT.WRAP together with a width hint of 320 makes long text wrap at that width instead of
		// widening the page.
		desc.setText(Messages.getString("UsageReportPreferencePage.description"));

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 320;
		desc.setLayoutData(gridData);

		return desc;
	}

	/**
	 * 詳細ボタンを取得する。
	 * @param parentComp 親コンポジット
	 * @return 詳細ボタン
	 */
	private Button getDetailButton(Composite parentComp){

		// Each call builds a new button in its own container. createFieldEditors calls this once.
		Button detailButton = new Button(createContainer(parentComp), SWT.NONE);
		detailButton.setText(Messages.getString("UsageReportPreferencePage.detail"));
		setButtonLayoutData(detailButton);

		detailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The listener only opens the detail box and changes no setting.
				openDetailDialog();
			}
		});

		return detailButton;
	}

	/**
	 * 詳細ダイアログを開く
	 */
	private void openDetailDialog(){
		// The message box has no parent shell. The detail text receives the product name as its
		// argument.
		MessageDialog.openInformation(null,
				Messages.getString("productName"),
				Messages.getString("UsageReportPreferencePage.detail.description",
						Messages.getString("productName")));
	}
}
