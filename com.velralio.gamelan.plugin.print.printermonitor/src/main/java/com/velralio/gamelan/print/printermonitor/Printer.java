package com.velralio.gamelan.print.printermonitor;

/**
 * The Class Printer. Represents a printer.
 */
public class Printer {

	/** The host address. */
	private String hostAddress;

	/** The printer name. */
	private String printerName;

	/**
	 * Gets the host address.
	 *
	 * @return the host address
	 */
	public String getHostAddress() {
		// Returns null until setHostAddress is called; no default address exists.
		return hostAddress;
	}

	/**
	 * Sets the host address.
	 *
	 * @param hostAddress
	 *            the new host address
	 */
	public void setHostAddress(String hostAddress) {
		// Stored as given, with no format check; null is accepted.
		this.hostAddress = hostAddress;
	}

	/**
	 * Gets the printer name.
	 *
	 * @return the printer name
	 */
	public String getPrinterName() {
		// Returns null until setPrinterName is called.
		return printerName;
	}

	/**
	 * Sets the printer name.
	 *
	 * @param printerName
	 *            the new printer name
	 */
	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

}
