package com.velralio.gamelan.core.database.internal;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.Server;
import org.osgi.framework.BundleContext;

/**
 * The Class Activator.
 * 
 */
public class Activator {

	/**
	 * Default Database user ID.
	 */
	public static String DB_ID = "platysa";

	/**
	 * Default Database Password.
	 */
	public static String DB_PASS = "DB_PASSWORD_PLACEHOLDER";

	/**
	 * Default port for Database Server.
	 */
	private static String PORT = "59092";

	/**
	 * Path of Database Directory.
	 */
	private static String DATABASE_DIR = "db";

	/**
	 * Plug-in name of platysa-core.
	 */
	private static String CORE_NAME = "com.velralio.gamelan.core";

	/**
	 * Path of Data Directory
	 */
	private static String DATABASE_DATA_DIR = DATABASE_DIR + File.separator
	        + "data";

	/**
	 * Path of schemes of Database Directory.
	 */
	private static String DATABASE_SCHEME_DIR = DATABASE_DIR + File.separator
	        + "sc";

	/**
	 * Key for obtaining port value from the preference file.
	 */
	private static String PROP_PORT = CORE_NAME + ".database.h2.port";

	/**
	 * Extension of SQL file.
	 */
	private static String SQL_SUFFIX = ".sql";

	private Server server;
	private PreferenceService preference;
	private LocationService location;
	private DatabaseManager dbManager;
	private final String port = null;

	/**
	 * Starts the H2 TCP server and then creates each plug-in's databases through it. If the server
	 * cannot start, nothing is created and the manager gets no port.
	 */
	public void activate(BundleContext context) {
		File coredir = new File(location.getDataPath("SYSTEM_DATA", CORE_NAME));
		// The base directory is the parent of the core data directory. The server's -baseDir and
		// the scan in createDatabases both use it, so every sibling plug-in directory is a
		// candidate.
		String baseDir = coredir.getParent();

		String portValue = preference.getPreference(CORE_NAME).get(PROP_PORT);

		// A missing or empty port preference falls back to PORT, "59092".
		if ((portValue == null) || (portValue.length() == 0)) {
			portValue = PORT;
		}

		try {
			server = Server.createTcpServer(new String[] { "-baseDir", baseDir,
			        "-tcpPort", portValue }).start();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}

		// Databases are created only after the server has started, because connectDB reaches them
		// through the tcp URL on localhost.
		createDatabases(baseDir, portValue);

		// The manager may not be bound yet. In that case the port is not handed over here.
		if (dbManager != null) {
			dbManager.setPort(portValue);
		}
	}

	public void deactivate(BundleContext context) throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Creates databases in the data directory.
	 * 
	 * @param baseDir
	 *            path of the data directory.
	 * @param port
	 *            port of the database server.
	 */
	private void createDatabases(String baseDir, String port) {
		File basedir = new File(baseDir);

		for (File plugin : basedir.listFiles()) {
			File sc = new File(plugin, DATABASE_SCHEME_DIR);
			File[] sqlFiles = sc.listFiles(new SQLNameFilter());
			// listFiles returns null when db/sc is absent or is not a directory, so such plug-ins
			// are skipped.
			if (sqlFiles == null) {
				continue;
			}
			for (File sqlFile : sqlFiles) {
				String name = sqlFile.getName();
				// The filter guarantees the suffix, and only the last one is cut: "a.sql.sql"
				// becomes database "a.sql".
				name = name.substring(0, name.lastIndexOf(SQL_SUFFIX));
				Connection conn = null;
				// A failure on one file is printed and the loop goes on with the next file. The
				// connection is closed either way.
				try {
					conn = connectDB(port, plugin.getName(), name);
					createTable(conn, sqlFile);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the connection.
	 * 
	 * @param port
	 *            database port.
	 * @param pluginName
	 *            plug-in name.
	 * @param dbName
	 *            database name.
	 * @return JDBC Connection.
	 * @throws SQLException
	 *             when JDBC error occurs
	 */
	private Connection connectDB(String port, String pluginName, String dbName)
	        throws SQLException {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			return null;
		}
		// The JDBC URL always uses "/", so a Windows "db\data" becomes "db/data/".
		String path = DATABASE_DATA_DIR.replace(File.separator, "/") + "/";
		StringBuffer sb = new StringBuffer();
		sb.append("jdbc:h2:tcp://localhost:").append(port).append("/")
		        .append(pluginName).append("/").append(path);
		return DriverManager.getConnection(sb + dbName, DB_ID, DB_PASS);
	}

	/***
	 * Creates tables for the database.
	 * 
	 * @param conn
	 *            JDBC Connection.
	 * @param sf
	 *            sql file.
	 */
	private void createTable(Connection conn, File sf) {
		// The H2 server reads the script path itself, so an absolute canonical path is passed. SQL
		// errors are printed, not thrown.
		String table_sql = null;
		try {
			// quotes in the path are doubled to keep the SQL literal intact
			table_sql = "RUNSCRIPT FROM '"
			        + sf.getCanonicalPath().replace("'", "''") + "'";
			conn.createStatement().execute(table_sql);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * FileNameFilter for SQL file.
	 */
	private class SQLNameFilter implements FilenameFilter {

		/**
		 * The match is case-sensitive, so "A.SQL" is ignored.
		 */
		public boolean accept(File dir, String name) {
			if (name.endsWith(SQL_SUFFIX)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public synchronized void setPreference(PreferenceService preference) {
		this.preference = preference;
	}

	/**
	 * The field is cleared only when the departing service is the bound one, so a replacement
	 * bound before the old one leaves is kept.
	 */
	public synchronized void unsetPreference(PreferenceService preference) {
		if (preference.equals(this.preference)) {
			this.preference = null;
		}
	}

	public synchronized void setLocation(LocationService location) {
		this.location = location;
	}

	public synchronized void unsetLocation(LocationService location) {
		if (location.equals(this.location)) {
			this.location = null;
		}
	}

	/**
	 * Sets the database manager.
	 * 
	 * @param manager
	 *            database manager.
	 */
	public synchronized void setManager(DatabaseManager manager) {
		this.dbManager = manager;
		if (this.port != null) {
			this.dbManager.setPort(this.port);
		}
	}

	/**
	 * Unsets the database manager.
	 * 
	 * @param manager
	 *            database manager.
	 */
	public synchronized void unsetManager(DatabaseManager manager) {
		if (manager.equals(this.dbManager)) {
			this.dbManager = null;
		}
	}
}
