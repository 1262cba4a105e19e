package com.velralio.gamelan.core.log.logger;

import java.io.IOException;

/**
 * Hands out loggers keyed by name. Each getLogger should be matched by an ungetLogger with the
 * same name, and stop ends every logger this provider holds.
 */
public interface LoggerProvider {

    /**
     * Returns the logger for the given logger name
     * 
     * @param name the identifier for this logger
     * @return This LoggerProvider's logger
     */
    public Logger getLogger(String name);

    /**
     * Release the logger corresponding to the given logger name
     * 
     * @param name The name of logger we will release
     */
    public void ungetLogger(String name);

    /**
     * Get the default logger, if the current logger has not initiated,
     * LoggerProvider will add one to itself
     * 
     * @param name The name of the logger
     * @return This LoggerProvider's Default logger
     * @throws IOException when the logger cannot be set up
     */
    public Logger getDefaultLogger(String name) throws IOException;

    /**
     * Get the usage logger
     * 
     * @return The usage logger
     */
    public UsageLogger getUsageLogger();

    /**
     * Stop all the logger in this bundle
     */
    public void stop();
}
