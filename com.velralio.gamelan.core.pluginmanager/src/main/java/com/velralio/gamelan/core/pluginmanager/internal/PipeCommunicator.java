package com.velralio.gamelan.core.pluginmanager.internal;

import com.velralio.gamelan.core.pluginmanager.internal.util.RandomAccessWideByteFile;

import java.io.IOException;

/**
 * pipe communicator utility
 * 
 */
public class PipeCommunicator {

    /**
     * pipe file for starter process requester
     */
    private RandomAccessWideByteFile parentPipe;

    /**
     * pipe for admin process
     */
    private RandomAccessWideByteFile adminPipe;

    /**
     * (need to add start string) file pipe for starter process communication
     */
    private final String parentPipeName;

    /**
     * pipe name for admin process
     */
    private final String adminPipeName;

    /**
     * pipe encoding
     */
    private String code = RandomAccessWideByteFile.UTF_16LE;

    /**
     * number of pipe open retry count
     */
    private int retry = 30;

    /**
     * starter pipe suffix
     */
    public static final String STARTER_SUFFIX = "start";

    /**
     * set pipe name for starter requester
     * 
     * the other name = adminPipeName + "start"
     * 
     * @param pipeName
     */
    public PipeCommunicator(String pipeName) {
        // The starter pipe name is always the admin name plus "start", the same rule
        // getStarterPipeName uses.
        this.parentPipeName = pipeName + STARTER_SUFFIX;
        this.adminPipeName = pipeName;
    }

    /**
     * wait for admin process start
     * 
     * @return true:success pipe connection false: received message is not
     *         "success"
     * @throws IOException
     */
    public boolean waitForAdminProcessStart() throws IOException {
        String message = null;
        try {
            // Both pipes are opened with the current retry count and encoding, so setCode and
            // setRetryCount only affect pipes opened afterwards.
            this.parentPipe = new RandomAccessWideByteFile(this.parentPipeName, this.code, this.retry);
            message = this.parentPipe.readLine();
        } catch (IOException ex) {
            throw ex;
        } finally {
            // The starter pipe is read for one line only and is closed on every path.
            if (this.parentPipe != null) {
                try {
                    this.parentPipe.close();
                    this.parentPipe = null;
                } catch (Exception ex) {
                    // Not need to process
                }
            }
        }
        // Only the exact message "success" opens the admin pipe. Any other line, including null at
        // end of stream, returns false.
        if ("success".equals(message)) {
            this.adminPipe = new RandomAccessWideByteFile(this.adminPipeName, this.code, this.retry);
            return true;
        } else {
            return false;
        }
    }

    /**
     * set pipe encoding
     * 
     * @param String cd
     */
    public void setCode(String cd) {
        this.code = cd;
    }

    /**
     * set pipe open retry count
     * 
     * @param int count
     */
    public void setRetryCount(int count) {
        this.retry = count;
    }

    /**
     * get encoding
     * 
     * @return String pipe encoding
     */
    public String getCode() {
        return this.code;
    }

    /**
     * get retry count
     * 
     * @return int retry count
     */
    public int getRetryCount() {
        return this.retry;
    }

    /**
     * send message to admin process
     * 
     * @param message
     */
    public void send(String message) throws IOException {
        // Messages are dropped without error until waitForAdminProcessStart has returned true.
        if (this.adminPipe != null) {
            this.adminPipe.writeString(message);
        }
    }

    /**
     * close connection
     */
    public void closeConnection() {
        // Close errors are ignored.
        try {
            if (this.parentPipe != null) {
                this.parentPipe.close();
            }
            if (this.adminPipe != null) {
                this.adminPipe.close();
            }
        } catch (IOException exp) {
        }
    }

    /**
     * wait for message send
     * 
     * @return message read from the admin pipe
     * @throws IOException
     */
    public String getMessage() throws IOException {
        // Must only be called after waitForAdminProcessStart returned true. Before that adminPipe
        // is null.
        return this.adminPipe.readLine();
    }

    /**
     * get admin process starter pipe name
     */
    public static String getStarterPipeName(String adminPipeName) {
        return adminPipeName + STARTER_SUFFIX;
    }
}
