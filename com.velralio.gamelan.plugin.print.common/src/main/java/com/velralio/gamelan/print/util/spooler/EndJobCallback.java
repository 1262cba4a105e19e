/*
 * JNA callback through which native code reports a job's final status and page count.
 */
package com.velralio.gamelan.print.util.spooler;

import com.sun.jna.Callback;

public interface EndJobCallback extends Callback {
    public void notify(int status, int pageCount);
}
