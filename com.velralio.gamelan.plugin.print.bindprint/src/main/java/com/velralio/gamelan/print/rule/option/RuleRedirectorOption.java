/*
 * Maps the RuleRedirector option file: a required collection of RedirectInfo entries, each pairing
 * a condition result with the id of the next rule.
 */
package com.velralio.gamelan.print.rule.option;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * RuleRedirector のオプション (RuleRedirectOption.xml). 条件の結果ごとの次のルールを持ちます。
 */
@Root(name = "RuleRedirectorOption")
public class RuleRedirectorOption {

    @Element(name = "RedirectInfoCollection")
    private RedirectInfoCollection redirectInfoCollection;

    public void setRedirectInfoCollection(RedirectInfoCollection redirectInfoCollection) {
        this.redirectInfoCollection = redirectInfoCollection;
    }

    /**
     * 分岐先の一覧.
     */
    public static class RedirectInfoCollection {

        /**
         * Inline list, so the RedirectInfo elements sit directly under RedirectInfoCollection.
         */
        @ElementList(inline = true, entry = "RedirectInfo")
        private List<RedirectInfo> redirectInfoList;

        public void setRedirectInfoList(List<RedirectInfo> redirectInfoList) {
            this.redirectInfoList = redirectInfoList;
        }
    }

    /**
     * 条件の結果 ("TRUE" または "FALSE") と次のルールの ID.
     */
    public static class RedirectInfo {

        @Attribute(name = "result")
        private String result;

        /**
         * Read as an int, so a next value that is not integer text makes reading fail, unlike the
         * String next attribute of Rule.
         */
        @Attribute(name = "next")
        private int next;

        public void setResult(String result) {
            this.result = result;
        }

        public void setNext(int next) {
            this.next = next;
        }
    }
}
