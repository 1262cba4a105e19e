/*
 * Turns the JFace preference dialog into a modeless window. In admin mode it adds import and
 * export buttons that pass each preference page the chosen directory, and an export also writes a
 * version.txt for each exported page. After OK it runs each page's performOkAfter and then closes.
 * showPage is rewritten so that switching pages grows the shell only while its size still matches
 * oldShellSize, which is recorded at first activation or shell constraint, after such growth, or
 * after a sash drag. isOkPressing stops close from disposing the dialog while okPressed runs, so
 * okPressedAfter can still reach the pages.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.AbstractPreferencePage;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.core.util.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.Policy;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 設定画面のダイアログです。
 */
public class CorePreferenceDialog extends PreferenceDialog {

	/** 設定エクスポート用のボタンID */
	public static final int EXPORT_ID = IDialogConstants.CLIENT_ID + 2;
	/** 設定インポート用のボタンID */
	public static final int IMPORT_ID = IDialogConstants.CLIENT_ID + 3;
	/** デフォルトの高さ*/
	private static final int PREFERRED_DIALOG_HEIGHT = 640;
	
	/** OKボタンが押されたフラグ */
	private boolean isOkPressing = false;
	/** シェルのサイズ */
	private Point oldShellSize;

	/**
	 * コンストラクタ
	 * @param parentShell 親シェル
	 * @param manager プリファレンスマネージャ
	 */
	public CorePreferenceDialog(Shell parentShell, PreferenceManager manager) {
		super(parentShell, manager);
		setHelpAvailable(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void setShellStyle(int newShellStyle) {
		// Clears the application-modal bit and adds MODELESS, so other windows stay usable while
		// the dialog is open; every other style bit passes through unchanged.
		super.setShellStyle( newShellStyle & (~SWT.APPLICATION_MODAL) | SWT.MODELESS);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setImage(ResourceManager.getImage("images/Set_Main.png"));
		
		// Records the size only on the first activation; showPage compares against it to tell
		// whether the user has resized the shell since.
		shell.addShellListener(new ShellAdapter() {
			public void shellActivated(ShellEvent e) {
				if (oldShellSize == null) {
					oldShellSize = getShell().getSize();
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// The import and export buttons exist only in admin mode. They are created before the
		// superclass buttons, so they come ahead of OK and Cancel in the bar.
		if (Activator.ADMIN_MODE) {
			createButton(parent, IMPORT_ID, Messages.getString("import"), false);
			createButton(parent, EXPORT_ID, Messages.getString("export"), false);
			//エクスポート用の設定を新規作成
			AbstractPreferencePage.makeNewExportPreferences();
		} 
		super.createButtonsForButtonBar(parent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Composite createTitleArea(Composite parent) {
		Composite container = super.createTitleArea(parent);
		// タイトルの上部マージンを指定する
		Layout layout = container.getLayout();
		// The type check guards the cast: with any other layout the 7-pixel top margin is simply
		// skipped.
		if (layout instanceof FormLayout) {
			((FormLayout) layout).marginTop = 7;
		}
		return container;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Control createTreeAreaContents(Composite parent) {
		Control treeContents = super.createTreeAreaContents(parent);
		// Requires the superclass to have given the tree control GridData; any other layout data
		// type would throw ClassCastException here.
		GridData data = (GridData)treeContents.getLayoutData();
		data.verticalIndent = 3;
		return treeContents;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Rectangle getConstrainedShellBounds(Rectangle preferredSize) {
		Rectangle bounds = preferredSize;
		// Caps the height at 640. Example: a preferred height of 800 at y = 0 gives offset (800 -
		// 640) / 2 = 80, so y becomes 80 and the height becomes 640, which keeps the centre at
		// 400; a shell whose y is above 0 keeps its y.
		if (bounds.height > PREFERRED_DIALOG_HEIGHT) {
			int offset = bounds.height - PREFERRED_DIALOG_HEIGHT;
			offset /= 2;
			// Integer division gives offset 0 when the height exceeds 640 by only 1, so the shell
			// is not moved in that case.
			if (offset > 0) {
				if (bounds.y <= 0) {
					bounds.y += offset;
				}
			}
			bounds.height = PREFERRED_DIALOG_HEIGHT;
		}
		// The superclass then fits the adjusted rectangle onto the display.
		return super.getConstrainedShellBounds(bounds);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Control createHelpControl(Composite parent) {
		// Replaces the default help control with a flat toolbar holding one help item; the parent
		// grid gains a column so the toolbar gets its own cell.
		final ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);
		((GridLayout) parent.getLayout()).numColumns++;
		toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		// This dialog creates the hand cursor, so it owns it; the dispose listener below frees it
		// together with the toolbar.
		toolbar.setCursor(new Cursor(parent.getDisplay(), SWT.CURSOR_HAND));
		final Cursor cursor = toolbar.getCursor();
		toolbar.addDisposeListener(new DisposeListener() {
			/**
			 * {@inheritDoc}
			 */
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});
		final ToolItem item = new ToolItem(toolbar, SWT.NONE);
		item.setImage(JFaceResources.getImage("dialog_help_image"));
		item.setToolTipText(JFaceResources.getString("helpToolTip"));
		item.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			public void widgetSelected(SelectionEvent e) {
				// Takes the same route that buttonPressed uses for HELP_ID.
				helpPressed();
			}
		});
		return toolbar;
	}

	/**
	 * 選択ノードを設定します。
	 * @param pageID 選択するノードのページIDを指定する
	 */
	public void selectNode(String pageID) {
		// Walks every node in pre-order, so nested pages are found too. The first ID match is
		// selected, revealed and focused; an unknown ID leaves the selection unchanged.
		List<IPreferenceNode> nodes = getPreferenceManager().getElements(PreferenceManager.PRE_ORDER);
		for (IPreferenceNode node : nodes) {
			if (node.getId().equals(pageID)) {
				getTreeViewer().setSelection(new StructuredSelection(node), true);
				getTreeViewer().getControl().setFocus();
				break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buttonPressed(int buttonId) {
		// Replaces the superclass dispatch so that OK is followed by okPressedAfter; IDs not
		// listed here are ignored.
		switch (buttonId) {
		case IDialogConstants.HELP_ID:
			helpPressed();
			break;
		case IDialogConstants.OK_ID:
			okPressed();
			// okPressed leaves the dialog open because isOkPressing makes close return early;
			// okPressedAfter closes it when it is done.
			okPressedAfter();
			break;
		case IDialogConstants.CANCEL_ID:
			cancelPressed();
			break;
		case IMPORT_ID:
			importPressed();
			break;
		case EXPORT_ID:
			exportPressed();
			break;
		}
	}
	
	/**
	 * 設定をエクスポートします。
	 */
	protected void exportPressed() {
		SafeRunnable.run(new SafeRunnable() {
			public void run() {
				SettingExportDialog settingExportDialog = new SettingExportDialog(null);
				if (settingExportDialog.open() == IDialogConstants.CANCEL_ID) {
					return;
				}
				String dir = settingExportDialog.getDirectory();
				String version = settingExportDialog.getVersion();
				// A missing directory or version stops the export before any reset, with a warning
				// and return code 2.
				if (dir == null || dir.length() == 0 || version == null || version.length() == 0) {
					MessageDialog.openWarning(getParentShell(), Messages.getString("SettingExportDialog.message.title"),
							Messages.getString("SettingExportDialog.message.failed"));
					setReturnCode(2);
					return;
				}
				boolean saved = false;
				boolean hasExportValue = false;
				Set<String> idSet = new HashSet<String>();
				//エクスポート開始時にエクスポート設定をリセット
				AbstractPreferencePage.resetExportPreferences(settingExportDialog.getDirectory());
				try {
					//ページへ開始処理の委譲
					for (IPreferenceNode node : getPreferenceManager().getElements(
							PreferenceManager.PRE_ORDER)) {
						// Each created page must be an AbstractPreferencePage, because another
						// type throws ClassCastException, which is caught below and passed to
						// handleException. Nodes whose page has not been created yet return null
						// and are skipped.
						AbstractPreferencePage page = (AbstractPreferencePage) node.getPage();
						if (page != null) {
							page.performExport(settingExportDialog.getDirectory(),
									settingExportDialog.getVersion());
							hasExportValue |= page.hasExportValue();
							// The set keeps one entry per distinct page ID, so each ID gets only
							// one version file.
							idSet.add(page.getID());
						}
					}
					//エクスポート終了時にエクスポートファイルを保存
					saved = AbstractPreferencePage.saveExportProperties(settingExportDialog.getDirectory());
				} catch (Exception e) {
					handleException(e);
				} finally {
					// saved stays false when saveExportProperties fails or any earlier step
					// throws. In that case the warning and return code 2 replace the success path,
					// and no version files are written.
					if (!saved) {
						MessageDialog.openWarning(getParentShell(), Messages.getString("SettingExportDialog.message.title"),
								Messages.getString("SettingExportDialog.message.failed"));
						setReturnCode(2);
						return;
					}
					for (String id : idSet) {
						makeVersionFile(settingExportDialog.getDirectory(), id, settingExportDialog.getVersion());
					}
					MessageDialog.openInformation(getParentShell(), Messages.getString("SettingExportDialog.message.title"),
							Messages.getString("SettingExportDialog.message.success"));
					setReturnCode(OK);
				}
			}

			public void handleException(Throwable e) {
				Policy.getLog().log(new Status(IStatus.ERROR, Policy.JFACE, 0, e.toString(), e));
				// Clears the selected page so an empty page is shown after an error, then logs the
				// error and shows it through the JFace Policy handlers.
				setSelectedNodePreference(null); //Show the empty page
				String message = JFaceResources.getString("SafeRunnable.errorMessage"); //$NON-NLS-1$
				Policy.getStatusHandler().show(new Status(IStatus.ERROR, Policy.JFACE, message, e), JFaceResources.getString("Error")); //$NON-NLS-1$
			}
		});
	}
	
	/**
	 * 設定をインポートします。
	 */
	protected void importPressed() {
		SafeRunnable.run(new SafeRunnable() {
			private boolean isError;

			public void run() {
				SettingImportDialog settingImportDialog = new SettingImportDialog(null);
				if (settingImportDialog.open() == IDialogConstants.CANCEL_ID) {
					return;
				}
				// isError is a field of this runnable so that handleException, called from the
				// catch below, can mark the run as failed for the final message.
				isError = false;
				String dir = settingImportDialog.getDirectory();
				if (dir == null || dir.length() == 0) {
					isError = true;
				}
				if (!isError) {
					// Settings are expected in a data subfolder of the chosen directory; if it is
					// missing, nothing is imported.
					File dataDir = new File(dir, "data");
					if (!dataDir.isDirectory()) {
						isError = true;
					} else {
						// Pages are asked to import only after importPreferences succeeds; each
						// created page receives the absolute path of the data folder.
						isError = !AbstractPreferencePage.importPreferences(dataDir);
						if (!isError) {
							try {
								//ページへ開始処理の委譲
								for (IPreferenceNode node : getPreferenceManager().getElements(
										PreferenceManager.PRE_ORDER)) {
									AbstractPreferencePage page = (AbstractPreferencePage) node.getPage();
									if (page != null) {
										page.performImport(dataDir.getAbsolutePath());
									}
								}
							} catch (Exception e) {
								handleException(e);
							} 
						}
					}
				} 
				// Shows exactly one message per run: a warning and return code 2 on any failure,
				// including a page exception, otherwise the success message and OK.
				if (isError) {
					MessageDialog.openWarning(getParentShell(), Messages.getString("SettingImportDialog.message.title"),
							Messages.getString("SettingImportDialog.message.failed"));
					setReturnCode(2);
				} else {
					MessageDialog.openInformation(getParentShell(), Messages.getString("SettingImportDialog.message.title"),
							Messages.getString("SettingImportDialog.message.success"));
					setReturnCode(OK);
				}
			}

			public void handleException(Throwable e) {
				isError = true;
				Policy.getLog().log(new Status(IStatus.ERROR, Policy.JFACE, 0, e.toString(), e));
				setSelectedNodePreference(null); //Show the empty page
				String message = JFaceResources.getString("SafeRunnable.errorMessage"); //$NON-NLS-1$
				Policy.getStatusHandler().show(new Status(IStatus.ERROR, Policy.JFACE, message, e), JFaceResources.getString("Error")); //$NON-NLS-1$
			}
		});
	}
	
	/**
	 * version.txtファイルを生成します。
	 * 
	 * @param dir ディレクトリ
	 * @param pageId ページID
	 * @param pageVersion ページバージョン
	 */
	private void makeVersionFile(String dir, String pageId, String pageVersion) {

		// Builds dir/data/pageId; for example, dir "exp" and pageId "a.b" give
		// exp/data/a.b/version.txt (with "/" as the separator), and missing folders are created
		// first.
		String filePath = dir + File.separator + "data" + File.separator + pageId;
		File versionDir = new File(filePath);
		if (!versionDir.exists()) {
			versionDir.mkdirs();
		}
		
		File file = new File(filePath, "version.txt");
		
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			// The page version passes through Version and is written in its formatted form as a
			// single version= line.
			Version formattedVersion = new Version(pageVersion);
			writer.write("version=" + formattedVersion.getFormattedVersion());
			writer.write(System.getProperty("line.separator"));
		} catch (IOException e) {
			// The unchecked wrapper lets the failure leave makeVersionFile, so the SafeRunnable
			// around exportPressed reports it through handleException.
			throw new UncheckedIOException(e);
		} finally {
			// A failure while closing is ignored, so it cannot replace an exception already thrown
			// above.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e2) {
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean close() {
		// In admin mode the shared properties are cleared on every close call, including the early
		// return made during okPressed.
		if (Activator.ADMIN_MODE) {
			AbstractPreferencePage.clearProperties();
		}
		// While okPressed runs, close reports success without closing, so the pages are still
		// available to okPressedAfter.
		if (isOkPressing) {
			return true;
		} else {
			return super.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void okPressed() {
		// The flag is set only while super.okPressed runs, since that is where the superclass
		// calls close.
		isOkPressing = true;
		super.okPressed();
		isOkPressing = false;
	}
	
	/**
	 * OKボタン押下後の処理をします。
	 */
	protected void okPressedAfter() {
		SafeRunnable.run(new SafeRunnable() {
			public void run() throws Exception {
				try {
					//ページへ処理の委譲
					for (Iterator<?> i = getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).iterator(); i.hasNext();) {
						IPreferencePage page = ((IPreferenceNode)i.next()).getPage();
						if (!(page instanceof AbstractPreferencePage)) {
							continue;
						}
						if (!((AbstractPreferencePage) page).performOkAfter()) {
							Logger.getLogger().error("okPressedAfter", "performOkAfter failed. " + page.getClass().getName());
							return;
						}
					}
				} catch (Exception e) {
					Logger.getLogger().error("okPressedAfter", "performOkAfter failed.", e);
				} finally {
					// Closes the dialog after success, after a false result and after an
					// exception; isOkPressing is false by now, so super.close runs.
					close();
				}
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean showPage(IPreferenceNode node) {
		if (node == null) {
			return false;
		}

		// Create the page if nessessary
		if (node.getPage() == null) {
			// Pages are created the first time they are shown.
			createPage(node);
		}

		IPreferencePage newPage = getPage(node);
		if (newPage == null) {
			return false;
		}
		// Selecting the current page again succeeds without any work, while a current page that
		// refuses okToLeave blocks the switch.
		if (newPage == getCurrentPage()) {
			return true;
		}

		if ((getCurrentPage() != null) && !getCurrentPage().okToLeave()) {
			return false;
		}

		IPreferencePage oldPage = getCurrentPage();
		setCurrentPage(newPage);
		getCurrentPage().setContainer(this);

		// Build the Page container if nessessary.
		final Composite pageContainer = getPageContainer();
		// One-element arrays let the anonymous runnables report back; a failure while creating the
		// control makes showPage return false.
		final boolean[] pageRefusedInit = new boolean[1];
		pageRefusedInit[0] = false;
		if (getCurrentPage().getControl() == null) {
			SafeRunnable.run(new ISafeRunnable() {
				public void handleException(Throwable e) {
					pageRefusedInit[0] = true;
				}

				public void run() {
					createPageControl(getCurrentPage(), pageContainer);
				}
			});

			if (pageRefusedInit[0]) {
				return false;
			}
			// the page is responsible for ensuring the created control is
			// accessable
			// via getControl.
			Assert.isNotNull(getCurrentPage().getControl());
		}

		// ページサイズを計算する
		final Point[] pageSize = new Point[1];
		// (-1, -1) marks a computeSize failure, which the check below turns into a false result.
		final Point invalidSize = new Point(-1, -1);
		SafeRunnable.run(new ISafeRunnable() {
			public void handleException(Throwable e) {
				pageSize[0] = invalidSize;
			}

			public void run() {
				pageSize[0] = getCurrentPage().computeSize();
			}
		});

		if (pageSize[0].equals(invalidSize)) {
			// The page has refused initialization.
			return false;
		}

		Point minSize = pageSize[0];
		int shellHeight = PREFERRED_DIALOG_HEIGHT;
		Shell shell = getShell();
		Point newSize = shell.getSize();
		// If there is no old page then the dialog is being fully initialized.
		if (oldPage != null) {
			Rectangle currentSize = pageContainer.getClientArea();
			Point processedSize = new Point(currentSize.width, currentSize.height);
			// Example: a page needing 500x700 in a 450x600 client area gives deltaX 50 and deltaY
			// 100. Because a shell 800 wide and 600 high is under 640, deltaX becomes 70, and if
			// 800x600 equals oldShellSize the shell is set to 870x700, which is then capped at 640
			// high.
			int deltaX = minSize.x - processedSize.x;
			int deltaY = minSize.y - processedSize.y;
			deltaX = Math.max(0, deltaX);
			deltaY = Math.max(0, deltaY);
			if (deltaY > 0) {
				if (newSize.y < shellHeight) {
					deltaX += 20;
				}
			}
			if ((deltaX > 0) || (deltaY > 0)) {
				// Growth happens only while the shell still has the last recorded size, so a
				// manual resize breaks the match and the shell is left alone; the new size is then
				// recorded so later switches can grow again.
				if (newSize.equals(oldShellSize)) {
					setShellSize(newSize.x + deltaX, newSize.y + deltaY);
					oldShellSize = shell.getSize();
				}
			}
			// A control still at zero width is given the container's current client size.
			if (getCurrentPage().getControl().getSize().x == 0) {
				getCurrentPage().getControl().setSize(processedSize);
			}
		}
		// Ensure that the minSize is always set on the new page or
		// inner scrolled composite.
		ScrolledComposite scrolled = (ScrolledComposite) pageContainer.getParent();
		// The container's parent must be a ScrolledComposite; its minimum becomes the page's
		// computed size so it can scroll when the shell was not grown enough, and it is scrolled
		// back to the top left.
		scrolled.setMinSize(minSize);
		scrolled.setOrigin(0, 0);

		// Ensure that all other pages are invisible.
		Control children[] = pageContainer.getChildren();
		Control currentPageControl = getCurrentPage().getControl();
		// Hides every other child of the container, not only the old page.
		for (int i = 0; i < children.length; i++) {
			if (children[i] != currentPageControl) {
				children[i].setVisible(false);
			}
		}

		getCurrentPage().setVisible(true);
		if (oldPage != null) {
			oldPage.setVisible(false);
		}

		update();

		return true;
	}

	/**
	 * Keeps the shell's position and passes the new size through getConstrainedShellBounds, so the
	 * 640-pixel height cap also applies to growth from showPage.
	 */
	private void setShellSize(int width, int height) {
		Rectangle bounds = getShell().getBounds();
		bounds.width = width;
		bounds.height = height;
		getShell().setBounds(getConstrainedShellBounds(bounds));
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void constrainShellSize() {
		super.constrainShellSize();
		// Whichever runs first, this or the first activation, sets the baseline size.
		if(oldShellSize == null) {
			oldShellSize = getShell().getSize();
		}
	}
	/**
	 * {@inheritDoc}
	 */
	protected Sash createSash(final Composite parent, final Control leftControl) {
		Sash sash = super.createSash(parent, leftControl);
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Each sash drag records the current shell size again, so a later page switch can
				// still grow the shell.
				oldShellSize = getShell().getSize();
			}
		});
		return sash;
	}
	
	
}
