/*
 * Maps the Input element of Rule.xml, whose required type attribute names where the data comes
 * from.
 */
package com.velralio.gamelan.print.rule.input;

import org.simpleframework.xml.Attribute;

/**
 * ルールの入力元.
 */
public class Input {

    /** プリンタドライバからの入力 */
    public static final String DRV_INPUT = "DrvInput";

    @Attribute(name = "type")
    private String type;

    public void setType(String type) {
        this.type = type;
    }
}
