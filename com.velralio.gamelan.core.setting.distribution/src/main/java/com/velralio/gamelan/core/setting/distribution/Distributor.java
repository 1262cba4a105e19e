/*
 * Copies newer configuration directories from a network share into the local configuration area
 * when the bundle is activated. The three setters must supply the logger provider, location
 * service and preference service before activate runs, because activate uses all three. Activate
 * reads the remote-config preferences and lists the share's data/ folder. For each remote folder
 * that matches an existing local directory, it compares version.txt files through compare and
 * getVersion. Newer folders are downloaded into a temporary directory, copied over the local one,
 * and the preferences are then reset. Deactivate deletes the temporary directory.
 */
package com.velralio.gamelan.core.setting.distribution;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.network.file.NetworkFile;
import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Distributor Class
 */
public class Distributor {

	/** The version title. */
	private final static String VERSION_TITLE = "version";
	
	/** The bundle name. */
	private final static String BUNDLE_NAME = "com.velralio.gamelan.core.setting.distribution";
	
	/**
	 * Serves as the preference key, the data-path identifier, the logger name and the usage-log
	 * identifier.
	 */
	private final static String PREFERENCE_ID     = "com.velralio.gamelan.core";
	
	private final static String AUTO_CONFIG = Property.PROPERTY_REMOTE_CONFIG;
	private final static String DIRECTORY   = Property.PROPERTY_REMOTE_CONFIG_PATH;
	private final static String USER_NAME   = Property.PROPERTY_REMOTE_CONFIG_USERNAME;
	private final static String PASSWORD    = Property.PROPERTY_REMOTE_CONFIG_PASSWORD;
	private final static String SET_ACCOUNT = Property.PROPERTY_REMOTE_CONFIG_SET_ACCOUNT;
	private final static String TRUE        = "true";
	/**
	 * Distribution runs only when the AUTO_CONFIG preference equals this value exactly; any other
	 * value, including a missing one, takes the else branch.
	 */
	private final static String USE         = Property.VALUE_REMOTE_CONFIG_CHECK;
	
	
	/** The Constant VERSION_FILE. */
	private final static String VERSION_FILE = "version.txt";
	
	/** The Constant DATA_DIRNAME. */
	private final static String DATA_DIRNAME = "data/";
	
	/** The Constant FORCE_PROPERTIES. */
	private final static String FORCE_PROPERTIES = "force-preferences.properties";
	
	/** The Constant DEFAULT_PROPERTIES. */
	private final static String DEFAULT_PROPERTIES = "default-preferences.properties";
	
	/** The provider. */
	private LoggerProvider provider;
	
	/** The logger. */
	private Logger logger;     
	
	/** The location service. */
	private LocationService locationService;
	
	/** The preference service. */
	private PreferenceService preferenceService;
	
	/** The context. */
	private BundleContext context;
	
	/** The temporary. */
	private File temporary;
	
	/**
	 * Activate.
	 *
	 * @param context the context
	 */
	public void activate(BundleContext context) {
		this.context = context;
		logger.info("Distributor start.");
		Map<String, String> preference = preferenceService.getPreference(PREFERENCE_ID);
		// 設定からリモート設定ファイルの配布がONか確認する
		if (USE.equals(preference.get(AUTO_CONFIG))) {
			String serverPath = preference.get(DIRECTORY);
			String user	  = null;
			String password  = null;
			// Credentials are read only when SET_ACCOUNT is exactly "true"; otherwise NetworkFile
			// receives null for both.
			if (TRUE.equals(preference.get(SET_ACCOUNT))) {
				user = preference.get(USER_NAME);
				password = preference.get(PASSWORD);
			}
			// A missing or empty path stops the method here, before any temporary directory is
			// touched.
			if (serverPath == null || serverPath.length() == 0) {
				logger.info("There is no Setting for Distribution Config.");
				return;
			}
			// A trailing backslash is appended so the share path ends with a separator before the
			// data/ child is resolved under it.
			if (!serverPath.endsWith("\\")) {
				serverPath = serverPath + "\\";
			}

			logger.debug("Server Path: " + serverPath);
			logger.debug("User ID: " + user);
			String osgiPath = locationService.getDataPath("SYSTEM_DATA", PREFERENCE_ID);
			File osgiSystemData = new File(osgiPath);
			// Remote folders are later matched by name against entries in this parent directory,
			// the sibling level of the system data path.
			File configDir = osgiSystemData.getParentFile();
			temporary =  new File(locationService.getDataPath("SYSTEM_DATA", PREFERENCE_ID), BUNDLE_NAME);
			
			// Leftovers from an earlier run are removed so that downloads start from an empty
			// directory; a failed delete is only logged and processing continues.
			if (temporary.exists()) {
				if (temporary.isFile()) {
					temporary.delete();
				} else {
					try {
						FileUtil.deleteDir(temporary);
					} catch (IOException e) {
						logger.error("Cannot remove Temporary Directory.", e);
					}
				}
			}
			temporary.mkdir();
			NetworkFile[] remoteList = null;
			try {
				NetworkFile networkFile = new NetworkFile(serverPath, user, password);
				
				// Returning here leaves the new temporary directory in place until deactivate
				// removes it.
				if (!networkFile.exists()) {
					logger.info("Server Path is not Exist.");
					return;
				}
				
				NetworkFile remoteData = new NetworkFile(networkFile, DATA_DIRNAME);
				// If data/ is absent or is not a directory, remoteList stays null, so nothing is
				// copied and preferences are not reset.
				if (remoteData.exists() && remoteData.isDirectory()) {
					remoteList = remoteData.listFiles();
				}
				
			} catch (MalformedURLException e) {
				logger.error("NetworkFile Error.", e);
				return;
			} catch (IOException e) {
				logger.error("NetworkFile Error.", e);
				return;
			}
			if (remoteList != null) {
				boolean isWritten = false;
				UsageLogger usage = provider.getUsageLogger();
				for (NetworkFile remote : remoteList) {
					File local  = new File(configDir, remote.getName());
					// Only remote folders with an existing local directory of the same name are
					// handled; a remote folder with no local counterpart is skipped.
					if (local.isDirectory()) {
						logger.debug("Local and Remote Dir exist. for " + remote.getName());
						try {
							// A positive result means download. For example, a remote version.txt
							// with a local one missing gives 1, while an unreadable remote version
							// gives 0 and the folder is skipped.
							if (0 < compare(remote, local)) {
								logger.info("Download Config Files: " + remote.getName());
								remote.copyToLocal(temporary);
								// The copied folder is expected under temporary with the remote
								// folder's name.
								File download = new File(temporary, remote.getName());
								// The usage record is written at most once per activation, on the
								// first folder that is downloaded.
								if (!isWritten) {
									usage.write(PREFERENCE_ID, "RemoteConfiguration", null);
									isWritten = true;
								}
								
								// The two preference files are removed first so that a
								// distribution lacking one of them leaves no stale copy. Other
								// local files are overwritten by copyFiles or, if absent remotely,
								// kept.
								deleteOldProperties(local);
								FileUtil.copyFiles(download, local);
								FileUtil.deleteDir(download);
							}
						} catch (IOException e) {
							// A failure on one folder is logged and the loop goes on, so that
							// local directory may be left partly updated.
							logger.error("NetworkFile Error with " + remote.getName(), e);
						}
					}
				}
				
				// This runs whenever data/ was listed, even if no folder was downloaded.
				preferenceService.resetPreference();
			}
		} else {
			logger.debug("Distributor is OFF." );
		}
	}
	
	/**
	 * Deactivate.
	 *
	 * @param context the context
	 */
	public void deactivate(BundleContext context) {
		this.context = null;
		// This deletes the directory created by activate; it is skipped if activate returned
		// before creating it.
		if (temporary != null && temporary.isDirectory()) {
			try {
				FileUtil.deleteDir(temporary);
			} catch (IOException e) {
				logger.error("Cannot Remove Temporary Directory.", e);
			}
		}
		logger.info("Distributor end.");
	}
	
	/**
	 * Delete old properties.
	 *
	 * @param local the local
	 */
	private void deleteOldProperties(File local) {
		File forceProp   = new File(local, FORCE_PROPERTIES);
		File defaultProp = new File(local, DEFAULT_PROPERTIES);
		if (forceProp.isFile()) {
			forceProp.delete();
		}
		if (defaultProp.isFile()) {
			defaultProp.delete();
		}
	}
	
	/**
	 * Comparing Remote Version file Version and Local Version String.
	 * 
	 * @param remoteDir
	 * @param local
	 * @return positive: Remote is newer, 0 or negative otherwise.
	 * @throws IOException
	 */
	private int compare(NetworkFile remoteDir, File local) throws IOException {
		// version.txt is read from both the remote folder and the local folder.
		NetworkFile remoteFile  = new NetworkFile(remoteDir, VERSION_FILE);
		File localFile = new File(local, VERSION_FILE);
		try {
			Version remoteVersion = getVersion(remoteFile);
			Version localVersion  = getVersion(localFile);
			
			// When the remote version is missing or invalid, the result is 0. When only the local
			// version is missing, the result is 1. When both are present, Version.compareTo
			// decides.
			if (remoteVersion != null) {
				
				if (localVersion != null) {
					logger.debug("version.compareTo Result: " + remoteVersion.compareTo(localVersion));
					return remoteVersion.compareTo(localVersion);
				}
				
				return 1;
			}
			logger.debug("Version is not correct.");
		} catch (Exception e) {
			logger.error("Exception Occuered at compare()", e);
		}
		return 0;
	}
	
	/**
	 * Gets the version from version.txt.
	 * 
	 * @param versionFile File or NetworkFile
	 * @return the version, or null
	 */
	private Version getVersion(Object versionFile) {
		InputStream is 	= null;
		try {
			// The parameter is typed as Object so that one method can read both local files and
			// network files. Any other type, or a file that does not exist, returns null.
			if (versionFile instanceof File) {
				File file = (File) versionFile;
				if (!file.exists()) {
					return null;
				}
				is = new FileInputStream(file);
			} else if (versionFile instanceof NetworkFile) { 
				NetworkFile file = (NetworkFile) versionFile;
				if (!file.exists()) {
					return null;
				}
				is = file.getInputStream();
			} else {
				return null;
			}
			// version.txt is parsed as a properties file, so a line such as "version=1.2" supplies
			// the string passed to Version.
			Properties version = new Properties();
			version.load(is);
			String v = version.getProperty(VERSION_TITLE);
			logger.debug("version string from version.txt: " + v);
			if (v == null || v.length() == 0) {
				return null;
			} else {
				return new Version(v);
			}
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed on every path, and errors while closing are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * @param provider
	 *            the provider to set
	 */
	public void setLoggerProvider(LoggerProvider provider) {
		this.provider = provider;
		try {
			// If the default logger cannot be created, a plain logger with the same name is used
			// instead.
			this.logger = this.provider.getDefaultLogger(PREFERENCE_ID);
		} catch (IOException e) {
			this.logger = this.provider.getLogger(PREFERENCE_ID);
		}
	}

	/**
	 * @param provider
	 *            the provider to unset
	 */
	public void unsetLoggerProvider(LoggerProvider provider) {
		// Teardown happens only for the provider that is currently bound: the logger is stopped,
		// then released, then the provider itself is stopped.
		if (this.provider.equals(provider)) {
			if (this.logger != null) {
				this.logger.stop();
			}
			this.provider.ungetLogger(PREFERENCE_ID);
			this.provider.stop();
			this.provider = null;
		}
	}
	
	/**
	 * Sets the location service.
	 *
	 * @param LocationService locationService
	 */
	public void  setLocationService(LocationService locationService) {
		this.locationService = locationService;
	}
	
	/**
	 * Unset location service.
	 *
	 * @param service the service
	 */
	public void  unsetLocationService(LocationService service) {
		// The field is cleared only when the departing service is the one currently held.
		if (this.locationService.equals(service)) {
			this.locationService = null;
		}
	}
	
	/**
	 * Sets the preference service.
	 *
	 * @param PreferenceService preferenceService
	 */
	public void  setPreferenceService(PreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}
	
	/**
	 * Unset preference service.
	 *
	 * @param service the service
	 */
	public void  unsetPreferenceService(PreferenceService service) {
		if (this.preferenceService.equals(service)) {
			this.preferenceService = null;
		}
	}
}
