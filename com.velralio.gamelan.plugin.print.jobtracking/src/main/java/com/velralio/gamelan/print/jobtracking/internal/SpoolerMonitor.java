/*
 * Begins tracking of one print job by logging its printer and job ID, then passing them with the
 * callback to the spooler utility service.
 */
package com.velralio.gamelan.print.jobtracking.internal;

import com.velralio.gamelan.print.util.spooler.EndJobCallback;

public class SpoolerMonitor {

	public SpoolerMonitor() {
	}

	/**
	 * Activator must already hold the spooler service, and Logger must be activated first, because
	 * both static getters return null otherwise.
	 */
	public void start(String printerName, int jobId, EndJobCallback callback) {
		Logger.getLogger().info("start", "");
		Logger.getLogger().info("start", "Printer Name: " + printerName + ", Job ID: " + jobId);
		
		Activator.getSpoolerUtilityService().trackJobStatus(printerName, jobId, callback);
	}
}
