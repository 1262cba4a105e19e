package com.velralio.gamelan.core.http.setting.internal;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;

import org.osgi.framework.BundleContext;

/**
 * Activator
 * 
 * 
 */
public class Activator {

	// LocationService
	private static LocationService location;
	// LoggerServiceProvider
	private static LoggerProvider loggerProvider;

	/**
	 * start bundle
	 * 
	 * @param ctx BundleContext
	 */
	public void activate(BundleContext ctx) {
	}

	/**
	 * stop bundle
	 * 
	 * @param ctx BundleContext
	 */
	public void deactivate(BundleContext ctx) {
	}

	/**
	 * Location Serviceの取得
	 * 
	 * @return Location Service
	 */
	public static LocationService getLocationService() {
		// Null until a service is set, and again after it is removed.
		return location;
	}

	/**
	 * Logger Serviceの取得
	 * 
	 * @return Logger Service
	 */
	public static LoggerProvider getLoggerProvider() {
		return loggerProvider;
	}

	/**
	 * Location Serviceのセット
	 * 
	 * @param srv Location Service
	 */
	public synchronized void setLocationService(LocationService srv) {
		Activator.location = srv;
	}

	/**
	 * Location Serviceの削除 
	 * 
	 * @param srv Location Service
	 */
	public synchronized void unsetLocationService(LocationService srv) {
		// Clear only when the departing service is the one held, so a replacement set before the
		// old one is removed stays in place.
		if (srv.equals(location))
			location = null;
	}

	/**
	 * Logger Serviceのセット
	 * 
	 * @param loggerProvider
	 */
	public synchronized void setLoggerProvider(LoggerProvider loggerProvider) {
		Activator.loggerProvider = loggerProvider;
	}

	/**
	 * Logger Serviceの削除 
	 * 
	 * @param loggerProvider
	 */
	public synchronized void unsetLoggerProvider(LoggerProvider loggerProvider) {
		// Same rule as for the location service: a different provider leaving does not clear the
		// current one.
		if (loggerProvider.equals(Activator.loggerProvider))
			Activator.loggerProvider = null;
	}

}
