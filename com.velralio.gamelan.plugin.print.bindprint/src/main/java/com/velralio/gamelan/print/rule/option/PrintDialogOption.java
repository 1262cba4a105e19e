/*
 * Maps PrintDialogOption.xml: which dialog to show, its background, three boolean checks, and an
 * optional printer list built from the nested PrinterList and PrinterInfo classes. The setters let
 * code fill the same tree before writing it.
 */
package com.velralio.gamelan.print.rule.option;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 印刷ダイアログのオプション (PrintDialogOption.xml).
 */
@Root(name = "PrintDialogOption")
public class PrintDialogOption {

    /** 表示するダイアログ ("PreviewDialog" または "EasyPrintDialog") */
    @Element(name = "ShowPrintDialog", required = false)
    private String showPrintDialog;

    /** 背景テーマ */
    @Element(name = "BackgroundImage", required = false)
    private String backgroundImage;

    /**
     * Required, like CheckDuplex and CheckNUp, so a file without these elements fails to read; the
     * string elements and PrinterList may be absent and then stay null.
     */
    @Element(name = "CheckColor")
    private boolean checkColor;

    @Element(name = "CheckDuplex")
    private boolean checkDuplex;

    @Element(name = "CheckNUp")
    private boolean checkNUp;

    /** 選べるプリンタ */
    @Element(name = "PrinterList", required = false)
    private PrinterList printerList;

    public void setShowPrintDialog(String showPrintDialog) {
        this.showPrintDialog = showPrintDialog;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setCheckColor(boolean checkColor) {
        this.checkColor = checkColor;
    }

    public void setCheckDuplex(boolean checkDuplex) {
        this.checkDuplex = checkDuplex;
    }

    public void setCheckNUp(boolean checkNUp) {
        this.checkNUp = checkNUp;
    }

    public void setPrinterList(PrinterList printerList) {
        this.printerList = printerList;
    }

    /**
     * プリンタの一覧.
     */
    public static class PrinterList {

        /**
         * Inline list, so the PrinterInfo elements sit directly under PrinterList.
         */
        @ElementList(inline = true, entry = "PrinterInfo")
        private List<PrinterInfo> printerInfoList;

        public void setPrinterInfoList(List<PrinterInfo> printerInfoList) {
            this.printerInfoList = printerInfoList;
        }
    }

    /**
     * プリンタ.
     */
    public static class PrinterInfo {

        /**
         * Required printer name inside each PrinterInfo.
         */
        @Element(name = "Name")
        private String name;

        public void setName(String name) {
            this.name = name;
        }
    }
}
