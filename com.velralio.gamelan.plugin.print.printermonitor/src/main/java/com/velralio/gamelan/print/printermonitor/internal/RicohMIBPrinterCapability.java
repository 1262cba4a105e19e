package com.velralio.gamelan.print.printermonitor.internal;

import com.velralio.gamelan.print.printermonitor.internal.common.MIBAccessor;

import jp.co.ricoh.xgp.rncj.common.ResultInfo;

/**
 * The Class RicohMIBPrinterCapability. This class acquires printer capability via a MIB.
 */
public class RicohMIBPrinterCapability extends MIBAccessor {

	/** The Constant RETRY_COUNT. */
	private final static int RETRY_COUNT = 3;

	/** The Constant CONNECTION_TIMEOUT. */
	private final static int CONNECTION_TIMEOUT = 700;

	/** The Constant ACQUISITION_GDM_SYSTEM. */
	private final static String ACQUISITION_GDM_SYSTEM = "Acquisition.GDM_System";

	/** The Constant ACQUISITION_MDM_SYSTEM. */
	private final static String ACQUISITION_MDM_SYSTEM = "Acquisition.MDM_System";

	/** The Constant PROPERTY_COLORANTS. */
	private final static String PROPERTY_COLORANTS = "Colorants";

	/** The Constant PROPERTY_FUNC_TYPE. */
	private final static String PROPERTY_FUNC_TYPE = "FuncType";

	/**
	 * Gets the colorants.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the colorants
	 */
	public IntegerResult getColorants(String hostAddress) {
		// Every query here uses 3 retries and a 700 ms timeout, passed to the SNMP options built
		// in connect.
		ResultInfo responseData = connect(hostAddress, ACQUISITION_GDM_SYSTEM,
				PROPERTY_COLORANTS, RETRY_COUNT, CONNECTION_TIMEOUT);
		// A null reply from connect (bad host, failed lookup or library error) comes back as
		// NO_RESPONSE, not as an exception.
		return getIntegerValue(responseData, 0, PROPERTY_COLORANTS);
	}

	/**
	 * Gets the function type.
	 *
	 * @param hostAddress
	 *            the host address
	 * @return the function type
	 */
	public IntegersResult getFuncType(String hostAddress) {
		ResultInfo responseData = connect(hostAddress, ACQUISITION_MDM_SYSTEM,
				PROPERTY_FUNC_TYPE, RETRY_COUNT, CONNECTION_TIMEOUT);
		// Size 0 makes getIntegerValues read one value per element the object holds, so the array
		// length follows the device reply.
		return getIntegerValues(responseData, 0, 0, PROPERTY_FUNC_TYPE);
	}
}
