package com.velralio.gamelan.core.log.logger.bundle;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.implement.LoggerProviderImpl;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * LoggerServiceFactory provide logger service instance
 * to an individual bundle which requests the service<br>
 * 
 * 
 */
public class LoggerServiceFactory implements ServiceFactory
{

	/** the map used for remember logger provider by bundle*/
	Map<String, LoggerProvider> loggerServiceMap = new HashMap<String, LoggerProvider>();

	/**
	 * Creates a new service object for a bundle*
	 * 
	 * @param bundle The requesting bundle
	 * @param registration The ServiceRegistration object for the service
	 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration)
	 */
	public synchronized Object getService(Bundle bundle, ServiceRegistration registration)
	{
		// There is one provider per symbolic name, so bundles sharing a name get the same
		// instance. All three methods lock the factory, so the map is never touched concurrently.
		LoggerProvider provider = loggerServiceMap.get(bundle.getSymbolicName());
		if (provider == null)
		{
			provider = new LoggerProviderImpl(bundle.getSymbolicName());
			loggerServiceMap.put(bundle.getSymbolicName(), provider);
		}
		return provider;
	}

	/**
	 * Releases a service object from a bundle*
	 * 
	 * @param bundle The requesting bundle
	 * @param registration The ServiceRegistration object for the service
	 * @param service The supplied service object
	 * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration,
	 *      java.lang.Object)
	 */
	public synchronized void ungetService(Bundle bundle, ServiceRegistration registration, Object service)
	{
		// The provider is stopped before it is removed. The next getService for the same name
		// builds a fresh provider.
		LoggerProvider p = loggerServiceMap.get(bundle.getSymbolicName());
		// if provider exist in map, stop it and release resource
		if (p != null)
		{
			p.stop();
		}
		loggerServiceMap.remove(bundle.getSymbolicName());
	}

	/**
	 * When close bundle, we will do some clear or work for release resource*
	 */
	public synchronized void stop()
	{
		// Every cached provider is stopped first, then the whole map is emptied.
		for (String bundleName : loggerServiceMap.keySet())
		{
			LoggerProvider provider = loggerServiceMap.get(bundleName);
			if (provider != null)
			{
				provider.stop();
			}
		}
		loggerServiceMap.clear();
	}
}
