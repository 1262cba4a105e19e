package com.velralio.gamelan.core.log.logger.implement;

import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerConfig;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.log.logger.bundle.LoggerBundleActivator;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;
import com.velralio.gamelan.core.platform.PreferenceService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.HeadedPatternLayout;

/**
 * This class is a class that conforms to [LoggerProvider] interface.
 */
public class LoggerProviderImpl implements LoggerProvider {

    /**
     * The name of the log level.
     */
    private static final String LOG_LEVEL = "com.velralio.gamelan.core.log.default.level";

    /**
     * The value is the default value of the log level.
     */
    private static final String DEFAULT_LEVEL = "info";

    /**
     * The value is the logger management table.
     */
    private final Map<String, Logger> loggerMap = new HashMap<String, Logger>();

    /**
     * The value is the bundle name of the logger.
     */
    private String bundleName = null;

    /**
     * The value is the logger instance to use log.
     */
    private UsageLogger usageLogger;

    /**
     * Constructor.
     *
     * @param bundleName The bundle name.
     */
    public LoggerProviderImpl(String bundleName) {
        // One provider serves one bundle. All loggers it creates share this bundle name as their
        // log4j name prefix.
        this.bundleName = bundleName;
    }

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private LoggerProviderImpl() {

    }

    /**
     * This method creates a logger instance.If an instance with the same name already exists, 
     * it is not created.
     *
     * @param loggerName The logger name.
     * @return The logger instance.
     */
    @Override
    public Logger getLogger(String loggerName) {
        // Loggers are cached by name within the bundle. A second call returns the same instance,
        // along with its current configuration.
        Logger existing;
        if ((existing = loggerMap.get(loggerName)) != null) {
            return existing;
        } else {
            LoggerLogger.log(LogLevel.DEBUG, "Create Logger: " + loggerName);

            Logger logger = new LoggerImpl(bundleName, loggerName);
            loggerMap.put(loggerName, logger);
            return logger;
        }
    }

    /**
     * This method destroys the logger instance.When destroying the logger instance, 
     * call this method to properly stop the function.
     *
     * @param loggerName :  The logger name.
     */
    @Override
    public void ungetLogger(String loggerName) {
        // The logger is stopped before removal. A later getLogger with the same name creates a new
        // instance.
        Logger logger = loggerMap.get(loggerName);
        if (logger != null) {
            logger.stop();
            logger = null;
        }
        loggerMap.remove(loggerName);
    }

    /**
     * This method creates a logger corresponding to the identifier
     * and configures it with the default file output settings.
     *
     * @param loggerName The logger name.
     * @return The logger instance.
     * @throws IOException Log file creation error.
     * 
     */
    @Override
    public Logger getDefaultLogger(String loggerName) throws IOException {
        // The logger name only picks the directory. The file is always "<bundle>.log" inside it,
        // for example ".../a.b.log" for bundle "a.b".
        String loggerPath = LoggerBundleActivator.getLocationService().getLogPath(loggerName);
        String loggerFile = loggerPath + File.separator + bundleName + ".log";

        LoggerImpl systemLogger = null;

        // This cast holds because getLogger only stores LoggerImpl instances.
        systemLogger = (LoggerImpl) getLogger(loggerName);
        // The defaults used here are 10MB files, 5 backups, rotation by size and UTF-8. The
        // threshold first comes from the bundle config.
        LoggerConfig config = new LoggerConfig();
        config.setEncoding("UTF-8");
        config.setFileName(loggerFile);
        String format = "%d [%p] %C, %m%n";
        config.setFormat(format);
        config.setMaxBackupIndex(5);
        config.setMaxFileSize("10MB");
        config.setOutputmode(LoggerConfig.OUTPUTMODE_FILE);
        // This first application opens the file. The second call below replaces that appender once
        // the preferred threshold is known.
        systemLogger.setConfiguration(config);
        PreferenceService preference = LoggerBundleActivator.getPreferenceService();
        Map<String, String> reference = preference.getPreference(LoggerBundleActivator.CORE_NAME);
        String logLevel = reference.get(LOG_LEVEL);
        // A missing or empty preference falls back to "info".
        if (logLevel == null || logLevel.length() == 0) {
            logLevel = DEFAULT_LEVEL;
        }
        config.setThreshold(LogLevel.valueOf(logLevel));
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true",
        // ignoring case.
        if (Boolean.getBoolean("com.velralio.gamelan.debugMode")) {
            config.setThreshold(LogLevel.DEBUG);
            // This console appender has no name, so the reconfiguration below keeps it alongside
            // the file appender.
            ConsoleAppender cAppender = new ConsoleAppender(new HeadedPatternLayout(format));
            cAppender.setThreshold(config.getThreshold().getLevel());
            systemLogger.addAppender(cAppender);

        }
        systemLogger.setConfiguration(config);
        return systemLogger;
    }

    /**
     * The return value is the usage log record instance.
     */
    @Override
    public UsageLogger getUsageLogger() {
        // The usage logger is created lazily, once per provider, on first request.
        if (usageLogger == null) {
            usageLogger = new UsageLoggerImpl(bundleName);
        }
        return usageLogger;
    }

    /**
     * This method is the close method of this provider.
     * Call [stop] method of each logger in the provider,
     * Release the resource.
     */
    @Override
    public void stop() {
        // Every cached logger is stopped before the table is cleared. Later getLogger calls build
        // new instances.
        for (String key : loggerMap.keySet()) {
            Logger logger = loggerMap.get(key);
            if (logger != null) {
                logger.stop();
                logger = null;
            }
        }
        loggerMap.clear();
    }
}
