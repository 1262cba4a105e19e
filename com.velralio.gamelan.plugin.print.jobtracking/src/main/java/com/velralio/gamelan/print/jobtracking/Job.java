package com.velralio.gamelan.print.jobtracking;

/**
 * A job for tracking. The job contains information to identify the printed
 * document.
 */
public class Job {
    /**
     * Every field stays null until its setter runs. Setters store the value as given with no
     * checks, so null or empty strings pass through unchanged.
     */
    private String jobId;

    private String trackId;

    private String printerName;

    private String hostAddress;

    private String communityName;

    private String jobName;

    /**
     * Getters return the stored reference as is, null included. Callers must handle unset values
     * themselves.
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * @param jobId Job ID.
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return this.jobName;
    }

    public void setJobName(String jobname) {
        this.jobName = jobname;
    }
    /**
     * @param trackId Track ID.
     */
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }

    /**
     * @param printerName Printer name.
     */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterName() {
        return printerName;
    }

    /**
     * Host address to get the printer status. If this value is null, start()
     * does not monitor the printer status and the print job status.
     */
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * @param communityName Community name for SNMP.
     */
    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getCommunityName() {
        return communityName;
    }
}
