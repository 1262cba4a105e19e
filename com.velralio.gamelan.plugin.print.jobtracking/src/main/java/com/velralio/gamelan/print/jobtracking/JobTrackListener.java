package com.velralio.gamelan.print.jobtracking;

/**
 * Event listener of job tracking results. For more information, see
 * {@link JobTracker}.
 */
public interface JobTrackListener {
    /**
     * Notify the job has been completed.
     * @param result Tracking result.
     */
    void eventComplete(JobTrackingResult result);

    /**
     * Notify the job has error.
     * @param result Tracking result.
     */
    void eventError(JobTrackingResult result);
}
