package com.velralio.gamelan.core.update.internal;

import com.velralio.gamelan.core.log.logger.Logger;

/**
 * Stores the Logger instance.
 */
public class LogManager {
    
    /** Logger instance */
    private static Logger logger = null;

    /**
     * Gets the logger instance.
     * @return The logger instance.
     */
    public static Logger getLogger(){
        // Returns null before setLogger is called and after unsetLogger, so callers must check it.
        return logger;
    }

    /**
     * Sets the logger instance.
     * @param log The logger instance.
     */
    public static void setLogger(Logger log){
        // Passing null here has the same effect as unsetLogger.
        logger = log;
    }

    /**
     * Unsets the Logger instance.
     */
    public static void unsetLogger(){
        logger = null;
    }
}
