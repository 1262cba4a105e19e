package com.velralio.gamelan.core.ui.about;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.management.product.ProductListDialog;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * バージョン情報ダイアログ
 */
public class AboutDialog extends TrayDialog {

	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setImage(ResourceManager.getImage("images/Tsk_Nomal.png")); //$NON-NLS-1$
		// The title template's {0} receives the product name; both strings come from the messages
		// bundle.
		shell.setText(Messages.getString("AboutDialog.title", Messages.getString("productName"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass composite uses a single-column GridLayout, which fillDialogArea casts to.
		// Creating the image area before the text area places the image above the text.
		Composite composite = (Composite) super.createDialogArea(parent);
		fillDialogArea(composite);
		createImageArea(composite);
		createTextArea(composite);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// CLIENT_ID with defaultButton false gives a button whose only action is the listener
		// below, which opens the product list as a child of this dialog's shell.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, Messages.getString("AboutDialog.softwareList"), false);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ProductListDialog(getShell()).open();
			}
		});
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * ダイアログエリアの設定
	 * 
	 * @param parent 親<code>Composite</code>
	 */
	private void fillDialogArea(Composite parent) {
		// The cast relies on the GridLayout set by the superclass. Zeroing its margins removes the
		// padding around the image and text areas.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
	}

	/**
	 * 画像エリアを生成
	 * 
	 * @param parent 親<code>Composite</code>
	 */
	private void createImageArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		// The cell grabs spare space in both directions and centers the image inside it.
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		composite.setLayoutData(data);
		Label label = new Label(composite, SWT.NONE);
		label.setImage(ResourceManager.getImage("images/GSys_ver_D.bmp")); //$NON-NLS-1$
	}

	/**
	 * テキストエリアを生成
	 * 
	 * @param parent 親<code>Composite</code>
	 */
	private void createTextArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 7;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		Text text = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		text.setEditable(false);
		text.setText(getVersion() + "\r\n\r\n" + getCopyright());
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		text.setLayoutData(data);
	}

	/**
	 * 環境設定サービスを取得
	 * 
	 * @return 環境設定サービス
	 */
	private PreferenceService getPreferenceService() {
		return Activator.getPreferenceService();
	}

	/**
	 * ロケーションサービスを取得
	 * 
	 * @return ロケーションサービス
	 */
	private LocationService getLocationService() {
		return Activator.getLocationService();
	}

	/**
	 * バージョンを取得
	 * 
	 * @return バージョン
	 */
	private String getVersion() {
		// Reads the product version from the platform plugin's preference map. If the key is
		// absent, string concatenation shows "Version: null".
		Map<?, ?> platformPreference = getPreferenceService().getPreference(PlatformConsts.PLUGIN_ID);
		String version = (String) platformPreference.get(Property.PROPERTY_PRODUCT_VERSION);
		return Messages.getString("productName") + "\r\nVersion: " + version;
	}

	/**
	 * 著作権を取得
	 * 
	 * @return 著作権
	 */
	private String getCopyright() {
		return loadCopyrightText();
	}

	/**
	 * 著作権情報を読み込む
	 * 
	 * @return 著作権情報
	 */
	private String loadCopyrightText() {
		String path = getLocationService().getPluginsPath(PlatformConsts.PLUGIN_ID);
		if (path != null) {
			File file = new File(path, "copyright.txt");
			if (file.isFile()) {
				BufferedReader reader = null;
				try {
					// The file is decoded as UTF-8 and read line by line. Each line is
					// re-terminated with CRLF whatever its original ending, so the result ends
					// with a CRLF.
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
						builder.append("\r\n");
					}
					return builder.toString();
				} catch (UnsupportedEncodingException e) {
					// On a read failure the error is logged and the method returns the empty
					// string. These calls need Logger to be activated.
					Logger.getLogger().error("loadText", "UnsupportedEncodingException has occurred.", e);
				} catch (IOException e) {
					Logger.getLogger().error("loadText", "IOException has occurred.", e);
				} finally {
					// The finally block closes the reader whether reading succeeded or failed; a
					// failed close is logged only.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Logger.getLogger().error("loadText", "Failed to close reader.", e);
						}
					}
				}
			}
		}
		return "";
	}

}
