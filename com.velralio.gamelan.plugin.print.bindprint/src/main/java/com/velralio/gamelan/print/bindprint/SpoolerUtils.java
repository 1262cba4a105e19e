/*
 * Splits the requested printer names into those present in the spooler's current printer list and
 * those absent, keeping the input order and matching names exactly and case-sensitively. Null or
 * empty input returns an empty array without querying the spooler, and any other call queries it
 * once.
 */
package com.velralio.gamelan.print.bindprint;

import java.util.ArrayList;
import java.util.List;

public class SpoolerUtils {

	public static String[] getAvailablePrinters(String[] printerNames) {
		if (printerNames == null) {
			return new String[] {};
		}

		if (printerNames.length == 0) {
			return new String[] {};
		}

		List<String> printerNameList = new ArrayList<String>();

		String[] availablePrinters = Activator.getSpoolerUtilityService().getPrinterNames();

		for (String printerName : printerNames) {
			if (contains(printerName, availablePrinters)) {
				printerNameList.add(printerName);
			}
		}

		return printerNameList.toArray(new String[0]);

	}

	public static String[] getUnavailablePrinters(String[] printerNames) {
		if (printerNames == null) {
			return new String[] {};
		}

		if (printerNames.length == 0) {
			return new String[] {};
		}

		List<String> printerNameList = new ArrayList<String>();

		String[] availablePrinters = Activator.getSpoolerUtilityService().getPrinterNames();

		for (String printerName : printerNames) {
			if (!contains(printerName, availablePrinters)) {
				printerNameList.add(printerName);
			}
		}

		return printerNameList.toArray(new String[0]);
	}

	private static boolean contains(String target, String[] availablePrinters) {
		for (String printerName : availablePrinters) {
			if (printerName.equals(target)) {
				return true;
			}
		}
		return false;

	}
}
