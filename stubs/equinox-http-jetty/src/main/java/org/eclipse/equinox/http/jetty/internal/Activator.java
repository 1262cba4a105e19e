/*
 * Stand-in for the Equinox Jetty HTTP service bundle (org.eclipse.equinox.http.jetty), which is not served for
 * Jetty 8: starts a Jetty 8 server on org.osgi.service.http.port, lets the customizer named by
 * org.eclipse.equinox.http.jetty.customizer.class (a fragment of this bundle) adjust the HTTP connector and make
 * the HTTPS one, and registers an org.osgi.service.http.HttpService that maps each alias onto Jetty.
 */
package org.eclipse.equinox.http.jetty.internal;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.eclipse.equinox.http.jetty.JettyCustomizer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class Activator implements BundleActivator, HttpService {

	private Server server;

	public void start(BundleContext context) throws Exception {
		Dictionary<String, Object> settings = new Hashtable<String, Object>();
		SelectChannelConnector http = new SelectChannelConnector();
		http.setPort(Integer.parseInt(context.getProperty("org.osgi.service.http.port")));
		server = new Server();
		server.addConnector(http);
		String customizerName = context.getProperty("org.eclipse.equinox.http.jetty.customizer.class");
		if (customizerName != null) {
			JettyCustomizer customizer = (JettyCustomizer) Class.forName(customizerName).getDeclaredConstructor().newInstance();
			customizer.customizeHttpConnector(http, settings);
			SslSocketConnector https = new SslSocketConnector();
			Object made = customizer.customizeHttpsConnector(https, settings);
			if (made != https && made instanceof Connector) {
				server.addConnector((Connector) made);
			}
		}
		server.setHandler(new ServletContextHandler(ServletContextHandler.NO_SESSIONS));
		server.start();
		context.registerService(HttpService.class, this, null);
	}

	public void stop(BundleContext context) throws Exception {
		server.stop();
	}

	private ServletHandler handler() {
		return ((ServletContextHandler) server.getHandler()).getServletHandler();
	}

	/**
	 * Init parameters and context are ignored, and a repeated alias is not refused with
	 * NamespaceException as HttpService requires.
	 */
	public synchronized void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext httpContext)
			throws ServletException, NamespaceException {
		ServletHolder holder = new ServletHolder(servlet);
		holder.setName(alias);
		handler().addServletWithMapping(holder, alias);
	}

	public void registerResources(String alias, String name, HttpContext httpContext) throws NamespaceException {
		// Resources are refused here, whereas HttpService serves the named resources under the
		// alias.
		throw new UnsupportedOperationException("resources are not served");
	}

	/**
	 * An unknown alias passes silently, where HttpService throws IllegalArgumentException.
	 */
	public synchronized void unregister(String alias) {
		ServletHandler handler = handler();
		List<ServletHolder> holders = new ArrayList<ServletHolder>();
		for (ServletHolder holder : handler.getServlets()) {
			if (!alias.equals(holder.getName())) {
				holders.add(holder);
			}
		}
		List<ServletMapping> mappings = new ArrayList<ServletMapping>();
		for (ServletMapping mapping : handler.getServletMappings()) {
			if (!alias.equals(mapping.getServletName())) {
				mappings.add(mapping);
			}
		}
		handler.setServletMappings(mappings.toArray(new ServletMapping[0]));
		handler.setServlets(holders.toArray(new ServletHolder[0]));
	}

	public HttpContext createDefaultHttpContext() {
		// Gives null, unlike HttpService, whose default context is a usable HttpContext.
		return null;
	}
}
