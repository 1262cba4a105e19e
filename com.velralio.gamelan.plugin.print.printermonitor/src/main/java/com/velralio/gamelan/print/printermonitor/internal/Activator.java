package com.velralio.gamelan.print.printermonitor.internal;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobMonitor;
import com.velralio.gamelan.print.printermonitor.printjob.internal.SNMPPrintJobMonitor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The Class Activator. Activates and stops the plugin.
 */
public class Activator implements BundleActivator {

	/** The plugin id. */
	public static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.printermonitor";

	/** The location service. */
	public static LocationService locationService = null;

	/** The logger provider. */
	private static LoggerProvider loggerProvider = null;

	/** The printer monitor. */
	private static PrinterMonitor printerMonitor = null;

	/** The print job monitor. */
	private static PrintJobMonitor printJobMonitor = null;

	/** The service registrations of the monitors. */
	private ServiceRegistration<PrinterMonitor> printerMonitorRegistration = null;
	/**
	 * The registrations are kept so that deactivate can unregister both services.
	 */
	private ServiceRegistration<PrintJobMonitor> printJobMonitorRegistration = null;

	/**
	 * Gets the printer monitor.
	 *
	 * @return the printer monitor
	 */
	public static PrinterMonitor getPrinterMonitor() {
		// This is null until activate runs, and deactivate does not clear it.
		return printerMonitor;
	}

	/**
	 * Gets the print job monitor.
	 *
	 * @return the print job monitor
	 */
	public static PrintJobMonitor getPrintJobMonitor() {
		return printJobMonitor;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Activate.
	 *
	 * @param context
	 *            the context
	 */
	synchronized public void activate(BundleContext context) {
		// This line goes to stdout, before the plug-in logger exists.
		Logger.console(getClass(), "activate", "");

		// Initialize the logger.
		Logger.activate(loggerProvider, PLUGIN_ID);
		// setLoggerProvider must have run first, because Logger.activate dereferences the
		// provider.
		Logger.getLogger().info("activate", "");

		// The location service must be set beforehand. Images are taken from the images folder
		// under this plug-in's path.
		printerMonitor = new SNMPPrinterMonitor(
				locationService.getPluginsPath(PLUGIN_ID) + "/images");
		printerMonitorRegistration = context.registerService(PrinterMonitor.class, printerMonitor,
				null);
		printJobMonitor = new SNMPPrintJobMonitor();
		printJobMonitorRegistration = context.registerService(PrintJobMonitor.class, printJobMonitor,
				null);
	}

	/**
	 * Deactivate.
	 *
	 * @param context
	 *            the context
	 */
	synchronized public void deactivate(BundleContext context) {
		Logger.console(getClass(), "deactivate", "");
		Logger.getLogger().info("deactivate", "");
		// The services are withdrawn before the monitors stop, so no new caller obtains a monitor
		// that is shutting down. The casts below assume the instances created in activate.
		printerMonitorRegistration.unregister();
		printJobMonitorRegistration.unregister();
		((SNMPPrintJobMonitor) printJobMonitor).stop();
		((SNMPPrinterMonitor) printerMonitor).stopAll();
		// Deactivating the logger last lets the stop calls above still log through the provider.
		Logger.deactivate();
	}

	/**
	 * Sets the location service.
	 *
	 * @param locationService
	 *            the new location service
	 */
	synchronized public void setLocationService(LocationService locationService) {
		Activator.locationService = locationService;
	}

	/**
	 * Unset location service.
	 *
	 * @param locationService
	 *            the location service
	 */
	synchronized public void unsetLocationService(LocationService locationService) {
		// The field is cleared whatever argument is passed.
		Activator.locationService = null;
	}

	/**
	 * Sets the logger provider.
	 *
	 * @param loggerProvider
	 *            the new logger provider
	 */
	synchronized public void setLoggerProvider(LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	/**
	 * Unset logger provider.
	 *
	 * @param loggerProvider
	 *            the logger provider
	 */
	synchronized public void unsetLoggerProvider(LoggerProvider loggerProvider) {
		// The field is cleared whatever argument is passed. Logger keeps its own reference until
		// Logger.deactivate.
		Activator.loggerProvider = null;
	}

}
