package com.velralio.gamelan.print.jobtracking.internal;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobMonitor;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * This class defines all common things for this bundle and the bundle life cycle.
 */
public class Activator implements BundleActivator {

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.jobtracking"; //$NON-NLS-1$

	/**
	 * Static so other classes in the bundle can reach the bound services through the static
	 * getters. Declarative Services fills and clears them through the instance methods below. Each
	 * field is null until its service is bound and again after it is unbound.
	 */
	private static LoggerProvider loggerProvider = null;
	private static PrinterMonitor printerMonitor = null;
	private static PrintJobMonitor printJobMonitor = null;
	private static SpoolerUtilityService spoolerUtilityService = null;
	
	/**
	 * Do nothing.
	 * 
	 * @param context BundleContext
	 * @throws Exception If failed to start bundle, exception will be thrown
	 * @category BundleActivator
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// do nothing
	}

	/**
	 * Do nothing.
	 * 
	 * @param context BundleContext
	 * @throws Exception If failed to stop bundle, exception will be thrown
	 * @category BundleActivator
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// do nothing
	}

	/**
	 * Activate this bundle.<br>
	 * <br>
	 * 
	 * Activate logger.
	 * 
	 * @param context BundleContext
	 * @category DeclarativeServices
	 */
	public synchronized void activate(BundleContext context) {
		// Goes to standard output rather than the logger, because the logger has not been obtained
		// yet at this point.
		Logger.console(getClass(), "activate", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Expects loggerProvider to be bound before activation, since Logger.activate dereferences
		// it. If a logger is already held, it is kept and the provider is not asked again.
		Logger.activate(loggerProvider, PLUGIN_ID);
		Logger.getLogger().info("activate", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Deactivate this bundle.
	 * 
	 * Deactivate logger.
	 *
	 * @param context BundleContext
	 * @category DeclarativeServices
	 */
	public synchronized void deactivate(BundleContext context) {
		Logger.console(getClass(), "deactivate", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Logged before Logger.deactivate clears the logger; after that call getLogger returns
		// null.
		Logger.getLogger().info("deactivate", ""); //$NON-NLS-1$ //$NON-NLS-2$

		Logger.deactivate();
	}

	/**
	 * Get the LoggerProvider which is referred by DeclarativeServices.
	 * 
	 * @return LoggerProvider the LoggerProvider
	 */
	public static LoggerProvider getLoggerProvider() {
		return loggerProvider;
	}

	/**
	 * Get the PrinterMonitor which is referred by DeclarativeServices.
	 * 
	 * @return PrinterMonitor the PrinterMonitor
	 */
	public static PrinterMonitor getPrinterMonitor() {
    	return printerMonitor;
	}

	/**
	 * Get the PrintJobMonitor which is referred by DeclarativeServices
	 * 
	 * @return PrintJobMonitor the PrintJobMonitor
	 */
	public static PrintJobMonitor getPrintJobMonitor() {
    	return printJobMonitor;
	}

	/**
	 * Returns null while no spooler service is bound.
	 */
	public static SpoolerUtilityService getSpoolerUtilityService()
	{
		return spoolerUtilityService;
	}
	
	/**
	 * Setter for DeclarativeServices. Set the LoggerProvider which is referred by
	 * DeclarativeServices.
	 *  
	 * @param loggerProvider the LoggerProvider
	 */
	public synchronized void setLoggerProvider(LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	/**
	 * Unsetter for DeclarativeServices.
	 * 
	 * Remove the LoggerProvider which is referred by DeclarativeServices.
	 * 
	 * @param loggerProvider the LoggerProvider
	 */
	public synchronized void unsetLoggerProvider(LoggerProvider loggerProvider) {
		// Clears the field whatever instance is passed in.
		Activator.loggerProvider = null;
	}

	/**
	 * Setter for DeclarativeServices. Set the PrinterMonitor which is referred by
	 * DeclarativeServices.
	 *  
	 * @param printerMonitor the PrinterMonitor
	 */
	public void setPrinterMonitor(PrinterMonitor printerMonitor) {
    	Activator.printerMonitor = printerMonitor;
	}

	/**
	 * Unsetter for DeclarativeServices.
	 * 
	 * Remove the PrinterMonitor which is referred by DeclarativeServices.
	 * 
	 * @param printerMonitor the PrinterMonitor
	 */
	public void unsetPrinterMonitor(PrinterMonitor printerMonitor) {
		Activator.printerMonitor = null;
	}

	/**
	 * Setter for DeclarativeServices. Set the PrintJobMonitor which is referred by
	 * DeclarativeServices.
	 *  
	 * @param printJobMonitor the PrintJobMonitor
	 */
	public void setPrintJobMonitor(PrintJobMonitor printJobMonitor) {
    	Activator.printJobMonitor = printJobMonitor;
	}

	/**
	 * Unsetter for DeclarativeServices.
	 * 
	 * Remove the PrintJobMonitor which is referred by DeclarativeServices.
	 * 
	 * @param printJobMonitor the PrintJobMonitor
	 */
	public void unsetPrintJobMonitor(PrintJobMonitor printJobMonitor) {
		Activator.printJobMonitor = null;
	}

	public void setSpoolerUtilityService(SpoolerUtilityService spoolerUtilityService)
	{
		Activator.spoolerUtilityService = spoolerUtilityService;
	}
	
	public void unsetSpoolerUtilityService(SpoolerUtilityService spoolerUtilityService)
	{
		// Clears only when the unbound service is the one held. A replacement bound before the old
		// one is unbound therefore stays in place.
		if (Activator.spoolerUtilityService == spoolerUtilityService) {
			Activator.spoolerUtilityService = null;			
		}
	}
}
