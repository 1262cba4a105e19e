package com.velralio.gamelan.core.log.logger;

import java.io.IOException;

/**
 * Logger is the interface of service that provide log capability for bundles
 * The Class provide logging method corresponding to the six log level
 * {FATAL,ERROR,WARN,INFO,DEBUG,TRACE}.
 * 
 */
public interface Logger {

    /**
     * Sets the logger configuration to use from now on
     * 
     * @param config The target logger config
     * @throws IOException when an IO problem has occurred or is imminent
     */
    void setConfiguration(LoggerConfig config) throws IOException;

    /**
     * Gets the configuration currently used by logger
     * 
     * @return The current logger configuration
     */
    LoggerConfig getConfiguration();

    /**
     * Indicates a fatal error with immediate stop is detected
     * 
     * @param message log message
     */
    void fatal(String message);

    /**
     * Indicates a fatal error with immediate stop is detected
     * 
     * @param message log message
     * @param params log params
     */
    void fatal(String message, Object... params);

    /**
     * Indicates a fatal error with immediate stop is detected
     * 
     * @param message log message
     * @param throwable log throwable
     */
    void fatal(String message, Throwable throwable);

    /**
     * Indicates a fatal error with immediate stop is detected
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void fatal(String messageFormat, String message);

    /**
     * Indicates a fatal error with immediate stop is detected
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     * @param throwable log throwable
     */
    void fatal(String messageFormat, String message, Throwable throwable);

    /**
     * Indicate there is an error incurred in our fresh code.
     * 
     * @param message log message
     */
    void error(String message);

    /**
     * Indicate there is an error incurred in our fresh code.
     * 
     * @param message log message
     * @param params log params
     */
    void error(String message, Object... params);

    /**
     * Indicate there is an error incurred in our fresh code.
     * 
     * @param message log message
     * @param throwable log throwable
     */
    void error(String message, Throwable throwable);

    /**
     * Indicate there is an error incurred in our fresh code.
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void error(String messageFormat, String message);

    /**
     * Indicate there is an error incurred in our fresh code.
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     * @param throwable log throwable
     */
    void error(String messageFormat, String message, Throwable throwable);

    /**
     * Indicate there is a problem , it may cause error if more problem occurs
     * 
     * @param message log message
     */
    void warn(String message);

    /**
     * Indicate there is a problem , it may cause error if more problem occurs
     * 
     * @param message log message
     * @param params log params
     */
    void warn(String message, Object... params);

    /**
     * Indicate there is a problem , it may cause error if more problem occurs
     * 
     * @param message log message
     * @param throwable log throwable
     */
    void warn(String message, Throwable throwable);

    /**
     * Indicate there is a problem , it may cause error if more problem occurs
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void warn(String messageFormat, String message);

    /**
     * Indicate there is a problem , it may cause error if more problem occurs
     * 
     * @param messageFormat log messageFormat
     * @param errorMessage log message
     * @param throwable log throwable
     */
    void warn(String messageFormat, String errorMessage, Throwable throwable);

    /**
     * Record the info about current system state, such as performance
     * monitoring,business flow
     * 
     * @param message log message
     */
    void info(String message);

    /**
     * Record the info about current system state, such as performance
     * monitoring,business flow
     * 
     * @param message log message
     * @param params log params
     */
    void info(String message, Object... params);

    /**
     * Record the info about current system state, such as performance
     * monitoring,business flow
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void info(String messageFormat, String message);

    /**
     * Record the useful representation for other developers to diagnosis
     * 
     * @param message log message
     */
    void debug(String message);

    /**
     * Record the useful representation for other developers to diagnosis
     * 
     * @param message log message
     * @param params log params
     */
    void debug(String message, Object... params);

    /**
     * Record the useful representation for other developers to diagnosis
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void debug(String messageFormat, String message);

    /**
     * History trace for the given parameter and value,maybe recorded for client
     * diagnosis in the future
     * 
     * @param message the trace message
     */
    void trace(String message);

    /**
     * History trace for the given parameter and value,maybe recorded for client
     * diagnosis in the future
     * 
     * @param message the trace message
     * @param params log params
     */
    void trace(String message, Object... params);

    /**
     * History trace for the given parameter and value,maybe recorded for client
     * diagnosis in the future
     * 
     * @param messageFormat log messageFormat
     * @param message log message
     */
    void trace(String messageFormat, String message);

    /**
     * Rotates the current logger's output
     */
    void rotate();

    /**
     * Stops the current logger
     */
    void stop();
}
