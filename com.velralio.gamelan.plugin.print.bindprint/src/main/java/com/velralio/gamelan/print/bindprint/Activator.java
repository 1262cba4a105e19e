/*
 * Holds the services handed to this bundle in static fields and exposes them through static
 * getters, so the other classes here can reach them without a reference to this instance. The set
 * and unset methods store and clear each service. activate enables Logger with the stored
 * LoggerProvider, creates the JobTrackingManager, and builds, initializes and starts the
 * AppAccessor. deactivate stops the trackers, closes the AppAccessor and disables Logger.
 * AppAccessor and PrinterMonitorManager read these services in their field initializers, so every
 * service they use must already be set when activate runs.
 */
package com.velralio.gamelan.print.bindprint;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.preference.PreferenceDialogLauncher;
import com.velralio.gamelan.core.ui.tasktray.TrayIconManager;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Each field stays null until its set method runs and may return to null on unset; the getters
	 * hand out whatever is current, including null.
	 */
	private static LoggerProvider loggerProvider = null;
	private static LocationService locationService = null;
	private static PreferenceService preferenceService = null;
	private static TrayIconManager trayIconManager = null;
	private static PreferenceDialogLauncher preferenceDialogLauncher = null;
	private static SpoolerUtilityService spoolerUtilityService = null;
	private static PrinterMonitor printerMonitor = null;

	private static JobTrackingManager jobTrackingManager = null;

	private static AppAccessor appAccessor = null;

	/**
	 * Both bundle callbacks are empty; setup and teardown happen only in activate and deactivate.
	 */
	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	public synchronized void activate(BundleContext context) {

		// This goes to standard output because the platform logger is only enabled on the next
		// line.
		Logger.console(getClass(), "activate", "");

		Logger.activate(loggerProvider);
		Logger.getLogger().info("activate", "");

		// This is created before AppAccessor, so it exists even when the external application
		// fails to start.
		jobTrackingManager = new JobTrackingManager();
		// The constructor runs outside the try block, so a failure while AppAccessor reads its
		// services and tray icon propagates out of activate.
		appAccessor = new AppAccessor();
		// A failure in initialize or start is only logged, so activation still completes and
		// appAccessor stays set for deactivate.
		try {
			appAccessor.initialize();
			appAccessor.start();
		} catch (Exception e) {
			Logger.getLogger().error("activate", "Failed to start.", e);
		}
	}

	public synchronized void deactivate(BundleContext context) {

		Logger.console(getClass(), "deactivate", "");

		// 禁用
		Logger.getLogger().info("deactivate", "");
		// Trackers are stopped and dropped first, then the external process is closed; Logger is
		// disabled last so that close can still log.
		jobTrackingManager.stopAll();
		jobTrackingManager = null;

		appAccessor.close();

		Logger.deactivate();
	}

	public static AppAccessor getAppAccessor() {
		return appAccessor;
	}

	public static LoggerProvider getLoggerProvider() {
		return loggerProvider;
	}

	public static LocationService getLocationService() {
		return locationService;
	}

	public static PreferenceService getPreferenceService() {
		return preferenceService;
	}

	public static TrayIconManager getTrayIconManager() {
		return trayIconManager;
	}

	public static PreferenceDialogLauncher getPreferenceDialogLauncher() {
		return preferenceDialogLauncher;
	}

	public static SpoolerUtilityService getSpoolerUtilityService() {
		return spoolerUtilityService;
	}

	public static PrinterMonitor getPrinterMonitor() {
		return printerMonitor;
	}

	public static JobTrackingManager getJobTrackingManager() {
		return jobTrackingManager;
	}

	/**
	 * Delegates to the AppAccessor, so this returns null until initialize has created the monitor
	 * manager.
	 */
	public static PrinterMonitorManager getPrinterMonitorManager() {
		return appAccessor.getPrinterMonitorManager();
	}

	/**
	 * 日志组件.
	 *
	 * @param loggerProvider
	 *            日志组件
	 */
	public synchronized void setLoggerProvider(LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	/**
	 * 日志组件.
	 *
	 * @param loggerProvider
	 *            日志组件
	 */
	public synchronized void unsetLoggerProvider(LoggerProvider loggerProvider) {
		// Clears the field whichever instance is passed; the logger Logger already holds stays in
		// use until Logger.deactivate.
		Activator.loggerProvider = null;
	}

	public synchronized void setLocationService(LocationService locationService) {
		Activator.locationService = locationService;
	}

	public synchronized void unsetLocationService(LocationService locationService) {
		Activator.locationService = null;
	}

	public synchronized void setPreferenceService(PreferenceService preferenceService) {
		Activator.preferenceService = preferenceService;
	}

	public synchronized void unsetPreferenceService(PreferenceService preferenceService) {
		Activator.preferenceService = null;
	}

	public synchronized void setTrayIconManager(TrayIconManager trayIconManager) {
		Activator.trayIconManager = trayIconManager;
	}

	public synchronized void unsetTrayIconManager(TrayIconManager trayIconManager) {
		Activator.trayIconManager = null;
	}

	public synchronized void setPreferenceDialogLauncher(PreferenceDialogLauncher preferenceDialogLauncher) {
		Activator.preferenceDialogLauncher = preferenceDialogLauncher;
	}

	public synchronized void unsetPreferenceDialogLauncher(PreferenceDialogLauncher preferenceDialogLauncher) {
		// Cleared only when the departing instance is the stored one, so unsetting an old launcher
		// after a new one was set keeps the new one.
		if (Activator.preferenceDialogLauncher == preferenceDialogLauncher) {
			Activator.preferenceDialogLauncher = null;
		}
	}

	public synchronized void setSpoolerUtilityService(SpoolerUtilityService spoolerUtilityService) {
		Activator.spoolerUtilityService = spoolerUtilityService;
	}

	public synchronized void unsetSpoolerUtilityService(SpoolerUtilityService spoolerUtilityService) {
		if (Activator.spoolerUtilityService == spoolerUtilityService) {
			Activator.spoolerUtilityService = null;
		}
	}

	public synchronized void setPrinterMonitor(PrinterMonitor printerMonitor) {
		Activator.printerMonitor = printerMonitor;
	}

	public synchronized void unsetPrinterMonitor(PrinterMonitor printerMonitor) {
		if (Activator.printerMonitor == printerMonitor) {
			Activator.printerMonitor = null;
		}
	}

}
