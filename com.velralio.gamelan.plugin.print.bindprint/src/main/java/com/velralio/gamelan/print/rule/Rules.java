/*
 * Root of Rule.xml that pairs the input source with the rule set. In simple-xml, @Element is
 * required by default, so a file that lacks Input or RuleSet fails to read.
 */
package com.velralio.gamelan.print.rule;

import com.velralio.gamelan.print.rule.input.Input;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * ルールファイル (Rule.xml) のルート. 入力とルールセットを持ちます。
 */
@Root(name = "Rules")
public class Rules {

    @Element(name = "Input")
    private Input input;

    @Element(name = "RuleSet")
    private RuleSet ruleSet;

    public void setInput(Input input) {
        this.input = input;
    }

    public void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }
}
