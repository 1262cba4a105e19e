/*
 * Single callback that MonitorThread runs once per polling cycle.
 */
package com.velralio.gamelan.print.printermonitor.internal.common;

public interface MonitorExecutor {

	void execute();
}
