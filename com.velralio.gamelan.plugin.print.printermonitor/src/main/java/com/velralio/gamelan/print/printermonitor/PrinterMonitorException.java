package com.velralio.gamelan.print.printermonitor;

/**
 * The Class PrinterMonitorException. Represents the exception
 */
public class PrinterMonitorException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new printer monitor exception.
	 *
	 * @param message
	 *            the message
	 */
	public PrinterMonitorException(String message) {
		// Only the message is kept; this class offers no constructor taking a cause.
		super(message);
	}

}
