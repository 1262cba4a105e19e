package com.velralio.gamelan.print.jobtracking;

import com.velralio.gamelan.print.jobtracking.internal.Activator;
import com.velralio.gamelan.print.jobtracking.internal.Logger;
import com.velralio.gamelan.print.jobtracking.internal.PrintJobMonitorFactory;
import com.velralio.gamelan.print.jobtracking.internal.PrinterMonitorFactory;
import com.velralio.gamelan.print.jobtracking.internal.SpoolerMonitor;
import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.PrinterStatus;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobMonitor;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobStatus;
import com.velralio.gamelan.print.util.spooler.EndJobCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the printed job. After the job is completed, the listener to complete
 * the tracking is notified. If the job tracking had an error, the listener of
 * tracking error is notified. If the job was not completed for a special
 * period, the tracking finishes forcibly.
 */
public class JobTracker {
    /**
     * Milliseconds. Any interval at or below MINIMUM_INTERVAL falls back to this value.
     */
    private static final int DEFAULT_INTERVAL = 5000;

    private static final int MINIMUM_INTERVAL = 1000;

    /**
     * Milliseconds, used when start receives a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * How long in milliseconds a job may be missing before tracking stops. The timeout argument
     * does not change it.
     */
    private static final int DEFAULT_TIMEOUT_NOT_FOUND = 180000;

    private final PrinterMonitor printerMonitor;

    private final PrintJobMonitor printJobMonitor;

    private String trackId;

    private int actualTimeout;

    private int actualInterval;

    private int maxRetryCountNoResponse;

    private int retryCountNoResponse = 0;

    private int maxRetryCountNotFound;

    private int retryCountNotFound = 0;

    private int previousPrinterStatus = PrinterStatus.NON_SUPPORT;

    private boolean isComplete = false;

    private final List<JobTrackListener> jobTrackListeners = new ArrayList<JobTrackListener>();

    private Thread thread = null;

    private Job targetJob;

    /**
     * Codes passed as the first argument of EndJobCallback.notify.
     */
    private static final int SPOOLER_JOB_COMPLETED = 0;

    private static final int SPOOLER_JOB_CANCELLED = 1;

    private static final int SPOOLER_JOB_UNKNOWN = -1;

    /**
     * Printer-side polling needs both a host address and a non-empty track ID. Without them, only
     * the spooler callback reports a result.
     */
    private boolean isSupportedPrinter() {
        if (!isTcpMon())
            return false;
        if (!isJobTrackingSupported())
            return false;

        return true;
    }

    public JobTracker() throws JobTrackingException {
        this.printerMonitor = getPrinterMonitor();
        if (this.printerMonitor == null) {
            Logger.getLogger().error("JobTracker", "printerMonitor is null.");
            throw new JobTrackingException("printerMonitor is null.");
        }
        this.printJobMonitor = getPrintJobMonitor();
        if (this.printJobMonitor == null) {
            Logger.getLogger().error("JobTracker", "printJobMonitor is null.");
            throw new JobTrackingException("printJobMonitor is null.");
        }
    }

    /**
     * Add the job tracking listener.
     * @param listener Listener to add. Null or already added listeners are ignored.
     */
    public synchronized void addJobTrackListener(JobTrackListener listener) {
        // Duplicates are found with equals, so each listener is notified once per event.
        if (listener != null && !jobTrackListeners.contains(listener)) {
            jobTrackListeners.add(listener);
        }
    }

    private int getInterval(int interval) {
        // 1000 itself also falls back: an interval of 1000 gives 5000, while 1001 stays 1001.
        if (interval <= MINIMUM_INTERVAL) {
            return DEFAULT_INTERVAL;
        }
        return interval;
    }

    /**
     * Start the tracking.
     * @param targetJob Target job for tracking. The information to identify the
     *            printed document. (Printer name, Host address, Track ID, etc)
     * @param interval Check interval for the printer monitoring and for the
     *            print job monitoring. (msec.)<br>
     *            When the interval is less than or equal to 1000 (or specify
     *            zero), the interval is 5000.
     *            When the interval is greater than 1000, the interval is
     *            specified value. Maximum value is Integer.MAX_VALUE.
     * @param timeout Timeout time when the status is not changed. During the
     *            timeout time, the printer monitoring doesn't get a result from
     *            the printer, the monitoring stops (force timeout).
     *            Unit is second.<br>
     *            When the timeout is less than or equal to zero, the timeout is
     *            60 seconds. When the timeout is shorter than the interval, the
     *            interval is used as the timeout.
     */
    public void start(Job targetJob, int interval, int timeout) throws JobTrackingException {
        Logger.getLogger().info("start", "");
        if (targetJob == null) {
            Logger.getLogger().error("start", "job is null.");
            throw new JobTrackingException("job is null.");
        }
        // This only logs, and start continues even when both IDs are empty.
        if ((targetJob.getJobId() == null || targetJob.getJobId().isEmpty())
                && (targetJob.getTrackId() == null || targetJob.getTrackId().isEmpty())) {
            Logger.getLogger().error("start", "jobId and trackId is empty.");
        }
        Logger.getLogger().info(
                "start",
                "Job ID: " + targetJob.getJobId() + ", Track ID: " + targetJob.getTrackId() + ", Interval: "
                        + interval + ", Timeout: " + timeout);

        this.targetJob = targetJob;
        trackId = targetJob.getTrackId();

        if (timeout <= 0) {
            actualTimeout = DEFAULT_TIMEOUT;
        } else {
            // timeout is in seconds and everything else in milliseconds, so 30 becomes 30000.
            // Values above 2147483 overflow int.
            actualTimeout = timeout * 1000;
        }

        actualInterval = getInterval(interval);
        if (actualTimeout < actualInterval) {
            // The timeout must cover at least one interval, so the retry limit below is never
            // zero.
            actualTimeout = actualInterval;
        }

        // With the defaults (60000 / 5000) this gives 12 no-response polls. The not-found limit is
        // 180000 / 5000 = 36.
        maxRetryCountNoResponse = actualTimeout / actualInterval;
        maxRetryCountNotFound = DEFAULT_TIMEOUT_NOT_FOUND / actualInterval;

        /* Start monitoring in a thread. */
        final Printer printer = new Printer();
        printer.setHostAddress(targetJob.getHostAddress());
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SpoolerMonitor spoolerMonitor = new SpoolerMonitor();
                // A null or non-numeric job ID throws NumberFormatException. That skips only the
                // spooler monitor, not the printer polling.
                try {
                    // Started before the support check so that spooler results arrive even for
                    // printers that cannot be polled.
                    spoolerMonitor.start(
                            JobTracker.this.targetJob.getPrinterName(),
                            Integer.parseInt(JobTracker.this.targetJob.getJobId()),
                            callback);
                } catch (NumberFormatException e) {
                    // nop
                }

                if (!isSupportedPrinter()) {
                    return;
                }

                /* Start the monitoring. */
                final String printerMonitorId = printerMonitor.start(printer, actualInterval);
                final String printJobMonitorId = printJobMonitor.start(printer, actualInterval);

                // Ends when checkPrintJobStatus sees a final state or stop() sets isComplete.
                // stop() also interrupts the sleep so the flag is rechecked sooner.
                while (!isComplete) {
                    // Printer status is checked first. If it calls stop(), the job check still
                    // runs once in this pass.
                    checkPrinterStatus(printerMonitorId);
                    checkPrintJobStatus(printJobMonitorId);

                    try {
                        Thread.sleep(actualInterval);
                    } catch (InterruptedException e) {
                        // Nothing to do;
                    }
                }

                // Both monitors are stopped whichever way the loop ended.
                printerMonitor.stop(printerMonitorId);
                printJobMonitor.stop(printJobMonitorId);
            }

        });

        thread.start();
    }

    private boolean isTcpMon() {
        return targetJob.getHostAddress() != null;

    }

    private boolean isJobTrackingSupported() {
        return (targetJob.getTrackId() != null && !targetJob.getTrackId().isEmpty());
    }

    /**
     * Stop the tracking manually.
     */
    public void stop() {
        // The logger may already be deactivated when stop() is called late from the callback or
        // another thread.
        if (Logger.getLogger() != null) {
            Logger.getLogger().info("stop", "");
        }
        // Set before interrupting so the woken thread sees the flag and leaves the loop.
        isComplete = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Notify job tracking status to tracking listeners.
     * @param status Job tracking status to notify.
     */
    private synchronized void notifyCompleted(JobTrackingStatus status) {
        if (jobTrackListeners != null) {
            for (JobTrackListener jobTrackListener : jobTrackListeners) {
                // Each listener gets its own result object.
                JobTrackingResult result = new JobTrackingResult();
                result.setJobTrackingStatus(status);
                jobTrackListener.eventComplete(result);
            }
        }
    }

    private synchronized void notifyError(JobTrackingStatus status, PrinterStatus printerStatus) {
        if (jobTrackListeners != null) {
            for (JobTrackListener jobTrackListener : jobTrackListeners) {
                JobTrackingResult result = new JobTrackingResult();
                result.setJobTrackingStatus(status);
                result.setPrinterStatus(printerStatus);
                jobTrackListener.eventError(result);
            }
        }
    }

    /**
     * Returns the instance of printer monitor.
     * @return Instance of printer monitor.
     */
    private PrinterMonitor getPrinterMonitor() {
        return PrinterMonitorFactory.getPrinterMonitor();
    }

    /**
     * Returns the instance of printer job monitor.
     * @return Instance of printer job monitor.
     */
    private PrintJobMonitor getPrintJobMonitor() {
        return PrintJobMonitorFactory.getPrintJobMonitor();
    }

    /**
     * Checks printer status.
     * @param monitorId Printer monitor ID.
     */
    private void checkPrinterStatus(String monitorId) {
        /* Gets printer status. */
        PrinterStatus printerStatus = printerMonitor.getStatus(monitorId);
        // A null status counts as no response.
        int status = PrinterStatus.NO_RESPONSE;
        if (printerStatus != null) {
            status = printerStatus.getStatus();
        }

        /* Notify the no response status. */
        if (status == PrinterStatus.NO_RESPONSE) {
            // Only the first of consecutive no-response polls notifies listeners, but every miss
            // is counted.
            if (status != previousPrinterStatus) {
                /*
                 * Notify that getting the status failed. (Notify first
                 * failure.)
                 */
                notifyError(new JobTrackingStatus(JobTrackingStatus.PROCESSING), printerStatus);
            }

            retryCountNoResponse++;
            // The comparison is strictly greater: with a maximum of 12, the 13th consecutive miss
            // stops tracking.
            if (retryCountNoResponse > maxRetryCountNoResponse) {
                Logger.getLogger().info("checkPrinterStatus", "Exceed max retry count (No response).");
                stop();
                return;
            }
        } else {
            // Any response resets the count, so only consecutive misses lead to a timeout.
            retryCountNoResponse = 0;
        }

        /*
         * Notify the printer status.
         * Notify when the status is changed after the last notify.
         */
        if ((status == PrinterStatus.NO_TONER || status == PrinterStatus.PAPER_JAM || status == PrinterStatus.NO_PAPER
                || status == PrinterStatus.COVER_OPEN || status == PrinterStatus.OTHER_ERROR || status == PrinterStatus.OFFLINE)
                && status != previousPrinterStatus) {
            Logger.getLogger().info("checkPrinterStatus", "Status Error: " + status);
            notifyError(new JobTrackingStatus(JobTrackingStatus.PROCESSING), printerStatus);
        }

        // Stored on every poll, so a repeated error is reported only once until the status
        // changes.
        previousPrinterStatus = status;
    }

    /**
     * Checks print job status.
     * @param monitorId Print job monitor ID.
     */
    private void checkPrintJobStatus(String monitorId) {
        /* Gets print job status. */
        PrintJobStatus[] jobList = printJobMonitor.getStatus(monitorId);
        for (PrintJobStatus status : jobList) {
            if (status.getTrackId().equals(trackId)) {
                Logger.getLogger().info("checkPrintJobStatus", "Track ID: " + trackId + ", Job Status: " + status.getStatus());
                // The job was found, so reset the not-found counter.
                retryCountNotFound = 0;
                // Any status other than PROCESSING is final. Listeners are told once and the loop
                // then ends.
                if (status.getStatus() != PrintJobStatus.PROCESSING) {
                    notifyCompleted(new JobTrackingStatus(status.getStatus()));
                    isComplete = true;
                }
                return;
            }
        }

        Logger.getLogger().info("checkPrintJobStatus", "Job not found: " + trackId);

        if (existsSpoolerJob()) {
            // If the job exists in the spool, do not count the number of
            // not found.
            retryCountNotFound = 0;
        } else {
            retryCountNotFound++;
        }

        /* Not found job timeout. */
        if (retryCountNotFound > maxRetryCountNotFound) {
            Logger.getLogger().info("checkPrintJobStatus", "Exceed max retry count (Not found).");
            stop();
        }
    }


    private boolean existsSpoolerJob() {
        // getJobCount returns -1 on failure, which counts as no job in the spooler.
        return Activator.getSpoolerUtilityService().getJobCount(targetJob.getPrinterName()) > 0;
    }

    private final EndJobCallback callback = new EndJobCallback() {
        // errCode is not used.
        public void notify(int code, int errCode) {
            Logger.getLogger().info("notify", "Result: " + code);
            if (code == SPOOLER_JOB_COMPLETED) {
                // Notify SPOOLER_COMPLETED only when the job status is not
                // tracked on the printer.
                if (!isSupportedPrinter()) {
                    // Unlike the cancel branch, this does not call stop(). For an unsupported
                    // printer the tracking thread never enters the polling loop.
                    notifyCompleted(new JobTrackingStatus(JobTrackingStatus.SPOOLER_COMPLETED));
                }
            } else if (code == SPOOLER_JOB_CANCELLED) {
                // If the cancel of the spooler job , notify the SPOOLER_CANCELLED
                notifyCompleted(new JobTrackingStatus(JobTrackingStatus.SPOOLER_CANCELLED));
                // Ends the polling loop so a cancelled job is not reported again as missing or
                // completed.
                stop();
            } else if (code == SPOOLER_JOB_UNKNOWN) {
                Logger.getLogger().error("notify", "Unknown status");
            } else {
                Logger.getLogger().error("notify", "Unknown status");
            }
        }
    };
}
