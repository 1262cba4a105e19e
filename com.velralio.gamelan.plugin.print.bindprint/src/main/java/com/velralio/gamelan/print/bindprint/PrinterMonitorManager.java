/*
 * Keeps one PrinterMonitor session per printer in a map from printer name to the state tracking id
 * that PrinterMonitor.start returns. start opens sessions for a list, change reconciles the
 * sessions with a new list, and stopAll ends every session and empties the map. A printer whose
 * host address the spooler cannot resolve is skipped and left out of the map, so each later change
 * tries it again.
 */
package com.velralio.gamelan.print.bindprint;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterMonitorManager {

	/** プリンタ監視の間隔. */
	private static final int INTERVAL = 60000;

	private final SpoolerUtilityService spoolerUtility = Activator.getSpoolerUtilityService();
	private final PrinterMonitor printerMonitor = Activator.getPrinterMonitor();

	/** プリンタ名とState Tracking IDのマップ */
	private final Map<String, String> stateTrackingIdMap = new HashMap<String, String>();

	public void start(String[] printerNames) {
		for (String printerName : printerNames) {
			startMonitoring(printerName);
		}
	}

	private void startMonitoring(String printerName) {

		String hostAddress = spoolerUtility.getHostAddress(printerName);
		if (hostAddress != null) {
			Printer printer = new Printer();
			printer.setPrinterName(printerName);
			printer.setHostAddress(hostAddress);

			String stid = printerMonitor.start(printer, INTERVAL);
			stateTrackingIdMap.put(printerName, stid);
		}
	}

	public void change(String[] printerNames) {

		// A null list leaves monitoring as it is, while an empty list stops every printer.
		if (printerNames == null) {
			return;
		}

		for (String printerName : printerNames) {
			if (!stateTrackingIdMap.containsKey(printerName)) {
				startMonitoring(printerName);
			}
		}

		// Names are collected here and removed after the loop, because removing from the key set
		// while iterating over it throws ConcurrentModificationException. Example: sessions {A, B}
		// and change([B, C]) start C, stop A and leave {B, C}.
		List<String> stoppedPrinterNames = new ArrayList<String>();

		for (String printerName : stateTrackingIdMap.keySet()) {
			if (!contains(printerName, printerNames)) {
				stopMonitoring(printerName);
				stoppedPrinterNames.add(printerName);
			}
		}

		for (String stoppedPrinterName : stoppedPrinterNames) {
			stateTrackingIdMap.remove(stoppedPrinterName);
		}
	}

	private boolean contains(String printerName, String[] printerNames) {
		for (String eachPrinterName : printerNames) {
			if (eachPrinterName.equals(printerName)) {
				return true;
			}
		}
		return false;
	}

	private void stopMonitoring(String printerName) {
		// Only stops the session; the callers remove the map entry themselves.
		String stid = stateTrackingIdMap.get(printerName);
		printerMonitor.stop(stid);
	}

	/**
	 * 全てのプリンタのプリンタ監視を停止します。.
	 */
	public void stopAll() {

		// 停止処理
		for (String printerName : stateTrackingIdMap.keySet()) {
			stopMonitoring(printerName);
		}
		// Mapの初期化
		stateTrackingIdMap.clear();
	}

}
