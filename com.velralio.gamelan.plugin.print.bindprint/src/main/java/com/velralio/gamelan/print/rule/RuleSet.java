/*
 * Holds the rules of Rule.xml as a list of Rule elements written directly under RuleSet, with no
 * wrapper element.
 */
package com.velralio.gamelan.print.rule;

import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * 順に評価するルールの一覧.
 */
public class RuleSet {

    @ElementList(inline = true, entry = "Rule")
    private List<Rule> ruleList;

    public void setRuleList(List<Rule> ruleList) {
        this.ruleList = ruleList;
    }
}
