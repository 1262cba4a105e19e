/*
 * Wraps the required Actions element that holds a rule's steps.
 */
package com.velralio.gamelan.print.rule.action;

import org.simpleframework.xml.Element;

/**
 * ルールの処理部.
 */
public class ActionParts {

    @Element(name = "Actions")
    private Actions actions;

    public void setActions(Actions actions) {
        this.actions = actions;
    }
}
