/*
 * Builds a modeless JFace dialog that shows print-log statistics from a LogReportData in two tabs.
 * The report tab shows a total page count, four percentage rates with icon bars, and change
 * arrows. The list tab is a table of up to 100 log entries. The view is held in two fields:
 * choiceTerm (day, week or month, taken from the combo index) and choiceTime (how many periods
 * back). Every data getter is called with that pair. createDialogArea builds both tabs and then
 * calls setImageAndValue, which the combo and the back and forward buttons also call to refresh
 * the period text, numbers, bars and arrows.
 */
package com.velralio.gamelan.print.logreport.gui;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.ui.util.ResourceManager;
import com.velralio.gamelan.print.logreport.Messages;
import com.velralio.gamelan.print.logreport.data.LogListItem;
import com.velralio.gamelan.print.logreport.data.LogReportData;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * メインウィンドウクラス。<br/>
 */
public class ReportWindow extends Dialog {

	/** シェル */
	private final Shell shell;

	/** 印刷・設定ログレポートデータ */
	private final LogReportData reportData;

	/** 表示するデータの期間指定(日・週・月) */
	private int choiceTerm;
	/** 表示するデータの期間指定(現在・一つ前・二つ前) */
	private int choiceTime;

	/* COMBO設定値(期間指定)表示文字列 */
	private final String COMBO_TERM_DAY = Messages.getString("termcombo.choice.day");
	/**
	 * The combo receives these items in the order day, week, month, so positions 0, 1 and 2 are
	 * the indexes that setImageAndValue copies straight into choiceTerm.
	 */
	private final String COMBO_TERM_WEEK = Messages.getString("termcombo.choice.week");
	private final String COMBO_TERM_MONTH = Messages.getString("termcombo.choice.month");

	/* (ログ一覧用)Yes/No */
	private final String YES = Messages.getString("list.yes");
	/**
	 * getDisplay returns YES or NO for the color, duplex and nup columns of the log list, based on
	 * each entry's boolean flags.
	 */
	private final String NO = Messages.getString("list.no");

	/*
	 * イメージファイル指定
	 */
	/* ドリームアイコン */
    private static final String IMAGE_DIR = "images\\";
	/**
	 * These are the filled and dimmed icons for the duplex, nup and reduce rows; setGraphImage
	 * shows the filled one at lit positions and the dimmed one elsewhere.
	 */
	private static final String GRAPH_FILL_IMAGE = IMAGE_DIR + "Log_Eco.png";
	private static final String GRAPH_EMPTY_IMAGE = IMAGE_DIR + "Log_Eco_D.png";
	/* 増減矢印画像 */
	private static final String UP_ARROW_IMAGE = IMAGE_DIR + "Log_Up.png";
	/**
	 * setChangeRateImage picks one of these by the sign of a difference: positive gives up,
	 * negative gives down, zero gives flat.
	 */
	private static final String DOWN_ARROW_IMAGE = IMAGE_DIR + "Log_Dn.png";
	private static final String FLAT_ARROW_IMAGE = IMAGE_DIR + "Log_Eq.png";
	/* 期間変更ボタン(戻る・進む)用画像 */
	private static final String NEXT_ARROW_IMAGE = IMAGE_DIR + "Log_Next.png";
	private static final String PREV_ARROW_IMAGE = IMAGE_DIR + "Log_Prev.png";
	/* カラー・モノセンスバー用画像 */
	private static final String COLOR_BAR_FILL_LEFT = IMAGE_DIR + "Log_Bar_S1.png";
	/**
	 * These are the left, center and right pieces of the color bar; setGraphImage uses the left
	 * pair for block 0, the right pair for block 9 and the center pair for every block in between.
	 */
	private static final String COLOR_BAR_FILL_CENTER = IMAGE_DIR + "Log_Bar_S2.png";
	private static final String COLOR_BAR_FILL_RIGHT = IMAGE_DIR + "Log_Bar_S3.png";
	private static final String COLOR_BAR_EMPTY_LEFT = IMAGE_DIR + "Log_BarGy1.png";
	private static final String COLOR_BAR_EMPTY_CENTER = IMAGE_DIR + "Log_BarGy2.png";
	private static final String COLOR_BAR_EMPTY_RIGHT = IMAGE_DIR + "Log_BarGy3.png";

	/*
	 * 「印刷ログ」のレポート表示GUI表示要素を保持する
	 */
	/* 「レポート作成期間」表示ラベル */
	Text termText;
	/* レポート作成期間設定コンボ */
	Combo termCombo;
	/* 「印刷枚数（通算）」表示ラベル */
	Label totalPageValue;
	/* 「カラー出力率」数値表示ラベル */
	Label colorRateValue;
	/* 「両面印刷率」数値表示ラベル */
	Label duplexRateValue;
	/* 「集約印刷率」数値表示ラベル */
	Label nupRateValue;
	/* 「縮小印刷率」数値表示ラベル */
	Label reduceRateValue;
	/* 期間戻るスイッチ */
	Button termBackButton;
	/* 期間進むスイッチ */
	Button termForwardButton;
	/* 増減矢印表示ラベル */
	Label totalCountChangeRate;
	/**
	 * The arrow labels for the color, duplex, nup and reduce rows are each created by
	 * makeChangeRateLabel and redrawn by setChangeRates.
	 */
	Label colorChangeRate;
	Label duplexChangeRate;
	Label nupChangeRate;
	Label reduceChangeRate;
	/* カラー率センスバー */
	Label[] colorGraph = new Label[10];
	/* 両面印刷率センスバー */
	Label[] duplexGraph = new Label[5];
	/* 集約印刷率センスバー */
	Label[] nupGraph = new Label[5];
	/* 縮小印刷率センスバー */
	Label[] reduceGraph = new Label[5];

	/** クラスローダへの参照 */
	ClassLoader myClassLoader;

	/**
	 * コンストラクタ。<br/>
	 *
	 * @param shell Window親シェル
	 * @param reportData 印刷・設定ログレポートデータ
	 * @param locationService ロケーションサービスフレームワーク
	 */
	public ReportWindow(final Shell shell, final LogReportData reportData, final LocationService locationService) {
		/* スーパークラスのコンストラクタ呼び出し(親シェル保持/指定) */
		super(shell);

		/* シェル保持 */
		this.shell = shell;

		/* 印刷・設定ログレポートデータ保持 */
		this.reportData = reportData;

		/* レポート作成期間初期化(週/現在) */
		choiceTerm = LogReportData.TERM_WEEK;
		// The back button increments this value and the forward button decrements it, within
		// TIME_NOW to TIME_BEFORE_2, so larger values mean older periods; a change of term kind in
		// the combo resets it to TIME_NOW.
		choiceTime = LogReportData.TIME_NOW;

		/* クラスローダへの参照 */
		myClassLoader = this.getClass().getClassLoader();

		/* ToDo: ロケーションサービスの扱い? */
	}

	/**
	 * SWTダイアログのシェル設定を行う。<br/>
	 * このメソッドはオーバーライド可能。
	 *
	 * @param newShellStyle newShellStyle 新規のシェルスタイル (SWT.*)
	 */
	@Override
	protected void setShellStyle(final int newShellStyle) {
		/* Super クラスのメソッドコール(モードレスにする) */
		super.setShellStyle(newShellStyle & (~SWT.APPLICATION_MODAL) | SWT.MODELESS);
	}

	/**
	 * SWTダイアログのシェル設定を行う。<br/>
	 * このメソッドはオーバーライド可能。
	 *
	 * @param newShell 新規のシェル
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		/* Super クラスのメソッドコール */
		super.configureShell(newShell);

		/* ダイアログアイコン設定 */
		newShell.setImage(ResourceManager.getImage(this.myClassLoader, "images/Menu_Log.png"));

		/* ダイアログタイトル設定 */
		newShell.setText(Messages.getString("window.title"));
	}

	/**
	 * ボタンバーのボタンを作成する。<br/>
	 * このメソッドはオーバーライド可能。
	 *
	 * @param parent ボタンバーの親コンポジット
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		/* OKボタンを作成し親に追加する */
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {

		/* Super クラスのメソッドコール */
		Composite area = (Composite) super.createDialogArea(parent);

		/* レイアウトマネージャを設定する(GridLayout) */
		final GridLayout areaGridLayout = new GridLayout(1, false);
		// A single column lets the tab folder below take the whole dialog area.
		area.setLayout(areaGridLayout);

		/* グローバルコンポジットを作成する(全体タブ) */
		TabFolder globalCompo = new TabFolder(area, SWT.NONE);
		final GridData globalCompoGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		// The tabs must be built before setImageAndValue runs, because it reads termCombo,
		// termText and the graph labels that the report tab creates; calling it earlier would
		// reach fields that are still null.
		globalCompo.setLayoutData(globalCompoGridData);

		/* 「レポート表示」タブを作成してグローバルコンポジットに追加する(レポート表示タブ) */
		createTabReport(globalCompo);

		/* 「ログ一覧」タブを作成してグローバルコンポジットに追加する(ログ一覧タブ) */
		createTabList(globalCompo);

		/* 印刷・設定ログレポートデータの内容に基づいて画像・数値をダイアログに設定する */
		setImageAndValue();

		return area;
	}

	/**
	 * 「レポート表示」タブを作成する。<br/>
	 * @param parent parentタブ
	 *
	 * @return tab 作成したタブ
	 */
	private TabItem createTabReport(TabFolder parent) {
		/* タブアイテムを作成し親に追加する */
		final TabItem tab = new TabItem(parent, SWT.NONE);

		/* タブのラベルを設定する */
		tab.setText(Messages.getString("tabReport.title"));

		/* タブに設定するコンポジットを作成する */
		Composite compo = new Composite(parent, SWT.NONE);

		/* レイアウトを設定する(GridLayout) */
		final GridLayout tabReportGridLayout = new GridLayout(1, false);
		// The report tab gets margins of 18 pixels top and bottom and 20 pixels left and right.
		tabReportGridLayout.marginHeight = 18;
		tabReportGridLayout.marginWidth = 20;
		compo.setLayout(tabReportGridLayout);

		/* 印刷履歴エリア作成(期間表示・選択任意変更) */
		makeInputArea(compo);

		/* 印刷履歴エリア作成(各印刷実績表示) */
		makeGraphArea(compo);

		/* タブのコントールにコンポジットを設定する */
		tab.setControl(compo);

		return tab;
	}


	/**
	 * 期間表示・選択任意変更エリアを作成する。<br/>
	 * @param parent parent エリアに対するコンポジット
	 */
	private void makeInputArea(Composite parent) {
		/* 上下エリアグループを作成してタブのコントールまたはタブをテナントとしているコンポジットとして親に追加する */
		final Composite inputAreaCompo = new Composite(parent, SWT.NONE);

		/* 印刷量グラフエリアオプションを設定する */
		final GridData inputAreaCompoGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		inputAreaCompoGridData.minimumHeight = 60;
		inputAreaCompo.setLayoutData(inputAreaCompoGridData);

		/* レイアウトを設定する(GridLayout) */
		final GridLayout inputAreaGridLayout = new GridLayout(5, false);
		// The grid has five columns. The title label spans all five on the first row. The second
		// row holds the period text, back button, forward button, setting label and combo, one per
		// column.
		inputAreaGridLayout.marginHeight = 0;
		inputAreaGridLayout.marginWidth = 0;
		inputAreaGridLayout.horizontalSpacing = 1;
		inputAreaGridLayout.verticalSpacing = 2;
		inputAreaCompo.setLayout(inputAreaGridLayout);

		/* 「レポート作成期間」表示ラベルを作成して上側エリアに追加する */
		final Label termLabel = new Label(inputAreaCompo, SWT.LEFT);
		termLabel.setText(Messages.getString("term.title"));

		/* 「レポート作成期間」表示ラベルオプションを設定する */
		final GridData termLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		termLabelGridData.horizontalSpan = 5;
		termLabel.setLayoutData(termLabelGridData);

		/* 「期間」テキストを作成して上側エリアに追加する */
		termText = new Text(inputAreaCompo, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
		// The period text starts with the initial week and current choice; setImageAndValue
		// rewrites it on every refresh.
		termText.setText(reportData.getTermString(choiceTerm, choiceTime));

		/* 「期間」テキストオプションを編集する(String1Text) */
		final GridData termTextOneGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		termTextOneGridData.minimumWidth = 168;
		termText.setLayoutData(termTextOneGridData);

		/* 進む／戻るスイッチを上側エリアに追加する */
		termBackButton = new Button(inputAreaCompo, SWT.NONE);
		// The back button is created before the forward button, so back takes the second column of
		// the row and forward the third.
		termForwardButton = new Button(inputAreaCompo, SWT.NONE);

		/* 進む／戻るスイッチオプションを編集する */
		final GridData termBFGridData = new GridData();
		// Both buttons share this one GridData instance, so changing the 40-pixel width hint
		// resizes both.
		termBFGridData.widthHint = 40;
		termBackButton.setLayoutData(termBFGridData);
		/* 戻るボタンアイコン(左矢印)をセット */
		termBackButton.setImage(ResourceManager.getImage(this.myClassLoader,
				PREV_ARROW_IMAGE));

		termForwardButton.setLayoutData(termBFGridData);
		/* 進むボタンアイコン(右矢印)をセット */
		termForwardButton.setImage(ResourceManager.getImage(this.myClassLoader,
				NEXT_ARROW_IMAGE));

		/* 「レポート作成期間」設定ラベルを作成して上側エリアに追加する */
		final Label termSettingLabel = new Label(inputAreaCompo, SWT.RIGHT);
		// The label is right-aligned and grabs spare width, so its text sits against the combo
		// that follows it.
		termSettingLabel.setText(Messages.getString("termsetting.title"));

		/* 「レポート作成期間」設定ラベルオプションを設定する */
		final GridData termSettingLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		termSettingLabel.setLayoutData(termSettingLabelGridData);

		/* レポート作成期間設定コンボを作成して上側エリアに追加する */
		termCombo = new Combo(inputAreaCompo, SWT.READ_ONLY);
		/* リストを追加する(日/週/月) */
		termCombo.add(COMBO_TERM_DAY);
		termCombo.add(COMBO_TERM_WEEK);
		termCombo.add(COMBO_TERM_MONTH);
		/*
		 * リストの選択項目を設定する
		 */
		termCombo.select(choiceTerm);

		/* レポート作成期間設定コンボオプションを設定する */
		final GridData termComboGridData = new GridData();
		termComboGridData.widthHint= 80;
		termCombo.setLayoutData(termComboGridData);

		/* カテゴリコンボコントロールのウィジットSelectedリスナーを設定する */
		termCombo.addSelectionListener(new SelectionAdapter() {

			// Any pick triggers a full refresh. setImageAndValue sees that the index differs from
			// choiceTerm and resets the period to TIME_NOW. Picking the item that is already shown
			// keeps the current period.
			@Override
			public void widgetSelected(final SelectionEvent event) {
				/* 印刷ログデータの内容に基づいてレポート作成期間ラベル・進む／戻るスイッチ状態・画像・数値を設定する */
				setImageAndValue();
			}

		});


		/* 戻るスイッチコントロールのWidgetSelectedリスナーを設定する */
		termBackButton.addSelectionListener(new SelectionAdapter() {
			// Back moves one period older and stops at TIME_BEFORE_2. At that limit a click still
			// refreshes the display but leaves choiceTime unchanged.
			@Override
			public void widgetSelected(final SelectionEvent event) {
				/* 期間指定初期位置Window(現在) */
				if(choiceTime < LogReportData.TIME_BEFORE_2)
					choiceTime++;

				/* 印刷ログデータの内容に基づいてレポート作成期間ラベル・進む／戻るスイッチ状態・画像・数値を設定する */
				setImageAndValue();
			}
		});

		/* 進むスイッチコントロールのWidgetSelectedリスナーを設定する */
		termForwardButton.addSelectionListener(new SelectionAdapter() {
			// Forward moves one period newer and stops at TIME_NOW, mirroring the back button.
			@Override
			public void widgetSelected(final SelectionEvent event) {
				/* 期間指定初期位置Window(最新) */
				if(choiceTime > LogReportData.TIME_NOW)
					choiceTime--;

				/* 印刷ログデータの内容に基づいてレポート作成期間ラベル・進む／戻るスイッチ状態・画像・数値を設定する */
				setImageAndValue();
			}
		});

		/* 期間表示・選択任意変更エリアのコンポジットをパックする */
		inputAreaCompo.pack();
	}


	/**
	 * 各印刷実績表示エリアを作成する。<br/>
	 * @param parent parentタブ
	 */
	private void makeGraphArea(Composite parent) {

		/* 印刷量表示エリア */
    	/* 上下エリアグループを作成する(graphAreaCompo) */
		final Composite graphAreaCompo = new Composite(parent, SWT.NONE);
		/* graphAreaCompoオプションを設定する */
		final GridData graphAreaCompoGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		graphAreaCompo.setLayoutData(graphAreaCompoGridData);

		/* レイアウトを設定する(GridLayout) */
		final GridLayout graphAreaGridLayout = new GridLayout(8, false);
		// The grid has eight columns, and every row must fill exactly eight cells. The total row
		// has a title, a value spanning 6 and an arrow. The color row has a title, a value, a bar
		// composite spanning 5 and an arrow. Each other rate row has a title, a value, five icon
		// labels and an arrow.
		graphAreaGridLayout.verticalSpacing = 14;
		graphAreaGridLayout.horizontalSpacing = 12;
		graphAreaGridLayout.marginHeight = 0;
		graphAreaGridLayout.marginLeft = 20;
		graphAreaGridLayout.marginRight = 30;
		graphAreaCompo.setLayout(graphAreaGridLayout);

		/* 「印刷枚数（通算）」表示ラベルを作成して上側エリアに追加する */
		final Label totalCountLabel = new Label(graphAreaCompo, SWT.NONE);
		totalCountLabel.setText(Messages.getString("totalcount.title"));

		/* 「印刷枚数（通算）」表示ラベルオプションを設定する */
		final GridData totalCountLabelGridData = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		// The titles in this column share a minimum width of 116 pixels, the same as in
		// makeRateLineTitle, so the values that follow start in one column.
		totalCountLabelGridData.minimumWidth = 116;
		totalCountLabel.setLayoutData(totalCountLabelGridData);

		/* 「印刷枚数（通算）」数値表示ラベルを作成して上側エリアに追加する */
		totalPageValue = new Label(graphAreaCompo, SWT.NONE);

		/* 「印刷枚数（通算）」数値表示ラベルオプションを設定する */
		final GridData totalPageGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				true);
		// A span of 6 covers the value, bar and icon cells of the rows below, which keeps the
		// arrow in the last column.
		totalPageGridData.horizontalSpan = 6;
		totalPageValue.setLayoutData(totalPageGridData);

		/* 「印刷枚数（通算）」変化矢印ラベルを上側エリアに追加する */
		totalCountChangeRate = makeChangeRateLabel(graphAreaCompo);


		/* 「カラー率」表示ラベルを作成して上側エリアに追加する */
		final Label colorLabel = new Label(graphAreaCompo, SWT.NONE);
		colorLabel.setText(Messages.getString("color.title"));

		/* 「カラー率」表示ラベルオプションを編集する */
		final GridData colorLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		colorLabelGridData.minimumWidth = 116;
		colorLabel.setLayoutData(colorLabelGridData);

		/* 「カラー率」数値表示ラベルを作成して上側エリアに追加する */
		colorRateValue = new Label(graphAreaCompo, SWT.NONE);

		/* 「カラー率」数値表示ラベルオプションを設定する */
		final GridData colorRateValueGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		// The 42-pixel minimum matches makeRateLineValue, so all percentage values get the same
		// column width.
		colorRateValueGridData.minimumWidth = 42;
		colorRateValue.setLayoutData(colorRateValueGridData);

		/* 「カラー率」カラー率センスバーを作成してｎ上側エリアに追加しする */
		colorGraph = makeRateBarGraph(graphAreaCompo, colorGraph.length);

		/* 「カラー率」変化矢印ラベルを上側エリアに追加する */
		colorChangeRate = makeChangeRateLabel(graphAreaCompo);


		/* 「両面印刷率」表示ラベルを作成して上側エリアに追加する */
		makeRateLineTitle(graphAreaCompo, Messages.getString("duplex.title"));

		/* 「両面印刷率」数値表示ラベルを作成して上側エリアに追加する */
		duplexRateValue = makeRateLineValue(graphAreaCompo);

		/* 「両面印刷率」両面率センスバーを作成して上側エリアに追加する */
		duplexGraph = makeRateLineGraph(graphAreaCompo, duplexGraph.length);

		/* 「両面印刷率」変化矢印ラベルを上側エリアに追加する */
		duplexChangeRate = makeChangeRateLabel(graphAreaCompo);


		/* 「集約印刷率」表示ラベルを作成して上側エリアに追加する */
		makeRateLineTitle(graphAreaCompo, Messages.getString("nup.title"));

		/* 「集約印刷率」数値表示ラベルを作成して上側エリアに追加する */
		nupRateValue = makeRateLineValue(graphAreaCompo);

		/* 「集約印刷率」集約率センスバーを作成して上側エリアに追加する */
		nupGraph = makeRateLineGraph(graphAreaCompo, nupGraph.length);

		/* 「集約印刷率」変化矢印ラベルを上側エリアに追加する */
		nupChangeRate = makeChangeRateLabel(graphAreaCompo);


		/* 「縮小印刷率」表示ラベルを作成して上側エリアに追加する */
		makeRateLineTitle(graphAreaCompo, Messages.getString("reduce.title"));

		/* 「縮小印刷率」数値表示ラベルを作成して上側エリアに追加する */
		reduceRateValue = makeRateLineValue(graphAreaCompo);

		/* 「縮小印刷率」縮小率センスバーを作成して上側エリアに追加する */
		reduceGraph = makeRateLineGraph(graphAreaCompo, reduceGraph.length);

		/* 「縮小印刷率」変化矢印ラベルを上側エリアに追加する */
		reduceChangeRate = makeChangeRateLabel(graphAreaCompo);


		/* 印刷・設定ログレポートデータの内容に基づいて各印刷量変化率表示矢印を設定する */
		setChangeRates();

		/* 変化率説明文ラベルを作成して下側エリアに追加する */
		final Label graphHelpLabel = new Label(parent, SWT.RIGHT);
		// The explanation label is added to parent, the tab composite, not to the eight-column
		// grid, so it sits on its own row below the graph area.
		final GridData graphHelpLabelGridData = new GridData(GridData.FILL_BOTH);
		graphHelpLabel.setText(Messages.getString("changerate.title"));
		// A negative indent of 2 pixels draws the label slightly up toward the grid.
		graphHelpLabelGridData.verticalIndent = -2;
		graphHelpLabel.setLayoutData(graphHelpLabelGridData);

		/* 印刷グラフエリアのコンポジットをパックする */
		graphAreaCompo.pack();
	}

	/**
	 * 印刷量変化率表示ラベルを生成する。<br/>
	 * @param parent parentエリアに対するコンポジット
	 * @return 変化率矢印表示ラベル
	 */
	private Label makeChangeRateLabel(Composite parent) {
		final Label changeRateLabel = new Label(parent, SWT.NONE);
		changeRateLabel.setSize(new Point(30, 24));
		final GridData changeRateLabelGridData = new GridData();
		// A 34-pixel left indent moves each arrow away from the cell before it in its row.
		changeRateLabelGridData.horizontalIndent = 34;
		changeRateLabel.setLayoutData(changeRateLabelGridData);

		return changeRateLabel;
	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいてレポート作成期間ラベル・進む／戻るスイッチ状態・画像・数値を設定する。<br/>
	 */
	private void setImageAndValue() {
		/* 期間種別が変更された場合は現在の期間に戻す */
		if(choiceTerm != termCombo.getSelectionIndex()) {
			// The combo index becomes the new term, and the period returns to the newest one, so
			// switching term kinds always starts at the current period. Example: showing week two
			// periods back and then picking month shows the current month.
			choiceTerm = termCombo.getSelectionIndex();
			choiceTime = LogReportData.TIME_NOW;
		}
		/* 指定期間に基づくレポート期間表示 */
		termText.setText(reportData.getTermString(choiceTerm, choiceTime));

		/* 戻るスイッチは一時無効(上限) */
		if (choiceTime == LogReportData.TIME_BEFORE_2) {
			/* ToDo: 無効化 */
		}
		/* 進むスイッチは一時無効(下限) */
		if (choiceTime == LogReportData.TIME_NOW) {
			/* ToDo: 無効化 */
		}

		/* 各印刷実績数値表示更新 */
		setDisplayValue(totalPageValue, reportData.getTotalCount(choiceTerm, choiceTime));
		// Each getter gets the same (choiceTerm, choiceTime) pair. The four rates are shown as
		// whole numbers followed by a percent sign.
		setDisplayRateValue(colorRateValue, reportData.getColorRate(choiceTerm, choiceTime));
		setDisplayRateValue(duplexRateValue, reportData.getDuplexRate(choiceTerm, choiceTime));
		setDisplayRateValue(nupRateValue, reportData.getNupRate(choiceTerm, choiceTime));
		setDisplayRateValue(reduceRateValue, reportData.getReduceRate(choiceTerm, choiceTime));

		/* 各印刷実績グラフ表示更新 */
		setGraphImage(colorGraph, reportData.getColorRate(choiceTerm, choiceTime), true);
		// The same rates drive the bars; only the color bar uses the three-piece bar images, while
		// the other rows use the icon pair.
		setGraphImage(duplexGraph, reportData.getDuplexRate(choiceTerm, choiceTime), false);
		setGraphImage(nupGraph, reportData.getNupRate(choiceTerm, choiceTime), false);
		setGraphImage(reduceGraph, reportData.getReduceRate(choiceTerm, choiceTime), false);

		/* 各印刷実績変化率表示更新 */
		setChangeRates();

	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいて各印刷量変化率表示矢印を更新する。<br/>
	 */
	private void setChangeRates() {
		/* 各印刷実績変化係数表示更新(値は昇順か降順かの為-) */
		setChangeRateImage(totalCountChangeRate, -reportData.getTotalCountDifference(choiceTerm, choiceTime));
		setChangeRateImage(colorChangeRate, -reportData.getColorRateDifference(choiceTerm, choiceTime));
		// The total and color calls above negate their difference, so for them a negative value
		// from the data shows the up arrow. These three pass the difference with its sign
		// unchanged.
		setChangeRateImage(duplexChangeRate, reportData.getDuplexRateDifference(choiceTerm, choiceTime));
		setChangeRateImage(nupChangeRate, reportData.getNupRateDifference(choiceTerm, choiceTime));
		setChangeRateImage(reduceChangeRate, reportData.getReduceRateDifference(choiceTerm, choiceTime));
	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいて各印刷量の数値表示を更新する。<br/>
	 */
	private void setDisplayValue(Label label, int rate) {
		/* 数値型を文字列型にして表示 */
		label.setText(String.valueOf(rate));
	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいて各印刷実績量の数値表示を更新する。<br/>
	 */
	private void setDisplayRateValue(Label label, int rate) {
		/* 数値型を文字列型にして%表記で表示 */
		label.setText(String.valueOf(rate) + "%" );
	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいて各印刷実績量のグラフ表示を更新する。<br/>
	 * 表示幅：範囲0～100を画像グラフ数で割った要素数分
	 */
	private void setGraphImage(Label[] graph, int rate, boolean isColor) {

		/* 点灯対象アイコンの数 */
		int lightNum = (int) Math.ceil((double) rate / (100/graph.length));

		/* 該当アイコン範囲内のみ点灯し、他は非点灯 */
		for(int i = 0; i < graph.length; i++) {

			/* 点灯用/非点灯用画像引数 */
			String fillImage, emptyImage;
			/* カラーの場合はセンスバーのイメージを設定する */
			if(isColor) {
				// Block 0 and block 9 get the end pieces. With the ten labels made by
				// makeRateBarGraph, these are the first and last blocks of the color bar.
				switch(i){
				case 0:/* 先頭ブロック */
					fillImage = COLOR_BAR_FILL_LEFT;
					emptyImage = COLOR_BAR_EMPTY_LEFT;
					break;
				case 9:/* 末尾ブロック */
					fillImage = COLOR_BAR_FILL_RIGHT;
					emptyImage = COLOR_BAR_EMPTY_RIGHT;
					break;
				default:/* 中間ブロック */
					fillImage = COLOR_BAR_FILL_CENTER;
					emptyImage = COLOR_BAR_EMPTY_CENTER;

				}
			/* カラー表示以外はドリームアイコンで表示する */
			} else {
				/* Eco3 */
				fillImage = GRAPH_FILL_IMAGE;
				// Rows other than color use the same icon pair at every position.
				emptyImage = GRAPH_EMPTY_IMAGE;
			}

			/* 点灯対象エリアの場合 */
			if (i < lightNum) {
				// A position is lit when its index is below lightNum = ceil(rate / (100 /
				// length)), where 100 / length is integer division. With five icons the step is
				// 20, so 35% gives ceil(1.75) = 2 lit icons. The ten-block bar has a step of 10,
				// so 35% lights 4 blocks. A rate of 0 lights none and 100 lights all.
				graph[i].setImage(ResourceManager.getImage(this.myClassLoader,
						fillImage));
			/* 非点灯対象エリアの場合 */
			} else {
				// Every label gets an image on each call, so icons that were lit earlier go dim
				// again when the rate drops.
				graph[i].setImage(ResourceManager.getImage(this.myClassLoader,
						emptyImage));
			}
			// pack resizes the label to fit the image it just received.
			graph[i].pack();
		}
	}

	/**
	 * 印刷・設定ログレポートデータの内容に基づいて各印刷量の変化率表示を更新する。<br/>
	 */
	private void setChangeRateImage(Label changeRate, int difference) {
		/* 差分値の符号に基づいて画像指定 */
		String arrow;
		// Only the sign of the difference is used, so a difference of 1 and one of 500 both show
		// the up arrow.
		if(difference > 0) {
			arrow = UP_ARROW_IMAGE;
		} else if (difference < 0) {
			arrow = DOWN_ARROW_IMAGE;
		} else {
			arrow = FLAT_ARROW_IMAGE;
		}
		/* 変化率ラベルに画像を設定する */
		changeRate.setImage(ResourceManager.getImage(this.myClassLoader, arrow));
	}

	/**
	 * 単一ライン「○○印刷率」を作成する。<br/>
	 * @param parent parentエリアに対するコンポジット
	 * @param title Label表示文字列
	 */
	private void makeRateLineTitle(Composite parent, String title) {
		/* 「○○印刷率」表示ラベルを作成して上側エリアに追加する */
		final Label rateTitleLabel = new Label(parent, SWT.NONE);
		rateTitleLabel.setText(title);

		/* 「○○印刷率」表示ラベルオプションを設定する */
		final GridData rateTitleLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		rateTitleLabelGridData.minimumWidth = 116;
		rateTitleLabel.setLayoutData(rateTitleLabelGridData);
	}

	/**
	 * 単一ライン「○○印刷率」用の数値表示ラベルを生成する。<br/>
	 * @param parent parentエリアに対するコンポジット
	 * @return 印刷率表示ラベル
	 */
	private Label makeRateLineValue(Composite parent) {
		/* 「○○印刷率」数値表示ラベルを作成して上側エリアに追加する */
		final Label rateValueLabel = new Label(parent, SWT.NONE);

		/* 「○○印刷率」数値表示ラベルオプションを設定する */
		final GridData rateValueLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		rateValueLabelGridData.minimumWidth = 42;
		rateValueLabel.setLayoutData(rateValueLabelGridData);

		return rateValueLabel;
	}


	/**
	 * 単一ライン「○○印刷率」用の各印刷率グラフを生成する。<br/>
	 * 枚数：引数
	 * @param parent parentエリアに対するコンポジット
	 * @param lineNum グラフのアイコン数
	 * @return 各印刷率グラフ
	 */
	private Label[] makeRateLineGraph(Composite parent, int lineNum) {

		/* 印刷グラフオブジェクトを指定行数分作成 */
		Label[] rateGraphs = new Label[lineNum];
		// The labels are 24 pixels square and go straight into the parent grid, one column each,
		// which fills the five icon cells of the row.
		Point icon = new Point(24, 24);

		/* 各印刷率グラフを作成してエリアに追加する */
		for(int i = 0; i < lineNum; i++) {
			rateGraphs[i] = new Label(parent, SWT.NONE);
			rateGraphs[i].setSize(icon);
		}

		/* 各印刷率センスバーグラフに画像を設定(デフォルト:両面) */
		setGraphImage(rateGraphs, reportData.getDuplexRate(choiceTerm, choiceTime), false);

		// The starting images use the duplex rate, whichever row this is. setImageAndValue, which
		// runs at the end of createDialogArea, then redraws each row with its own rate.
		return rateGraphs;
	}

	/**
	 * カラー・モノ印刷率センスグラフを生成する。<br/>
	 * @param parent parentエリアに対するコンポジット
	 * @param lineNum グラフのブロック数
	 * @return カラー率センスバー
	 */
	private Label[] makeRateBarGraph(Composite parent, int lineNum) {

		/* 「カラー率」カラー率センスバーコンポジットを作成して上側エリアに追加する */
		final Composite colorBarCompo = new Composite(parent, SWT.NONE);
		/* 「カラー率」カラー率センスバーコンポジットオプションを設定する */
		final GridData colorBarCompoGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		// The bar gets its own composite spanning five columns of the graph grid, so its blocks
		// take the place that the five icons occupy in the other rows.
		colorBarCompoGridData.minimumHeight = 24;
		colorBarCompoGridData.minimumWidth = 160;
		colorBarCompoGridData.horizontalIndent = 2;
		colorBarCompoGridData.verticalIndent = 4;
		colorBarCompoGridData.horizontalSpan = 5;
		colorBarCompo.setLayoutData(colorBarCompoGridData);
		/* レイアウトを設定する(GridLayout) */
		final GridLayout colorBarCompoGridLayout = new GridLayout(10, false);
		colorBarCompoGridLayout.marginHeight = 0;
		colorBarCompoGridLayout.marginWidth = 0;
		colorBarCompoGridLayout.horizontalSpacing = 0;
		colorBarCompoGridLayout.verticalSpacing = 0;
		colorBarCompo.setLayout(colorBarCompoGridLayout);

		/* カラー率センスバーを生成して上側エリアに追加する */
		Point icon = new Point(16, 16);
		/* カラー率センスバーオプションを編集 */
		GridData colorGraphGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		// One GridData instance is shared by every block and anchors each block to the top of its
		// cell.
		colorGraphGridData.horizontalIndent = 0;
		colorGraphGridData.verticalIndent = 0;

		/* 各印刷率グラフを作成してエリアに追加する */
		Label[] rateGraphs = new Label[lineNum];
		for(int i = 0; i < lineNum; i++) {
			rateGraphs[i] = new Label(colorBarCompo, SWT.NONE);
			rateGraphs[i].setSize(icon);
			rateGraphs[i].setLayoutData(colorGraphGridData);
		}
		/* カラー率センスバーに画像をを設定する */
		setGraphImage(rateGraphs, reportData.getColorRate(choiceTerm, choiceTime), true);

		// As with the other rows, setImageAndValue later redraws these blocks for the chosen
		// period.
		return rateGraphs;
	}

	/**
	 * 「ログ一覧」タブを作成する。<br/>
	 * @param parent parentテーブル
	 * @return tab 作成したタブ
	 */
	private TabItem createTabList(TabFolder parent) {
		/* タブアイテムを作成し親に追加する */
		final TabItem tab = new TabItem(parent, SWT.NONE);

		/* タブのラベルを設定する */
		tab.setText(Messages.getString("tabList.title"));

		/* タブに設定するコンポジットを作成する */
		Composite compo = new Composite(parent, SWT.NONE);
		final GridData compoGridData = new GridData(GridData.FILL_BOTH);
		compoGridData.horizontalAlignment = SWT.CENTER;
		compoGridData.verticalAlignment = SWT.CENTER;
		compo.setLayoutData(compoGridData);

		/* レイアウトを設定する(GridLayout) */
		final GridLayout compoGridLayout = new GridLayout(1, false);
		compo.setLayout(compoGridLayout);

		/* テーブル含むコンポジットを作成しタブ親に追加する */
		Table table = new Table(compo, SWT.MULTI | SWT.BORDER);

		// The table fills its cell but is centered horizontally, with a height hint of 300 pixels.
		final GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		tableGridData.horizontalAlignment = SWT.CENTER;
		tableGridData.heightHint = 300;
		table.setLayoutData(tableGridData);

		// The columns and rows are added before pack, so the composite is sized around the filled
		// table.
		createLogTable(table);

		/* コンポジットをパックする */
		compo.pack();

		/* タブのコントールにコンポジットを設定する */
		tab.setControl(compo);

		return tab;
	}

	/**
	 * ログ一覧テーブル生成。<br/>
	 * @param table parentテーブル
	 */
	private void createLogTable(Table table) {
		/* このテーブルをヘッダ有で作成する */
		table.setHeaderVisible(true);
		table.setSize(480, 300);
		// titles holds message keys, not text; each key is looked up through Messages. titles and
		// widths must keep the same length and order as the seven values built for each row below.
		String[] titles = { "list.title.date", "list.title.job", "list.title.pagenum",
				"list.title.printer", "list.title.color", "list.title.duplex", "list.title.nup" };
		int[] widths = { 120, 100, 50, 100, 50, 40, 40};

		/* 対象「ログ一覧」テーブル列数作成 */
		for(int i = 0; i < titles.length; i++) {
			/* 7列の幅資格を行う */
			TableColumn column;
			/* 数値のみ右揃えにする */
			if(i == 2){
				// Only column 2, the page count, is right-aligned.
				column = new TableColumn(table, SWT.RIGHT);
			} else {
				column = new TableColumn(table, SWT.LEFT);
			}
			column.setText(Messages.getString(titles[i]));
			column.setWidth(widths[i]);
		}

		/* 新しいテーブルアイテムを設定する */
		final LogListItem[] items = reportData.getLogList();
		/* 最大表示行数：100 */
		for(int i = 0; i < items.length && i < 100; i++) {
			// At most the first 100 entries returned by getLogList are shown; an empty array
			// leaves only the header row.
			final TableItem tableItem = new TableItem(table, SWT.NONE);
			// The values must follow the order of titles: date, job, page count, printer, then the
			// color, duplex and nup flags as YES or NO.
			final String[] columnValues = { items[i].getDateString(),  items[i].getJob(), String.valueOf(items[i].getPaperCount()), items[i].getPrinter(),
					getDisplay(items[i].isColor()), getDisplay(items[i].isDuplex()), getDisplay(items[i].isNup())};
			// Passing an array fills one cell per column, in order.
			tableItem.setText(columnValues);
		}
	}

	/* (No Java Doc) */
	private String getDisplay(boolean value) {
		if(value) {
			return YES;
		} else {
			return NO;
		}
	}

}
