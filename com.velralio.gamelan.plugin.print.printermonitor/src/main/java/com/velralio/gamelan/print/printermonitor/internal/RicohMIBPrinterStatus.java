package com.velralio.gamelan.print.printermonitor.internal;

import com.velralio.gamelan.print.printermonitor.internal.common.MIBAccessor;

import jp.co.ricoh.xgp.rncj.common.ResultInfo;

/**
 * The Class RicohMIBPrinterStatus. This class acquires printer status via a MIB.
 */
public class RicohMIBPrinterStatus extends MIBAccessor {

	/** The Constant RETRY_COUNT. */
	private final static int RETRY_COUNT = 3;

	/** The Constant CONNECTION_TIMEOUT. */
	private final static int CONNECTION_TIMEOUT = 700;

	/** The Constant ACQUISITION_IM_PRINTER. */
	private final static String ACQUISITION_IM_PRINTER = "Acquisition.IM_Printer";

	/** The Constant ACQUISITION_IM_SYSTEM. */
	private final static String ACQUISITION_IM_SYSTEM = "Acquisition.IM_System";

	/** The Constant PROPERTY_PRINTER_STATUS_SUMMARY. */
	private final static String PROPERTY_PRINTER_STATUS_SUMMARY = "PrinterStatusSummary";

	/** The Constant PROPERTY_DEVICE_STATUS_PRINTER. */
	private final static String PROPERTY_DEVICE_STATUS_PRINTER = "DeviceStatusPrinter";

	/** The Constant PROPERTY_PRINT_STATUS. */
	private final static String PROPERTY_PRINT_STATUS = "PrinterStatus";

	/** The Constant PROPERTY_ENERGY_STATUS_CURRENT. */
	private final static String PROPERTY_ENERGY_STATUS_CURRENT = "EnergyStatusCurrent";

	/**
	 * Gets the printer status summary.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the printer status summary
	 */
	public IntegerResult getPrinterStatusSummary(String hostAddress) {
		// Each getter opens its own connection with its own retries, so a silent host can cost one
		// full timeout cycle per property queried.
		ResultInfo responseData = connect(hostAddress, ACQUISITION_IM_PRINTER,
				PROPERTY_PRINTER_STATUS_SUMMARY, RETRY_COUNT, CONNECTION_TIMEOUT);
		// The summary is read as bytes and only the first byte is used, sign-extended; e.g. 0x84
		// becomes -124, but its low eight bits still carry bits 2 and 7, so the bit tests on it
		// keep working.
		return getByteIntegerValue(responseData, 0, PROPERTY_PRINTER_STATUS_SUMMARY);
	}

	/**
	 * Gets the device status of the printer.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the device status of the printer
	 */
	public IntegerResult getDeviceStatusPrinter(String hostAddress) {
		ResultInfo responseData = connect(hostAddress, ACQUISITION_IM_PRINTER,
				PROPERTY_DEVICE_STATUS_PRINTER, RETRY_COUNT, CONNECTION_TIMEOUT);
		return getIntegerValue(responseData, 0, PROPERTY_DEVICE_STATUS_PRINTER);
	}

	/**
	 * Gets the printer status.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the printer status
	 */
	public IntegerResult getPrinterStatus(String hostAddress) {
		ResultInfo responseData = connect(hostAddress, ACQUISITION_IM_PRINTER,
				PROPERTY_PRINT_STATUS, RETRY_COUNT, CONNECTION_TIMEOUT);
		return getIntegerValue(responseData, 0, PROPERTY_PRINT_STATUS);
	}

	/**
	 * Gets the energy status current.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the energy status current
	 */
	public IntegerResult getEnergyStatusCurrent(String hostAddress) {
		// Energy status is read from the IM_System category, unlike the other three properties,
		// which come from IM_Printer.
		ResultInfo responseData = connect(hostAddress, ACQUISITION_IM_SYSTEM,
				PROPERTY_ENERGY_STATUS_CURRENT, RETRY_COUNT, CONNECTION_TIMEOUT);
		return getIntegerValue(responseData, 0, PROPERTY_ENERGY_STATUS_CURRENT);
	}
}
