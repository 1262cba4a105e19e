package com.velralio.gamelan.core.pluginmanager;

import com.velralio.gamelan.core.util.Version;

import org.osgi.framework.BundleException;

/**
 * An OSGi bundle that belongs to a plugin: its ID, symbolic name, version and state.
 * The state takes the values of {@link org.osgi.framework.Bundle}.
 */
@SuppressWarnings("rawtypes")
public interface Bundle extends Comparable {

    /**
     * These constants copy the values of org.osgi.framework.Bundle, so a state read from an OSGi
     * bundle can be stored and compared without conversion. The OSGi states are single-bit flags,
     * so several of them can be tested against a mask.
     */
    int UNINSTALLED = org.osgi.framework.Bundle.UNINSTALLED;
    int INSTALLED = org.osgi.framework.Bundle.INSTALLED;
    int RESOLVED = org.osgi.framework.Bundle.RESOLVED;
    int STARTING = org.osgi.framework.Bundle.STARTING;
    int STOPPING = org.osgi.framework.Bundle.STOPPING;
    int ACTIVE = org.osgi.framework.Bundle.ACTIVE;

    /**
     * @return the OSGi bundle ID
     */
    long getId();

    /**
     * @return the bundle symbolic name
     */
    String getSymbolicName();

    /**
     * @return the formatted version string
     */
    String getFormattedVersionString();

    /**
     * @return the version string
     */
    String getVersionString();

    /**
     * @return the version
     */
    Version getVersion();

    /**
     * @return the bundle state
     */
    int getState();

    /**
     * @param state the bundle state
     */
    void setState(int state);

    /**
     * Start the OSGi bundle.
     * 
     * @throws BundleException if the bundle can not be started
     */
    void start() throws BundleException;

    /**
     * Stop the OSGi bundle.
     * 
     * @throws BundleException if the bundle can not be stopped
     */
    void stop() throws BundleException;
}
