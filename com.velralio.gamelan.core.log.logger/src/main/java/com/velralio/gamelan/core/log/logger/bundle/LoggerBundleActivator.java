package com.velralio.gamelan.core.log.logger.bundle;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.configuration.LoggerBundleConfig;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator of logger bundle
 * Core logger business logic will put in here
 * 
 */
public class LoggerBundleActivator
{
	/** The core bundle name */
	public static final String CORE_NAME = "com.velralio.gamelan.core";

	/** The LoggerServiceFactory for every bundle*/
	LoggerServiceFactory loggerFactory = null;

	/** Registration of logger service*/
	private ServiceRegistration registration = null;

	/** the value of service LocationService*/
	private static LocationService location = null;

	/** the value of service PreferenceService*/
	private static PreferenceService preference = null;

	/** the value of service DatabaseManager*/
	private static DatabaseManager databaseManager = null;

	/**
	 * The start method of logger bundle activator
	 * 
	 * @param context The context of Service Platform
	 * @throws IllegalStateException
	 */
	public void activate(BundleContext context) throws IllegalStateException
	{
		// initial bundle configuration
		LoggerBundleConfig.createInstance(CORE_NAME, preference);

		// initial logger-logger
		LoggerLogger.setup(context.getBundle().getSymbolicName(), location.getLogPath(CORE_NAME));

		// make provider an osgi service
		LoggerLogger.log(LogLevel.INFO, "Bundle start.");
		// Runs only after the bundle configuration and LoggerLogger are set up. Location must
		// already be bound, since getLogPath is called on it above.
		loggerFactory = new LoggerServiceFactory();
		// Published under the LoggerProvider interface name with no service properties.
		registration = context.registerService(LoggerProvider.class.getName(), loggerFactory, null);
	}

	/**
	 * The stop method of logger bundle activator*
	 * 
	 * @throws IllegalStateException
	 */
	public void deactivate() throws IllegalStateException
	{
		// release resource
		this.registration.unregister();
		// The registration is withdrawn first, so no bundle can obtain the provider while its
		// loggers are being stopped.
		this.loggerFactory.stop();

		// root logger
		LoggerLogger.log(LogLevel.INFO, "Bundle stop.");
		// Stopped last so the "Bundle stop." entry above is still written.
		LoggerLogger.stop();
	}

	/**
	 * The value of property location
	 * 
	 * @return the location service
	 */
	public static LocationService getLocationService()
	{
		return location;
	}

	/**
	 * The value of property preference
	 * 
	 * @return the preference service
	 */
	public static PreferenceService getPreferenceService()
	{
		return preference;
	}

	/**
	 * The value of property databaseManager
	 * 
	 * @return the database manager service
	 */
	public static DatabaseManager getDatabaseManagerService()
	{
		return databaseManager;
	}

	/**
	 * Set location service property
	 * @param location the location to set
	 */
	public synchronized void getLocation(LocationService location)
	{
		// The fields are static so that the static getters expose the currently bound service to
		// classes with no reference to the activator.
		LoggerBundleActivator.location = location;
	}

	/**
	 * Unset location service property
	 * 
	 * @param location the location service being removed
	 */
	public synchronized void ungetLocation(LocationService location)
	{
		// Clears the field only when the departing service is the one currently held, so a
		// replacement bound before the old one is unbound stays in place.
		if (location.equals(LoggerBundleActivator.location))
		{
			LoggerBundleActivator.location = null;
		}
	}

	/**
	 * Set preference service
	 * @param preference the preference to set
	 */
	public synchronized void getPreference(PreferenceService preference)
	{
		LoggerBundleActivator.preference = preference;
	}

	/**
	 * Unset preference service
	 * 
	 * @param preference the preference service being removed
	 */
	public synchronized void ungetPreference(PreferenceService preference)
	{
		if (preference.equals(LoggerBundleActivator.preference))
		{
			LoggerBundleActivator.preference = null;
		}
	}

	/**
	 * Set database manager
	 * @param databaseManager the databaseManager to set
	 */
	public synchronized void getDatabaseManager(DatabaseManager databaseManager)
	{
		LoggerBundleActivator.databaseManager = databaseManager;
	}

	/**
	 * Un-set database manager
	 * 
	 * @param databaseManager the database manager being removed
	 */
	public synchronized void ungetDatabaseManager(DatabaseManager databaseManager)
	{
		if (databaseManager.equals(LoggerBundleActivator.databaseManager))
		{
			LoggerBundleActivator.databaseManager = null;
		}
	}
}
