/*
 * Maps one Condition element: type names the check, and option names the XML file with its
 * settings; both attributes are required.
 */
package com.velralio.gamelan.print.rule.condition;

import org.simpleframework.xml.Attribute;

/**
 * 条件. 種類と、その設定を書いたオプションファイルの名前を持ちます。
 */
public class Condition {

    /** エコチェック */
    public static final String ECO_CHECK = "EcoCheck";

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
