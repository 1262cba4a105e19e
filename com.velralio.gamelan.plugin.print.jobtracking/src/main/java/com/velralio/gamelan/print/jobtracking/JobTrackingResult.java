/*
 * Carries one tracking outcome to a listener: a tracking status and, on error events, the printer
 * status behind it.
 */
package com.velralio.gamelan.print.jobtracking;

import com.velralio.gamelan.print.printermonitor.PrinterStatus;

/**
 * Job tracking result.
 */
public class JobTrackingResult {
    private JobTrackingStatus jobTrackingStatus = null;

    /**
     * Null for completion events, and on errors when the printer monitor returned no status.
     */
    private PrinterStatus printerStatus = null;

    public JobTrackingStatus getJobTrackingStatus() {
        return jobTrackingStatus;
    }

    /**
     * @param jobTrackingStatus Job tracking status.
     */
    public void setJobTrackingStatus(JobTrackingStatus jobTrackingStatus) {
        this.jobTrackingStatus = jobTrackingStatus;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    /**
     * @param printerStatus Printer status.
     */
    public void setPrinterStatus(PrinterStatus printerStatus) {
        this.printerStatus = printerStatus;
    }
}
