/*
 * Maps one Rule element of Rule.xml. simple-xml fills the attributes and the optional
 * ConditionParts and ActionParts children, and the setters let code build the same tree for
 * writing.
 */
package com.velralio.gamelan.print.rule;

import com.velralio.gamelan.print.rule.action.ActionParts;
import com.velralio.gamelan.print.rule.condition.ConditionParts;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * ルール. 条件 (任意) と処理を持ち、開始・終了・次のルールで流れを表します。
 */
public class Rule {

    /**
     * Required attribute, so reading a Rule without an id fails.
     */
    @Attribute(name = "id")
    private String id;

    /** 最初に評価するルールなら "true" */
    @Attribute(name = "start", required = false)
    private String start;

    /** 最後のルールなら "true" */
    @Attribute(name = "end", required = false)
    private String end;

    /** 次に評価するルールの ID */
    @Attribute(name = "next", required = false)
    private String next;

    /**
     * Optional, so a rule may consist of actions only; when the element is missing, the field
     * stays null.
     */
    @Element(name = "ConditionParts", required = false)
    private ConditionParts conditionParts;

    /**
     * Optional as well, and null when the element is absent.
     */
    @Element(name = "ActionParts", required = false)
    private ActionParts actionParts;

    public void setId(String id) {
        this.id = id;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public void setConditionParts(ConditionParts conditionParts) {
        this.conditionParts = conditionParts;
    }

    public void setActionParts(ActionParts actionParts) {
        this.actionParts = actionParts;
    }
}
