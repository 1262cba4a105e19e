/*
 * Lists the Condition elements of a rule, placed directly under Conditions without a wrapper.
 */
package com.velralio.gamelan.print.rule.condition;

import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * 条件の一覧.
 */
public class Conditions {

    @ElementList(inline = true, entry = "Condition")
    private List<Condition> conditionList;

    public void setConditionList(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }
}
