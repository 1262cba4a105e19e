/*
 * Maps EcoCheckOption.xml, where each of three boolean elements switches one check on. All three
 * are required, so a file that is missing any of them fails to read.
 */
package com.velralio.gamelan.print.rule.option;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * エコチェック条件のオプション (EcoCheckOption.xml). 調べる項目を持ちます。
 */
@Root(name = "EcoCheckOption")
public class EcoCheckOption {

    /** カラー印刷を調べる */
    @Element(name = "CheckColor")
    private boolean checkColor;

    /** 片面印刷を調べる */
    @Element(name = "CheckDuplex")
    private boolean checkDuplex;

    /** 集約なしを調べる */
    @Element(name = "CheckNUp")
    private boolean checkNUp;

    public void setCheckColor(boolean checkColor) {
        this.checkColor = checkColor;
    }

    public void setCheckDuplex(boolean checkDuplex) {
        this.checkDuplex = checkDuplex;
    }

    public void setCheckNUp(boolean checkNUp) {
        this.checkNUp = checkNUp;
    }

    /**
     * 調べる項目があるかどうかを返します.
     *
     * @return いずれかの項目を調べる場合 true
     */
    public boolean doEcoCheck() {
        // One flag is enough: with only CheckDuplex true the result is true, and only all three
        // false gives false.
        return checkColor || checkDuplex || checkNUp;
    }
}
