/*
 * Combo field editor for choosing a destination printer, where item 0 is a placeholder prompt.
 * initialize compares the stored preference with the detected printer names. If the stored printer
 * is among them, the placeholder is removed; otherwise item 0 is selected, a warning is shown, and
 * a listener removes the placeholder once a real printer is chosen. performDefaultsBefore puts the
 * placeholder back and performDefaultsAfter removes it again. The flag isDummyItemRemoved keeps
 * the listener from removing item 0 a second time.
 */
package com.velralio.gamelan.print.util.preference;

import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.preference.CommonComboFieldEditor;
import com.velralio.gamelan.print.util.Activator;
import com.velralio.gamelan.print.util.Messages;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * 宛先プリンター選択用のコンボボックスフィールドエディターです。<br/>
 */
public class CommonPrinterEditor extends CommonComboFieldEditor {

    /** 宛先プリンター選択のワーニングメッセージ */
    public static final String MESSAGE_SELECT_PRINTER = Messages.getString("message.selectPrinter");

    /** 宛先プリンター検知errorメッセージ */
    public static final String MESSAGE_CANNOT_FIND_PRINTER = Messages.getString("message.cannotFindPrinter");

    /** 空コンボボックス */
    public static final String[][] EMPTY_ENTRY = new String[][] { { MESSAGE_CANNOT_FIND_PRINTER, "" } };

    /** プリンター見つかったフラグ */
    private boolean isPrinterFound = false;
    /** プリンター内部保存フラグ */
    private boolean isPrinterAvailable = false;
    /** ダミープリンター削除フラグ */
    private boolean isDummyItemRemoved = false;
    /** ダミープリンター削除リスナー */
    private final SelectionListener selectionListener = getSelectionListener();

    /**
     * コンストラクタ
     *
     * @param name プリファレンス名
     * @param labelText ラベル文字列
     * @param entries 選択項目表示文字列
     * @param parent コントロールの親 Composite
     */
    public CommonPrinterEditor(String name, String labelText, String[][] entries, Composite parent) {
        super(name, labelText, entries, parent);
    }

    /**
     * 宛先プリンターの初期化処理
     * @param pluginId プラグインID
     * @param printerNames 検知したプリンター名
     */
    public void initialize(String pluginId, List<String> printerNames) {
        // The flags are only ever set to true here and never reset, so initialize is meant to run
        // once per editor.
        if (printerNames != null && printerNames.size() > 0) {
            this.isPrinterFound = true;
        }

        // プリファレンスから提供物の出力先プリンタ名を取得
        PreferenceService preferenceService = Activator.getPreferenceService();
        // Requires the preference service to be set on Activator; an empty default means nothing
        // is stored.
        String storedPrinter = preferenceService.getValue(pluginId, getPreferenceName(), ""); //$NON-NLS-1$

        if (storedPrinter != null && !storedPrinter.isEmpty() && printerNames != null) {
            // プリファレンスに格納されたプリンターが、
            // 最新の検知プリンターにも存在しているか確認

            for (String printer : printerNames) {
                // Matching is exact and case-sensitive. The loop goes on after a match, which does
                // not change the outcome.
                if (printer.equals(storedPrinter)) {
                    this.isPrinterAvailable = true;
                }
            }
        }

        // A stored printer that is missing or no longer detected leaves item 0 selected with a
        // warning. The listener waits for a real choice.
        if (!this.isPrinterAvailable) {
            // 選択されているプリンターがない場合
            // または、最新のプリンター情報に無い場合、警告を出す

            getCombo().select(0);
            getControlDecoration().showWarning(MESSAGE_SELECT_PRINTER);
            getCombo().addSelectionListener(selectionListener);
        } else {
            // ダミープリンターの削除
            getCombo().remove(0);
        }

        // Runs after the branch above, so this warning replaces the select-printer warning when no
        // printers were detected.
        if (!this.isPrinterFound) {
            getControlDecoration().showWarning(MESSAGE_CANNOT_FIND_PRINTER);
        }

    }

    public void performDefaultsBefore() {
        // Acts only when printers exist and a value is set. The placeholder goes back in at index
        // 0 and is selected. The listener is removed before it is added, so it is never registered
        // twice.
        if (isPrinterFound && getValue() != null && !getValue().isEmpty()) {
            getCombo().add(MESSAGE_SELECT_PRINTER, 0);
            getCombo().select(0);
            getCombo().removeSelectionListener(selectionListener);
            getCombo().addSelectionListener(selectionListener);

            getControlDecoration().showWarning(MESSAGE_SELECT_PRINTER);
            this.isDummyItemRemoved = false;
        }
    }

    public void performDefaultsAfter() {
        // Uses the same condition as performDefaultsBefore. It takes out the placeholder that
        // method inserted and clears the warning.
        if (isPrinterFound && getValue() != null && !getValue().isEmpty()) {
            getCombo().remove(0);

            getControlDecoration().setNormal();
            this.isDummyItemRemoved = true;
        }
    }

    private SelectionListener getSelectionListener() {

        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Index 0 is the placeholder, so choosing it keeps the warning. For entries
                // [prompt, P1, P2], choosing P2 removes the prompt once and leaves [P1, P2]. The
                // flag then stops a later choice from removing P1.
                if (getCombo().getSelectionIndex() != 0) {
                    getControlDecoration().setNormal();
                    if (!isDummyItemRemoved) {
                        getCombo().remove(0);
                        isDummyItemRemoved = true;
                    }
                }
            }
        };

    }

}
