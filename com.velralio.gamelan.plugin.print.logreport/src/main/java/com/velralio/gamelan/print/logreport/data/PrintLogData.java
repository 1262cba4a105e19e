/*
 * Mutable holder for one print job record, filled through setters and read by PrintLogWriter when
 * it inserts a PrintLog row.
 */
package com.velralio.gamelan.print.logreport.data;

public class PrintLogData {
    /**
     * Milliseconds since the epoch. A value of 0 makes PrintLogWriter use the database's
     * CURRENT_TIMESTAMP instead.
     */
    private long timestamp;
    private String jobName;
    private String userName;
    private String printerName;
    /**
     * Sheets for one copy, like pageCount; the report queries multiply both by copies.
     */
    private int paperCount;
    private int pageCount;
    private int copies;
    /**
     * Flags are stored as given. The report counts colour and duplex only when they equal 1, and
     * n-up when nup is above 0.
     */
    private byte color;
    private byte duplex;
    private byte nup;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setPaperCount(int paperCount) {
        this.paperCount = paperCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setColor(byte color) {
        this.color = color;
    }

    public void setDuplex(byte duplex) {
        this.duplex = duplex;
    }

    public void setNup(byte nup) {
        this.nup = nup;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getJobName() {
        return jobName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getPaperCount() {
        return paperCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCopies() {
        return copies;
    }

    public byte getColor() {
        return color;
    }

    public byte getDuplex() {
        return duplex;
    }

    public byte getNup() {
        return nup;
    }
}
