/*
 * Wraps the required Conditions element that holds a rule's checks.
 */
package com.velralio.gamelan.print.rule.condition;

import org.simpleframework.xml.Element;

/**
 * ルールの条件部.
 */
public class ConditionParts {

    @Element(name = "Conditions")
    private Conditions conditions;

    public void setConditions(Conditions conditions) {
        this.conditions = conditions;
    }
}
