/*
 * Defines a resizable, maximizable, application-modal dialog that lists objects in a table and
 * shows a description of the selected row beneath it. createDialogArea removes the default dialog
 * margins, lets the subclass add its operation area, and then builds a margined composite that
 * holds the table viewer followed by the description text. Subclasses supply the columns through
 * createTableViewerColumns, usually by way of createTableViewerColumn, and the rows through
 * getObject, which is handed to an ArrayContentProvider and so should be an array or a collection.
 * Selecting rows writes createDescriptionText of the first selected element into the description
 * area.
 */
package com.velralio.gamelan.core.ui.common;

import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.Help;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 情報一覧ダイアログをデザインするクラスです。
 *
 */
@SuppressWarnings("deprecation")
public abstract class AbstractListDialog extends TrayDialog {

	/** 説明テキストエリア */
	protected Text descriptionText = null;
	/** テーブル */
	protected Table table = null;
	/** テーブルビュワー */
	protected TableViewer tableViewer = null;

	/**
	 * コンストラクタ
	 * @param parentShell 親Shellです。
	 */
	public AbstractListDialog(Shell parentShell) {
		super(parentShell);
		// With help available, TrayDialog asks createHelpControl for a help control, and the
		// override below supplies a toolbar button for it.
		setHelpAvailable(true);
		// Replaces the default shell style so the dialog can be resized and maximized while it
		// blocks input to the rest of the application.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
	}

	/**
	 * 表題を追加します。<br>
	 * @return 表題文字列
	 */
	protected abstract String getTitle();

	/**
	 * タイトルメッセージを追加します。<br>
	 * @return タイトルメッセージ
	 */
	protected abstract String getTitleMessage();

	/**
	 * 操作エリアを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 */
	protected abstract void createOperationArea(Composite parent);

	/**
	 * テーブルビュワーカラムを追加します。<br>
	 * @param tableViewer テーブルビュワー
	 */
	protected abstract void createTableViewerColumns(TableViewer tableViewer);

	/**
	 * インスタンスを返します。
	 *
	 * @return インスタンス
	 */
	protected abstract Object getObject();

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Subclasses may call super and then replace this title, as ProductListDialog does.
		newShell.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));	// ロゴ設定
		newShell.setText(Messages.getString("AboutDialog.softwareList"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The order matters: the margins are cleared before any child is added, and the operation
		// area comes first, so it sits above the table area in the one-column grid.
		Composite composite = (Composite)super.createDialogArea(parent);
		fillDialogArea(composite);
		createOperationArea(composite);
		createTableArea(composite);
		return composite;
	}

	/**
	 * ダイアログエリアの余白をなくします。<br>
	 * @param parent ダイアログ親のコンポジット
	 */
	private void fillDialogArea(Composite parent) {
	    // Dialog.createDialogArea gives its composite a GridLayout, so this cast holds. With the
	    // outer margins at zero, the operation area can reach the dialog edges, and the table area
	    // adds its own 7-pixel margins instead.
	    GridLayout layout = (GridLayout)parent.getLayout();
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;
	}

	/**
	 * 説明文の表示エリアを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 */
	protected void createDescriptionArea(Composite parent) {
		// 説明文エリア
		descriptionText = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		// The description stays empty until a row is selected.
		descriptionText.setText("");
		// Both this text and the table grab excess space, so they share any extra height when the
		// dialog is resized. The 580 by 160 hints only set their initial preferred size.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gridData.widthHint = 580;
	    gridData.heightHint = 160;
		descriptionText.setLayoutData(gridData);
	}

	/**
	 * 説明テキストを表示します。<br>
	 * @param object 選択中の製品情報
	 * @return 入力中の説明文字列
	 */
	protected String createDescriptionText(Object object) {
		// The default returns an empty string, so the description stays blank unless a subclass
		// overrides this method.
		return "";
	};

	/**
	 * テーブルエリアを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 */
	protected void createTableArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 7;			// 左右空白
		layout.marginHeight = 7;		// 上下空白
		// marginBottom is added on top of marginHeight, so the bottom gap is 7 + 7 = 14 pixels,
		// against 7 at the top.
		layout.marginBottom = 7;		// 下部空白
		layout.horizontalSpacing = 7;	// 横ボタン間隔
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The table is created before the description, so it appears above it. descriptionText
		// stays null until createDescriptionArea runs, which is why the selection listener checks
		// for null.
		createTableViewer(composite);
		createDescriptionArea(composite);
	}

	/**
	 * テーブルビューワーを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 */
	protected void createTableViewer(Composite parent) {
		// SWT.MULTI allows several rows to be selected, but the listener below uses only the first
		// one.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// Columns are added before the input is set, so each column has its label provider when
		// the rows are filled.
		createTableViewerColumns(tableViewer);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);	// ヘッダー表示
		table.setLinesVisible(true);	// 罫線表示
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
	    gridData.widthHint = 580;
	    gridData.heightHint = 160;
		table.setLayoutData(gridData);
		tableViewer.setContentProvider(new ArrayContentProvider());
		// getObject is called once, here. ArrayContentProvider turns its array or collection into
		// the table rows.
		tableViewer.setInput(this.getObject());
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection gives a null first element, and that null is passed on to
				// createDescriptionText.
				StructuredSelection selection = (StructuredSelection)event.getSelection();

				if (descriptionText != null) {
					descriptionText.setText(createDescriptionText(selection.getFirstElement()));
				}
			}
		});
	}

	/**
	 * テーブルビューワーコラムを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 * @param title タイトル文字列
	 * @param width 列幅
	 * @return テーブルビューワーカラム
	 */
	protected TableViewerColumn createTableViewerColumn(TableViewer parent,
			String title, int width) {

		// Columns are left-aligned, and the user can resize them or drag their headers to reorder
		// them.
		final TableViewerColumn viewerColumn = new TableViewerColumn(parent, SWT.LEFT);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(width);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	/**
	 * ヘルプボタンを追加します。<br>
	 * @param parent ダイアログ親のコンポジット
	 * @return toolbar
	 */
	protected Control createHelpControl(Composite parent) {
		// The toolbar is added to the button bar, which is the parent passed in by TrayDialog.
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);

		((GridLayout)parent.getLayout()).numColumns++;
		toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		// ツールバーに手形のCursorを設定
		final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		toolbar.setCursor(cursor);
		toolbar.addDisposeListener(new DisposeListener() {
            @Override
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});

		ToolItem item = new ToolItem(toolbar, SWT.NONE);
		// The image and tooltip come from the shared JFace registries and are not owned here, so
		// they are not disposed.
		item.setImage(JFaceResources.getImage("dialog_help_image"));
		item.setToolTipText(JFaceResources.getString("helpToolTip")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Delegates to helpPressed, which does nothing here, so subclasses decide what
				// help to open.
				helpPressed();
			}
		});

		return toolbar;
	}

	/**
	 * ヘルプを表示します。<br>
	 * ヘルプボタンを押したときに呼び出されます。<br>
	 */
	protected void helpPressed() {
	}

	/**
	 * ヘルプを表示します。<br>
	 *
	 * @param pluginName プラグインID
	 * @param main 最初に開く文書であればTRUE
	 * @param docName ドキュメント名
	 */
	protected void showHelp(String pluginName, boolean main, String docName) {

		// The dialog's own shell is passed to Help.show.
		Help.show(getShell(), pluginName, main, docName);
	}
}
