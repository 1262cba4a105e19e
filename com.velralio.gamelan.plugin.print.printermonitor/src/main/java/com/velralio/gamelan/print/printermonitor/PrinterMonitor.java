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
	 * @param hostAddress
	 *            the host address
	 */
	public void stop(String hostAddress);

	/**
	 * Gets the status.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the status
	 */
	public PrinterStatus getStatus(String hostAddress);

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
	 * @param hostAddress
	 *            the host address
	 * @return the capability
	 */
	public PrinterCapability getCapability(String hostAddress);

	/**
	 * Gets the capability.
	 *
	 * @param printer
	 *            the printer
	 * @return the capability
	 */
	public PrinterCapability getCapability(Printer printer);

}
