/*
 * Builds the rule XML for the print pipeline from values given through the setters, and writes the
 * option XML files the rules refer to by file name. Callers construct it with the data folder,
 * call the setters, then call write(), because the option objects are serialized while write()
 * runs. write() collects up to three rules in a fixed order (eco check, dialog, print), each
 * numbered by its position in the list, wraps them in a RuleSet with a driver input and writes
 * Rule.xml. The option files are written as a side effect while rules are added; only the result
 * of the Rule.xml write reaches the caller.
 */
package com.velralio.gamelan.print.bindprint.rule;

import com.velralio.gamelan.core.util.xml.XmlWriter;
import com.velralio.gamelan.print.bindprint.PluginConsts;
import com.velralio.gamelan.print.rule.Rule;
import com.velralio.gamelan.print.rule.RuleSet;
import com.velralio.gamelan.print.rule.Rules;
import com.velralio.gamelan.print.rule.action.Action;
import com.velralio.gamelan.print.rule.action.ActionParts;
import com.velralio.gamelan.print.rule.action.Actions;
import com.velralio.gamelan.print.rule.condition.Condition;
import com.velralio.gamelan.print.rule.condition.ConditionParts;
import com.velralio.gamelan.print.rule.condition.Conditions;
import com.velralio.gamelan.print.rule.input.Input;
import com.velralio.gamelan.print.rule.option.EcoCheckOption;
import com.velralio.gamelan.print.rule.option.PrintDialogOption;
import com.velralio.gamelan.print.rule.option.PrintOption;
import com.velralio.gamelan.print.rule.option.RuleRedirectorOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RuleAccessor {

    private static final String SEPARATOR = File.separator;
    private static final String RULE_DIRECTORY_NAME = "rule";
    private static final String RULE_XML_FILE_NAME = "Rule.xml";
    private static final String ECO_CHECK_OPTION_FILE_NAME = "EcoCheckOption.xml";
    private static final String PRINT_DIALOG_OPTION_FILE_NAME = "PrintDialogOption.xml";
    private static final String RULE_REDIRECTOR_OPTION_FILE_NAME = "RuleRedirectOption.xml";
    private static final String PRINT_OPTION_FILE_NAME = "PrintOption.xml";

    /**
     * These option objects are created in the constructor, changed by the setters and written to
     * their XML files during write().
     */
    private EcoCheckOption ecoCheckOption = null;
    private PrintOption printOption = null;
    private PrintDialogOption printDialogOption = null;
    /**
     * The printer list is attached to printDialogOption only when setPrinterNames receives a
     * non-empty array.
     */
    private PrintDialogOption.PrinterList printerList = null;
    private RuleRedirectorOption ruleRedirectorOption = null;

    /**
     * All five paths point into the "rule" folder under the data path given to the constructor.
     */
    private String ruleXmlPath = null;
    private String ecoCheckOptionPath = null;
    private String printDialogOptionPath = null;
    private String ruleRedirectorOptionPath = null;
    private String printOptionPath = null;

    /**
     * Stays null until setPrintOperation is called; with null or any unknown value, write()
     * produces only the print rule.
     */
    private String operation = null;

    /**
     * コンストラクタ
     * @param dataPath データフォルダのパス
     */
    public RuleAccessor(String dataPath) {
        // 各ファイルのパスを取得
        String ruleDirectoryPath = dataPath + SEPARATOR + RULE_DIRECTORY_NAME;
        ruleXmlPath = ruleDirectoryPath + SEPARATOR + RULE_XML_FILE_NAME;
        ecoCheckOptionPath = ruleDirectoryPath + SEPARATOR + ECO_CHECK_OPTION_FILE_NAME;
        printDialogOptionPath = ruleDirectoryPath + SEPARATOR + PRINT_DIALOG_OPTION_FILE_NAME;
        ruleRedirectorOptionPath = ruleDirectoryPath + SEPARATOR + RULE_REDIRECTOR_OPTION_FILE_NAME;
        printOptionPath = ruleDirectoryPath + SEPARATOR + PRINT_OPTION_FILE_NAME;

        ecoCheckOption = new EcoCheckOption();
        printOption = new PrintOption();
        printDialogOption = new PrintDialogOption();
        printerList = new PrintDialogOption.PrinterList();
        ruleRedirectorOption = new RuleRedirectorOption();
    }

    /**
     * ルールファイルを出力する
     * @return ルールファイルのパス。書き出せなかった場合は null
     */
    public String write() {
        // Example traces: with the print preview operation the list becomes dialog rule "0"
        // (start) then print rule "1"; with the eco-only operation and eco check active it becomes
        // eco rule "0", dialog rule "1" and print rule "2". The call order matters, because each
        // later rule takes its id from the current list size.
        List<Rule> ruleList = new ArrayList<Rule>();
        // ルールを追加
        addRuleEcoCheck(ruleList); // エコチェックのみの設定でない場合はルールを追加しない
        addRulePrintDialog(ruleList); // 印刷ダイアログを表示しない設定の場合はここは何もしない
        addRulePrint(ruleList);

        // ルールセットを構成
        RuleSet ruleSet = new RuleSet();
        ruleSet.setRuleList(ruleList);

        // 入力情報を構成
        Input inputDrv = new Input();
        inputDrv.setType(Input.DRV_INPUT);

        // Rulesを構成
        Rules rules = new Rules();
        rules.setInput(inputDrv);
        rules.setRuleSet(ruleSet);

        // ルールファイルを出力
        XmlWriter writer = new XmlWriter();
        // On a failed write the option files written by the add methods above stay on disk, but
        // the caller gets null.
        if (!writer.writeToFile(rules, ruleXmlPath)) {
            return null;
        }
        // ルールファイルのパスを返す
        return ruleXmlPath;
    }

    /**
     * 印刷プレビュー表示時 の背景テーマを設定する
     * @param backgroundImage 背景テーマのキー
     */
    public void setBackgroundImage(String backgroundImage) {
        printDialogOption.setBackgroundImage(backgroundImage);
    }

    /**
     * エコチェック条件を設定する
     * @param doCheckColor 色のエコチェックを実行するか
     * @param doCheckDuplex 両面のエコチェックを実行するか
     * @param doCheckNup 複数面のエコチェックを実行するか
     */
    public void setEcoCheckSettings(boolean doCheckColor, boolean doCheckDuplex, boolean doCheckNup) {
        // The same three flags go into both option objects, so the eco check step and the print
        // dialog receive the same settings.
        ecoCheckOption.setCheckColor(doCheckColor);
        ecoCheckOption.setCheckDuplex(doCheckDuplex);
        ecoCheckOption.setCheckNUp(doCheckNup);

        printDialogOption.setCheckColor(doCheckColor);
        printDialogOption.setCheckDuplex(doCheckDuplex);
        printDialogOption.setCheckNUp(doCheckNup);
    }

    /**
     * 印刷時の表示内容を設定する
     * @param operation プリントプレビューか簡単印刷画面か
     */
    public void setPrintOperation(String operation) {
        this.operation = operation;
        // An unknown value still sets EasyPrintDialog here, but addRulePrintDialog adds the dialog
        // rule only for the three known operation values.
        if (PluginConsts.VALUE_EASY_PRINT.equals(operation)) { // 簡単印刷画面
            printDialogOption.setShowPrintDialog("EasyPrintDialog");
        } else if (PluginConsts.VALUE_PRINT_PREVIEW.equals(operation)) { // 印刷プレビュー画面
            printDialogOption.setShowPrintDialog("PreviewDialog");
        } else { // その他の場合も簡単印刷画面
            printDialogOption.setShowPrintDialog("EasyPrintDialog");
        }
    }

    /**
     * 印刷経過を通知するかどうかを設定する
     * @param isTrackingJob 印刷経過を通知するかどうか
     */
    public void setTrackingJob(boolean isTrackingJob) {
        printOption.setTrackingJob(isTrackingJob);
    }

    /**
     * 印刷ログを出力するかどうかを設定する
     * @param isOutputPrintLog 印刷ログを出力するかどうか
     */
    public void setOutputPrintLog(boolean isOutputPrintLog) {
        printOption.setOutputPrintLog(isOutputPrintLog);
    }

    /**
     * 送信先プリンタ名のセットを設定する。
     * @param printerNames プリンタ名のセット
     */
    public void setPrinterNames(String[] printerNames) {
        // プリンタ名の配列がnullの場合は処理しない
        if (printerNames == null) {
            return;
        }

        // プリンタ名の配列の要素数が0の場合も処理しない
        if (printerNames.length <= 0) {
            return;
        }

        // 現在選択中のプリンタは一覧の最初のプリンタに設定しておく
        printOption.setPrinterName(printerNames[0]);

        // 設定されているプリンタ名一覧を作成
        List<PrintDialogOption.PrinterInfo> printerInfoList = new ArrayList<PrintDialogOption.PrinterInfo>();
        // The dialog list keeps the input order, with one PrinterInfo per array element.
        for (String eachPrinterName : printerNames) {
            PrintDialogOption.PrinterInfo eachPrinterInfo = new PrintDialogOption.PrinterInfo();
            eachPrinterInfo.setName(eachPrinterName);
            printerInfoList.add(eachPrinterInfo);
        }
        printerList.setPrinterInfoList(printerInfoList);
        printDialogOption.setPrinterList(printerList);
    }

    /**
     * エコチェックのルールを追加する
     * @param ruleList ルールのリスト
     */
    private void addRuleEcoCheck(List<Rule> ruleList) {
        // The id "0" is fixed because write() calls this method first, so this rule is always the
        // first and start rule; next "1" points at the rule added after it.
        if (PluginConsts.VALUE_ONLY_ECO_CHECK.equals(operation)) { // エコチェックのみが設定されている場合
            // エコチェックの設定をオプションとする
            Condition condition = new Condition();
            condition.setType(Condition.ECO_CHECK);
            // Options are referenced by file name only, relative to the folder that also holds
            // Rule.xml.
            condition.setOption(ECO_CHECK_OPTION_FILE_NAME);

            List<Condition> conditionList = new ArrayList<Condition>();
            conditionList.add(condition);

            Conditions conditions = new Conditions();
            conditions.setConditionList(conditionList);

            ConditionParts conditionParts = new ConditionParts();
            conditionParts.setConditions(conditions);

            // エコチェックの結果に応じた分岐先を設定する
            Action action = new Action();
            action.setType(Action.RULE_REDIRECTOR);
            // The redirector chooses the following rule from the eco check result, using the
            // option file written by persistRuleRedirectorOption.
            action.setOption(RULE_REDIRECTOR_OPTION_FILE_NAME);

            List<Action> actionList = new ArrayList<Action>();
            actionList.add(action);

            Actions actions = new Actions();
            actions.setActionList(actionList);

            ActionParts actionParts = new ActionParts();
            actionParts.setActions(actions);

            Rule rule = new Rule();
            rule.setConditionParts(conditionParts);
            rule.setActionParts(actionParts);
            rule.setId("0");
            rule.setNext("1");
            rule.setStart(Boolean.toString(true));

            ruleList.add(rule);

            // RuleRedirectorに書き込むオプションをセットする
            persistRuleRedirectorOption();
        }

        // オプションを保存
        persistEcoCheckOption();
    }

    /**
     * 印刷プレビュー表示、または簡単印刷表示のルールを追加する
     * @param ruleList ルールのリスト
     */
    private void addRulePrintDialog(List<Rule> ruleList) {
        // 印刷プレビュー画面または簡単印刷画面の表示が設定されている、もしくは、エコチェックのみでエコチェックが有効の場合
        if (PluginConsts.VALUE_PRINT_PREVIEW.equals(operation) || PluginConsts.VALUE_EASY_PRINT.equals(operation)
                || (PluginConsts.VALUE_ONLY_ECO_CHECK.equals(operation) && ecoCheckOption.doEcoCheck())) {
            // プリントダイアログの表示設定
            Action action = new Action();
            // Reached for preview, easy print, or eco-only when ecoCheckOption.doEcoCheck() is
            // true. The dialog action comes before the print action in the same rule.
            action.setType(Action.PRINT_DIALOG);
            action.setOption(PRINT_DIALOG_OPTION_FILE_NAME);

            // 印刷実行設定
            Action printAction = new Action();
            printAction.setType(Action.PRINT);
            printAction.setOption(PRINT_OPTION_FILE_NAME);

            // Actionをリストに追加
            List<Action> actionList = new ArrayList<Action>();
            actionList.add(action);
            actionList.add(printAction);

            Actions actions = new Actions();
            actions.setActionList(actionList);

            ActionParts actionParts = new ActionParts();
            actionParts.setActions(actions);

            Rule rule = new Rule();
            rule.setActionParts(actionParts);
            // The id is "0" when there is no eco rule and "1" after one; start is set only in the
            // first case.
            rule.setId(Integer.toString(ruleList.size()));
            // Marked as an end rule, and the print rule added afterwards is marked the same way.
            rule.setEnd(Boolean.toString(true));
            if (ruleList.isEmpty()) {
                rule.setStart(Boolean.toString(true));
            }
            ruleList.add(rule);

            // PrintDialogの設定を保存
            persistPrintDialogOption();
            // PrintOptionの設定を保存
            persistPrintOption();
        }
    }

    /**
     * 印刷のルールを追加する
     * @param ruleList ルールのリスト
     */
    private void addRulePrint(List<Rule> ruleList) {
        // 印刷条件の記述
        Action action = new Action();
        // The print rule is added for every operation, so Rule.xml always holds at least one rule.
        action.setType(Action.PRINT);
        action.setOption(PRINT_OPTION_FILE_NAME);

        // Actionをリストに追加
        List<Action> actionList = new ArrayList<Action>();
        actionList.add(action);

        Actions actions = new Actions();
        actions.setActionList(actionList);

        ActionParts actionParts = new ActionParts();
        actionParts.setActions(actions);

        Rule rule = new Rule();
        rule.setActionParts(actionParts);
        // The id equals the number of rules already added: "0", "1" or "2". When it is the only
        // rule, it is both start and end.
        rule.setId(Integer.toString(ruleList.size()));
        rule.setEnd(Boolean.toString(true));
        if (ruleList.isEmpty()) {
            rule.setStart(Boolean.toString(true));
        }
        ruleList.add(rule);

        // PrintOptionの設定を保存
        persistPrintOption();
    }

    /**
     * エコチェック用のオプションを保存する
     */
    private void persistEcoCheckOption() {
        XmlWriter writer = new XmlWriter();
        writer.writeToFile(ecoCheckOption, ecoCheckOptionPath);
    }

    /**
     * RuleRedirect用オプションを保存する
     */
    private void persistRuleRedirectorOption() {
        // エコチェックの結果に応じてRuleの順番を変えるためにRuleRedirectorを使用するようオプションを設定
        RuleRedirectorOption.RedirectInfo falseInfo = new RuleRedirectorOption.RedirectInfo();
        // A FALSE result always jumps to rule 1. TRUE jumps to 2 when doEcoCheck() is true, which
        // matches addRulePrintDialog adding the dialog rule at index 1 and the print rule at 2;
        // otherwise the list has only rules 0 and 1, so both results go to 1.
        falseInfo.setNext(1);
        falseInfo.setResult("FALSE");
        RuleRedirectorOption.RedirectInfo trueInfo = new RuleRedirectorOption.RedirectInfo();
        if (ecoCheckOption.doEcoCheck()) { // 印刷プレビューが表示されるときのみ次のルールが存在する
            trueInfo.setNext(2);
        } else { // 印刷プレビューが表示されないときはPrintOptionのRuleのみ存在する
            trueInfo.setNext(1);
        }
        trueInfo.setResult("TRUE");

        List<RuleRedirectorOption.RedirectInfo> redirectInfoList = new ArrayList<RuleRedirectorOption.RedirectInfo>();
        redirectInfoList.add(falseInfo);
        redirectInfoList.add(trueInfo);

        RuleRedirectorOption.RedirectInfoCollection redirectInfoCollection = new RuleRedirectorOption.RedirectInfoCollection();
        redirectInfoCollection.setRedirectInfoList(redirectInfoList);

        ruleRedirectorOption.setRedirectInfoCollection(redirectInfoCollection);

        // RuleRedirectorに書き込むオプションを保存する
        XmlWriter writer = new XmlWriter();
        // Like the other persist methods, the write result is ignored.
        writer.writeToFile(ruleRedirectorOption, ruleRedirectorOptionPath);
    }

    /**
     * PrintDialogSettingを保存する。
     */
    private void persistPrintDialogOption() {
        XmlWriter writer = new XmlWriter();
        writer.writeToFile(printDialogOption, printDialogOptionPath);
    }

    /**
     * PrintOptionを保存する。
     */
    private void persistPrintOption() {
        XmlWriter writer = new XmlWriter();
        writer.writeToFile(printOption, printOptionPath);
    }

}
