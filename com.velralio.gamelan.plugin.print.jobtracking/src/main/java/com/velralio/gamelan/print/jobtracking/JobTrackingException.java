package com.velralio.gamelan.print.jobtracking;

/**
 * Thrown when the job tracking cannot be set up or started.
 */
public class JobTrackingException extends Exception {
    /**
     * Fixed serial version. Changing it stops instances serialized with the old value from being
     * read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs of exception object.
     * @param pMessage Error message.
     */
    public JobTrackingException(String pMessage) {
        super(pMessage);
    }
}
