/*
 * Lists the Action elements of a rule, placed directly under Actions without a wrapper.
 */
package com.velralio.gamelan.print.rule.action;

import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * 順に実行する処理の一覧.
 */
public class Actions {

    @ElementList(inline = true, entry = "Action")
    private List<Action> actionList;

    public void setActionList(List<Action> actionList) {
        this.actionList = actionList;
    }
}
