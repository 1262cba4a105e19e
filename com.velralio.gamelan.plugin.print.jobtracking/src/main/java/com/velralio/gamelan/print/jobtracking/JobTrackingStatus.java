/*
 * Wraps an integer tracking status and turns it into a localized message. Printer job codes are
 * reused from PrintJobStatus, while two extra codes mark outcomes reported only by the local
 * spooler. Each instance builds its own code-to-key map, and getMessage looks the current code up
 * and passes the resulting key to Messages.
 */
package com.velralio.gamelan.print.jobtracking;

import com.velralio.gamelan.print.jobtracking.internal.Messages;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobStatus;

import java.util.HashMap;
import java.util.Map;

/*
 * Status of tracking result.
 * This Status has constants summarizing printer status events.
 */
public class JobTrackingStatus {

    public static final int COMPLETED = PrintJobStatus.COMPLETE;

    public static final int ABORTED = PrintJobStatus.ABORTED;

    public static final int CANCELLED_BY_USER = PrintJobStatus.CANCELLED_BY_USER;

    public static final int CANCELLED_BY_BILLING_CODE = PrintJobStatus.CANCELLED_BY_BILLING_CODE;

    public static final int CANCELLED_BY_LIMIT = PrintJobStatus.CANCELLED_BY_LIMIT;

    public static final int CANCELLED = PrintJobStatus.CANCELLED;

    public static final int PROCESSING = PrintJobStatus.PROCESSING;

    public static final int UNKNOWN = PrintJobStatus.UNKNOWN;

    /**
     * These two codes come from the spooler callback rather than the printer; if any
     * PrintJobStatus constant equalled 101 or 102, the later put in the constructor would replace
     * that constant's key.
     */
    public static final int SPOOLER_COMPLETED = 101;

    public static final int SPOOLER_CANCELLED = 102;

    public static final String MESSAGE_KEY_COMPLETED = "complete";

    public static final String MESSAGE_KEY_ABORTED = "aborted";

    public static final String MESSAGE_KEY_CANCELLED_BY_USER = "cancelledByUser";

    public static final String MESSAGE_KEY_CANCELLED_BY_BILLING_CODE = "cancelledByBillingcode";

    public static final String MESSAGE_KEY_CANCELLED_BY_LIMIT = "cancelledByLimit";

    public static final String MESSAGE_KEY_CANCELLED = "cancelled";

    public static final String MESSAGE_KEY_PROCESSING = "processing";

    public static final String MESSAGE_KEY_UNKNOWN = "unknown";

    public static final String MESSAGE_KEY_SPOOLER_COMPLETED = "completeSendData";

    /**
     * Shares its key with CANCELLED, so a spooler cancel shows the same message as a printer-side
     * cancel.
     */
    public static final String MESSAGE_KEY_SPOOLER_CANCELLED = "cancelled";

    /**
     * Filled per instance in the no-argument constructor; every constructor must run it, which is
     * why the int constructor calls this() first.
     */
    private final Map<Integer, String> statusMap = new HashMap<Integer, String>();

    /**
     * Stays UNKNOWN when built with no argument; setStatus accepts any int, mapped or not.
     */
    private int status = UNKNOWN;

    public JobTrackingStatus() {
        statusMap.put(COMPLETED, MESSAGE_KEY_COMPLETED);
        statusMap.put(ABORTED, MESSAGE_KEY_ABORTED);
        statusMap.put(CANCELLED_BY_USER, MESSAGE_KEY_CANCELLED_BY_USER);
        statusMap.put(CANCELLED_BY_BILLING_CODE, MESSAGE_KEY_CANCELLED_BY_BILLING_CODE);
        statusMap.put(CANCELLED_BY_LIMIT, MESSAGE_KEY_CANCELLED_BY_LIMIT);
        statusMap.put(CANCELLED, MESSAGE_KEY_CANCELLED);
        statusMap.put(PROCESSING, MESSAGE_KEY_PROCESSING);
        statusMap.put(UNKNOWN, MESSAGE_KEY_UNKNOWN);
        statusMap.put(SPOOLER_COMPLETED, MESSAGE_KEY_SPOOLER_COMPLETED);
        statusMap.put(SPOOLER_CANCELLED, MESSAGE_KEY_SPOOLER_CANCELLED);
    }

    public JobTrackingStatus(int status) {
        this();
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @param status Job tracking status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get status message.
     * @return the message.
     */
    public String getMessage() {
        // Any code that was never put in the map, such as an arbitrary value given to setStatus,
        // falls back to the unknown key instead of passing null to Messages.
        String key = statusMap.get(this.status);
        if (key == null) {
            key = MESSAGE_KEY_UNKNOWN;
        }
        return Messages.getString(key);
    }
}
