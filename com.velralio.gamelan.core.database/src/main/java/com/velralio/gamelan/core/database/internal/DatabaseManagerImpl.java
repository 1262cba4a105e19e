/*
 * Hands out JDBC connections from H2 pools, creating one pool per URL on its first request and
 * reusing it afterwards. activate must run before getConnection, since it builds the pool map;
 * deactivate disposes every pool and drops the map.
 */
package com.velralio.gamelan.core.database.internal;

import com.velralio.gamelan.core.database.DatabaseManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;
import org.osgi.framework.BundleContext;

/**
 * The Class DatabaseManagerImpl.
 * 
 * 
 */
public class DatabaseManagerImpl implements DatabaseManager {

	/**
	 * Connection pools of the databases, keyed by URL.
	 */
	private Map<String, JdbcConnectionPool> connectionPools;

	/**
	 * Database port.
	 */
	private String port;

	public void activate(BundleContext context) {
		connectionPools = new HashMap<String, JdbcConnectionPool>();
	}

	public synchronized void deactivate(BundleContext context) {
		for (String key : connectionPools.keySet()) {
			if (connectionPools.get(key) != null) {
				connectionPools.get(key).dispose();
			}
		}
		connectionPools = null;
	}

	@Override
	public synchronized Connection getConnection(String url, String id, String pass)
	        throws SQLException {
		JdbcConnectionPool cp = connectionPools.get(url);
		// Once a pool exists for a URL, later id and pass arguments are ignored.
		if (cp != null) {
			return cp.getConnection();
		}
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Null credentials fall back to the Activator defaults before the pool is created.
		if (id == null) {
			id = Activator.DB_ID;
		}
		if (pass == null) {
			pass = Activator.DB_PASS;
		}
		cp = JdbcConnectionPool.create(url, id, pass);
		connectionPools.put(url, cp);
		return cp.getConnection();
	}

	@Override
	public String getPort() {
		// Holds whatever port was last passed to setPort, or null if none.
		return port;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}
}
