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
	private final Map<String, String> printerAddressMap = new HashMap<String, String>();

	public void start(String[] printerNames) {
		for (String printerName : printerNames) {
			startMonitoring(printerName);
		}
	}

	private void startMonitoring(String printerName) {

		String uri = spoolerUtility.getHostAddress(printerName);
		if (uri != null) {
			Printer printer = new Printer();
			printer.setPrinterName(printerName);
			printer.setHostAddress(uri);

			String stid = printerMonitor.start(printer, INTERVAL);
			printerAddressMap.put(printerName, stid);
		}
	}

	public void change(String[] printerNames) {

		if (printerNames == null) {
			return;
		}

		for (String printerName : printerNames) {
			if (!printerAddressMap.containsKey(printerName)) {
				startMonitoring(printerName);
			}
		}

		List<String> tmpList = new ArrayList<String>();

		for (String printerName : printerAddressMap.keySet()) {
			if (!contains(printerName, printerNames)) {
				stopMonitoring(printerName);
				tmpList.add(printerName);
			}
		}

		for (String tmpPrinterName : tmpList) {
			printerAddressMap.remove(tmpPrinterName);
		}
	}

	private boolean contains(String printerName, String[] printerNames) {
		for (String printerName2 : printerNames) {
			if (printerName2.equals(printerName)) {
				return true;
			}
		}
		return false;
	}

	private void stopMonitoring(String printerName) {
		String stid = printerAddressMap.get(printerName);
		printerMonitor.stop(stid);
	}

	/**
	 * 全てのプリンタのプリンタ監視を停止します。.
	 */
	public void stopAll() {

		// 停止処理
		for (String printerName : printerAddressMap.keySet()) {
			stopMonitoring(printerName);
		}
		// Mapの初期化
		printerAddressMap.clear();
	}

}
