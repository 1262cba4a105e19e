/*
 * Maps one Action element: type names the kind of step, and option names the XML file that holds
 * that step's settings.
 */
package com.velralio.gamelan.print.rule.action;

import org.simpleframework.xml.Attribute;

/**
 * 処理. 種類と、その設定を書いたオプションファイルの名前を持ちます。
 */
public class Action {

    /** 条件の結果に応じて次のルールを選ぶ */
    public static final String RULE_REDIRECTOR = "RuleRedirector";
    /** 印刷ダイアログを表示する */
    public static final String PRINT_DIALOG = "PrintDialog";
    /** 印刷する */
    public static final String PRINT = "Print";

    /**
     * Stored as a plain string, so values other than the three constants are read without error.
     */
    @Attribute(name = "type")
    private String type;

    @Attribute(name = "option")
    private String option;

    public void setType(String type) {
        this.type = type;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
