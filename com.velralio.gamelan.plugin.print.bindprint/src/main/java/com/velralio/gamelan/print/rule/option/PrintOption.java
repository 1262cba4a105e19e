/*
 * Maps PrintOption.xml: an optional printer name and two required boolean switches. A file missing
 * TrackingJob or OutputPrintLog fails to read, while a missing PrinterName simply stays null.
 */
package com.velralio.gamelan.print.rule.option;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 印刷のオプション (PrintOption.xml).
 */
@Root(name = "PrintOption")
public class PrintOption {

    /** 送信先プリンタ */
    @Element(name = "PrinterName", required = false)
    private String printerName;

    /** 印刷経過を通知する */
    @Element(name = "TrackingJob")
    private boolean trackingJob;

    /** 印刷ログを出力する */
    @Element(name = "OutputPrintLog")
    private boolean outputPrintLog;

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setTrackingJob(boolean trackingJob) {
        this.trackingJob = trackingJob;
    }

    public void setOutputPrintLog(boolean outputPrintLog) {
        this.outputPrintLog = outputPrintLog;
    }
}
