package com.velralio.gamelan.core.log.logger.configuration;

import com.velralio.gamelan.core.platform.PreferenceService;

import java.util.Map;

/**
 * This class is a class that holds information enabled in the bundle configuration of the logger.
 */
public class LoggerBundleConfig {

    /**
     * The value is the key to the daily logger file rollover time.
     */
    public static final String LOGGER_ROTATEDAY_SUFFIX = ".logger.rotate.date.day";
    
    /**
     * The value is the key to the week of a monthly logger file rollover time .
     */
    public static final String LOGGER_ROTATEWEEK_SUFFIX = ".logger.rotate.date.week";
    
    /**
     * Value is the key to the day of the month logger file rollover time .
     */
    public static final String LOGGER_ROTATEMONTH_SUFFIX = ".logger.rotate.date.month";
    
    /**
     * The value is the key for the log output format.
     */
    public static final String LOGGER_FORMAT = ".logger.format";
    
    /**
     * The value is the key to the maximum file size of the logger file.
     */
    public static final String LOGGER_MAX_FILESIZE = ".logger.filesize";
    
    /**
     * The value is the key for the log output level.
     */
    public static final String LOGLEVEL = ".logger.loglevel";
    
    /**
     * The value is the key for the logger file encoding.
     */
    public static final String ENCODE = ".logger.string.encode";
    
    /**
     * The value is the key to the logger file storage directory of the bundle.
     */
    public static final String BUNDLE_DATA_DIR = ".logger.bundle.directory";
    
    /**
     * This value is the key to the user logger file storage directory.
     */
    public static final String USER_DATA_DIR = ".logger.user.directory";

    /**
     * The instance of the setting information.
     */
    private static LoggerBundleConfig config = null;
    
    /**
     * The value is the setting information corresponding to the bundle id.
     */
    private final Map<String, String> preferenceStore;
    
    /**
     * The value is the bundle id.
     */
    private final String id;

    /**
     * The value is the plug-in id.
     */
    public static String ID = "com.velralio.gamelan.core";

    /**
     * Creates the single instance if it does not exist yet.
     * @param id The bundle id.
     * @param preferenceService The preference service.
     */
    public static void createInstance(String id, PreferenceService preferenceService) {
        // Only the first call builds the instance; later calls with another id or service are
        // ignored and keep the first settings.
        if (null == config) {
            config = new LoggerBundleConfig(id, preferenceService);
        }
    }

    /**
     * Get the single instance
     *
     * @return single instance
     **/
    public static LoggerBundleConfig getInstance() {
        // Returns null until createInstance has been called.
        return config;
    }

    /**
     * Constructor taking bundle id and preference service as arguments
     * 
     * @param id The bundle id.
     * @param preferenceService The preference service.
     */
    private LoggerBundleConfig(String id, PreferenceService preferenceService) {
        // The id is kept because every stored key is prefixed with it.
        this.id = id;
        // The map is fetched once here, and getConfig always reads from this same map.
        preferenceStore = preferenceService.getPreference(id);
    }

    /**
     * Get the preference store value corresponding to the key
     * @param key key
     * @return Preference Store Value
     */
    public String getConfig(String key) {
        // Looks up the bundle id followed by the suffix, so id "com.velralio.gamelan.core" with
        // LOGLEVEL reads "com.velralio.gamelan.core.logger.loglevel". Returns null when the store
        // has no entry for that key.
        return preferenceStore.get(id + key);
    }
}
