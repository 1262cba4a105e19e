/*
 * Shows the installed products found under the install path in three columns: name, version and
 * summary. Below them it shows the name, version and description of the selected product, and it
 * adds buttons to save the logs and to check for updates. Saving the logs copies the .log files
 * from configuration into logs/org.eclipse.osgi, zips the whole logs folder into the file the user
 * picks, and then deletes the copied folder. The update check runs UpdateSearchProgress in a
 * cancellable progress dialog and lists any installable products. If the user agrees, it closes
 * this dialog and its parent, hides the tray icon and runs the manual update on a background
 * thread.
 */
package com.velralio.gamelan.core.ui.management.product;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.common.AbstractListDialog;
import com.velralio.gamelan.core.ui.tasktray.internal.TrayIconImpl;
import com.velralio.gamelan.core.update.NetworkException;
import com.velralio.gamelan.core.update.ProcessExecuteException;
import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.update.ProductManager;
import com.velralio.gamelan.core.util.FileUtils;
import com.velralio.gamelan.core.util.ZipCompressor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleException;

/**
 * 更新情報一覧ダイアログをデザインするクラスです。
 *
 */
public class ProductListDialog extends AbstractListDialog {

	/**
	 * Default file name offered in the save dialog; the filter below restricts the listing to zip
	 * files.
	 */
	private static final String LOG_FILE_NAME = "DesktopAgent";
	private static final String[] LOG_FILE_EXTENSIONS = { "*.zip" };
    /**
     * This field is non-null while a save dialog is open, and showFileDialog checks it before
     * opening another.
     */
    private Display display = null;
	
    /**
     * コンストラクタ
     * @param parentShell 親Shellです。
     */
    public ProductListDialog(Shell parentShell) {
        super(parentShell);
    }

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("ProductListDialog.installed")); //導入済みソフトウェア
	}

	@Override
	protected String getTitle() {
		return Messages.getString("ProductListDialog.installed"); //導入済みソフトウェア
	}

	@Override
	protected String getTitleMessage() {
		return "";
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		//ログ保存ボタン
		Button button = createButton(parent,IDialogConstants.CLIENT_ID,Messages.getString("ProductListDialog.saveSystemLog"), false);
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				showFileDialog();
			}
			
		});
		
		//最新バージョン確認ボタン
		button = createButton(parent,IDialogConstants.CLIENT_ID,Messages.getString("ProductListDialog.updateCheck"), false); //最新バージョンの確認
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkUpdate();
			}
		});
		
		//OKボタン
		button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		
	}
	
	/*
     * ファイルセーブダイアログ表示
     */
    private void showFileDialog() {
    	
    	// When a save dialog is already showing, the click is ignored.
    	if(display == null){
    		// GTK allows one Display per process: the save dialog runs on the tray's Display
    		Display.getDefault().asyncExec(new Runnable() {

    			@Override
    			public void run() {
    				display = Display.getCurrent();
    		    	// This separate shell on that display parents the file dialog and the result
    		    	// messages. It is disposed once the user has finished.
    		    	Shell shell = new Shell (display);
    		    	FileDialog dialog = new FileDialog(shell,
    		    			SWT.SAVE);
    		    	// Asks the user to confirm before an existing file is overwritten.
    		    	dialog.setOverwrite(true);
    		    	
    		    	dialog.setFileName(LOG_FILE_NAME);
    		    	dialog.setFilterExtensions(LOG_FILE_EXTENSIONS);
    		    	
    		    	// Blocks until the user picks a file, and returns null on cancel, in which
    		    	// case nothing is saved.
    		    	String file = dialog.open();
    		    	
    		    	if (file != null) {
    		    		// The whole logs folder under the install path is what gets archived.
    		    		String packDir = getLocationService().getInstallPath() + "/logs"; //$NON-NLS-1$ //ルートフォルダ取得
    		    		try {
							// The copy must come before the archive so the OSGi logs are included
							// in the zip, and the removal comes after it so the copies are not
							// left behind in logs.
							copyOsgiLogFiles();
							ZipCompressor zc = new ZipCompressor(new File(packDir));
							zc.archive(file);
							removeOsgiLogDirectory();
							MessageDialog.openInformation(shell, Messages.getString("productName"),
								Messages.getString("ProductListDialog.message.logSaveSuccess")); // ログを保存しました。
						} catch (IOException e) {
		    				// Only IOException is caught here. The user sees an error box, and the
		    				// stack trace is also printed.
		    				Logger.getLogger().error("run","ZipCompressor#archive failed.",e);
		    				e.printStackTrace();
		    				MessageDialog.openError(shell,Messages.getString("productName"),
		    					Messages.getString("ProductListDialog.message.logSaveError"));	//ログの保存に失敗しました。	    				
		    			}
		    		}
    		    	
    				// Resetting display lets the next click on the button open a save dialog
    				// again.
    				shell.dispose();
    				display = null;
    			}
    		});
    	}
	}
	
	private LocationService getLocationService(){
		return Activator.getLocationService();
	}
	
	private TrayIconImpl getTrayIcon(){
		return (TrayIconImpl)Activator.getTrayIcon();
	}
	
	/**
	 * configフォルダのlogファイルをlogs/org.eclipse.osgi以下にコピーします。
	 */
	private void copyOsgiLogFiles(){
		// Source folder for the OSGi framework log files.
		String configPath = getLocationService().getInstallPath() + "/configuration"; //$NON-NLS-1$
		String logPath = getLocationService().getInstallPath() + "/logs/org.eclipse.osgi"; //$NON-NLS-1$
		
		File configDir = new File(configPath);
		File logDir = new File(logPath);
		
		// mkdirs also creates the logs folder if it does not exist yet.
		logDir.mkdirs();
		
		// Only files directly inside configuration whose names end in .log are selected.
		File[] logFiles = configDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(".log"); //$NON-NLS-1$
			}
		});
		
		for(File log : logFiles){
			FileUtils.copyFile(log, logDir);
		}
	}
	
	/**
	 * logs/org.eclipse.osgi以下をクリーンアップ
	 */
	private void removeOsgiLogDirectory(){
		String logPath = getLocationService().getInstallPath() + "/logs/org.eclipse.osgi"; //$NON-NLS-1$
		// Removes the whole copied folder, not only the files copied into it.
		FileUtils.removeDir(new File(logPath));
	}
	
	private void showError(final String title,final String message){
		// This is called from the update thread, and SWT widgets may only be used on their
		// display's thread, so the error box is queued onto the tray shell's display.
		getTrayIcon().getShell().getDisplay().asyncExec(new Runnable(){

			@Override
			public void run() {
				MessageDialog.openError(getTrayIcon().getShell(),
						title, message);		
			}
		});	
	}
	
	/**
	 * Runs the manual update off the UI thread, because the dialogs are already closed and the UI
	 * must stay responsive.
	 */
	private void startUpdateThread(){
		Thread updateThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Activator.getUpdater().manualUpdate();
				} catch (NetworkException e) {
					Logger.getLogger().error("run","ProductUpdateService#manualUpdate failed.",e); //$NON-NLS-1$
					// The tray icon was hidden before the update started, so each failure path
					// shows it again before reporting the error.
					getTrayIcon().setVisible(true);
					// Network failures report a download error, process and bundle failures report
					// an execution error, and IOException reports a server error.
					showError(Messages.getString("error"),Messages.getString("ProductListDialog.message.downloadError"));
				}catch (ProcessExecuteException e) {
					Logger.getLogger().error("run","ProductUpdateService#manualUpdate failed.",e); //$NON-NLS-1$
					getTrayIcon().setVisible(true);
					showError(Messages.getString("error"),Messages.getString("ProductListDialog.message.exeError"));
				} catch (BundleException e) {
					Logger.getLogger().error("run","ProductUpdateService#manualUpdate failed.",e); //$NON-NLS-1$
					getTrayIcon().setVisible(true);
					showError(Messages.getString("error"),Messages.getString("ProductListDialog.message.exeError"));
				} catch (IOException e) {
					Logger.getLogger().error("run","ProductUpdateService#manualUpdate failed.",e); //$NON-NLS-1$
					getTrayIcon().setVisible(true);
					showError(Messages.getString("error"),Messages.getString("ProductListDialog.message.serverError"));
				}	
			}
			
		});
		updateThread.start();
	}
	
	private void checkUpdate(){
		
		
		// Nothing is contacted unless the user confirms first.
		if(MessageDialog.openConfirm(getShell(), Messages.getString("confirm"), //確認
				Messages.getString("ProductListDialog.message.checkUpdate"))){ //最新バージョンの確認を行います。よろしいですか？
			
			//最新バージョン確認
			UpdateSearchProgress progress = null;
			try {
				progress = new UpdateSearchProgress();
				// A null parent lets the progress dialog pick its own shell. The arguments true,
				// true run the search on a forked thread and allow cancellation. Cancelling makes
				// CommonProgress.run throw InterruptedException, which is caught below.
				new ProgressMonitorDialog(null).run(true, true, progress);
				// The result is false when the update search caught an IOException.
				if(progress.getExecuteResult() == false){
					MessageDialog.openError(getShell(), Messages.getString("error"), //エラー
							Messages.getString("ProductListDialog.message.serverError")); //更新情報一覧を取得できませんでした。
					return;
				}
				
			} catch (InvocationTargetException e) {
				Logger.getLogger().error("checkUpdate","ProgressMonitorDialog#run failed.",e); //$NON-NLS-1$
				MessageDialog.openError(getShell(), Messages.getString("error"), e.getMessage()); //エラー
				return;
			} catch (InterruptedException e) {
				Logger.getLogger().error("checkUpdate","ProgressMonitorDialog#run failed.",e); //$NON-NLS-1$
				MessageDialog.openError(getShell(), Messages.getString("error"), e.getMessage()); //エラー
				return;
			}
			
			//更新確認
			if(progress!= null && progress.getInstallableProducts().length > 0){
				
				
				StringBuilder msgBuilder = new StringBuilder();
				// With two products A and B, the message is the question text, a blank line, then
				// " - A" and " - B", each on its own line.
				msgBuilder.append(Messages.getString("ProductListDialog.message.hasUpdate")).append("\n\n"); //最新バージョンのソフトウェアがあります。更新を実行しますか？
				for(Product updateProduct : progress.getInstallableProducts()){
					msgBuilder.append(" - ").append(updateProduct.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if(MessageDialog.openQuestion(getShell(), Messages.getString("confirm"), msgBuilder.toString())){ //確認
					// This dialog and its parent are closed and the tray icon is hidden before the
					// update thread starts.
					getShell().close();
					getParentShell().close();
					getTrayIcon().setVisible(false);
					startUpdateThread();
				}
				
			} else {
				MessageDialog.openInformation(getShell(), Messages.getString("information"), //情報
					Messages.getString("ProductListDialog.message.noUpdate")); //最新バージョンのソフトウェアです。
			}
		
		}
	}
	

	@Override
	protected void createOperationArea(Composite parent) {
		// This dialog adds no controls above the table.
		return;
	}

	@Override
	protected Object getObject() {
		 // The table rows are the installed products found under the install path, and the label
		 // providers below cast each row to Product.
		 return ProductManager.getInstalled(Activator.getLocationService().getInstallPath());
	}

	@Override
	protected void createTableViewerColumns(final TableViewer viewer) {
		final TableViewerColumn column = createTableViewerColumn(viewer, Messages.getString("name"), 160); // 名称
		column.setLabelProvider(new CellLabelProvider() {
            @Override
			public void update(ViewerCell cell) {
                // Every row is expected to be a Product, as supplied by getObject.
                Product p = (Product)cell.getElement();
                cell.setText(p.getName());
            }
        });

		final TableViewerColumn column1 = createTableViewerColumn(viewer, Messages.getString("version"), 80); // バージョン
		column1.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Product p = (Product)cell.getElement();
				cell.setText(p.getVersion().toString());
			}
		});

		final TableViewerColumn column2 = createTableViewerColumn(viewer, Messages.getString("description"), 360); // 説明
		column2.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Rows that are not a Product get empty text.
				if (cell.getElement() instanceof Product) {
					Product p = (Product)cell.getElement();
                    if(p.getSummery() != null){
                    	cell.setText(p.getSummery());
                    }					
				}
				else {
					cell.setText("");
				}
			}
		});
	}

	@Override
	protected String createDescriptionText(Object object) {
		// For a selected product, the text is its name, then "Version: " with the version, then a
		// blank line, then the description, with the lines separated by CRLF. A null element, from
		// an empty selection, gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (object != null) {
			Product p = (Product)object;
			sb.append(p.getName());
			sb.append("\r\nVersion: ");
			sb.append(p.getVersion().toString());
			sb.append("\r\n");
			sb.append("\r\n");
			sb.append(p.getDescription());
		}
		return sb.toString();
	}

	@Override
	protected void helpPressed() {
		// Opens the main software-list help page of the platform plug-in. The super call does
		// nothing.
		showHelp(PlatformConsts.PLUGIN_ID, true, "softwarelist.htm");
		super.helpPressed();
	}

}
