package com.velralio.gamelan.print.printermonitor;

/**
 * The Interface PrinterMonitor.
 */
public interface PrinterMonitor {

	/**
	 * Start.
	 *
	 * @param printer
	 *            the printer
	 * @param interval
	 *            the interval
	 * @return the string
	 */
	public String start(Printer printer, int interval);

	/**
	 * Stop.
	 *
	 * @param monitorId
	 *            the monitor id
	 */
	public void stop(String monitorId);

	/**
	 * Gets the status.
	 *
	 * @param monitorId
	 *            the monitor id
	 * @return the status
	 */
	public PrinterStatus getStatus(String monitorId);

	/**
	 * Gets the status.
	 *
	 * @param printer
	 *            the printer
	 * @return the status
	 */
	public PrinterStatus getStatus(Printer printer);

	/**
	 * Gets the capability.
	 *
	 * @param monitorId
	 *            the monitor id
	 * @return the capability
	 */
	public PrinterCapability getCapability(String monitorId);

	/**
	 * Gets the capability.
	 *
	 * @param printer
	 *            the printer
	 * @return the capability
	 */
	public PrinterCapability getCapability(Printer printer);

}
