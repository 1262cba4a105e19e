package com.velralio.gamelan.core.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The Interface DatabaseManager.
 * 
 */
public interface DatabaseManager {

	/**
	 * Connects to a Database Server.
	 * 
	 * @param url
	 *            the url
	 * @param user
	 *            the user
	 * @param password
	 *            the password
	 * @return the connection
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Connection getConnection(String url, String user, String password)
	        throws SQLException;

	/**
	 * Returns the port.
	 * 
	 * @return the port
	 */
	public String getPort();

	/**
	 * Sets the port.
	 * 
	 * @param port
	 *            the port
	 */
	public void setPort(String port);
}
