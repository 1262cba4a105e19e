/*
 * Stand-in for the Equinox Jetty HTTP service bundle (org.eclipse.equinox.http.jetty), which is not served
 * for Jetty 8: the customizer hook that 004 extends. Each method returns what it is given.
 */
package org.eclipse.equinox.http.jetty;

import java.util.Dictionary;

/**
 * Hook to adjust the Jetty connectors before the HTTP service starts them.
 */
public abstract class JettyCustomizer {

	public Object customizeHttpConnector(Object connector, Dictionary<String, ?> settings) {
		return connector;
	}

	public Object customizeHttpsConnector(Object connector, Dictionary<String, ?> settings) {
		return connector;
	}
}
