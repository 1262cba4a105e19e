package com.velralio.gamelan.core.log.logger;

import java.util.Locale;

import org.apache.log4j.Level;

/**
 * The enumeration of obtainable Log levels
 * 
 */
public class LogLevel {

    /**
     * The numeric value of the logging level
     */
    private int number;

    /**
     * The name of the log level, in upper case (for example, "INFO" )
     */
    private String name;

    /**
     * Indicates the related log4j level, we will use this level to initial
     * the logger
     */
    private Level level;

    /**
     * Log level enumeration FATAL
     */
    public static final LogLevel FATAL = new LogLevel("FATAL", 50000, Level.FATAL);

    /**
     * Log level enumeration ERROR
     */
    public static final LogLevel ERROR = new LogLevel("ERROR", 40000, Level.ERROR);

    /**
     * Log level enumeration WARN
     */
    public static final LogLevel WARN = new LogLevel("WARN", 30000, Level.WARN);

    /**
     * Log level enumeration INFO
     */
    public static final LogLevel INFO = new LogLevel("INFO", 20000, Level.INFO);

    /**
     * Log level enumeration DEBUG
     */
    public static final LogLevel DEBUG = new LogLevel("DEBUG", 10000, Level.DEBUG);

    /**
     * Log level enumeration TRACE
     */
    public static final LogLevel TRACE = new LogLevel("TRACE", 5000, Level.TRACE);

    /**
     * Log level enumeration ALL
     */
    public static final LogLevel ALL = new LogLevel("ALL", Integer.MIN_VALUE, Level.ALL);

    /**
     * LogLevel construction method
     */
    private LogLevel(String name, int number, Level level) {
        // The constructor is private, so these seven constants are the only instances. Higher
        // numbers are more severe, and ALL uses Integer.MIN_VALUE to sit below every other level.
        this.number = number;
        this.name = name;
        this.level = level;
    }

    /**
     * Returns the log level's name in uppercase format
     * 
     * @return 输出name
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * return the log4j level
     * 
     * @return This LogLevel's log4j level
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Returns the matched LogLevel from the given level string, returns Debug
     * if no such LogLevel
     * 
     * @param level the given String must be a legal LogLevel enum value, that
     *            is: {FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL}
     * @return return the matched LogLevel from given level
     */
    public static LogLevel valueOf(String level) {
        // A null name gives DEBUG.
        if (level == null) {
            return DEBUG;
        }
        // Lowercasing with Locale.ENGLISH keeps "INFO" matching under locales such as Turkish,
        // where the default rules lowercase 'I' differently.
        String lowCaseLevel = level.toLowerCase(Locale.ENGLISH);
        if (lowCaseLevel.equals("fatal")) {
            return FATAL;
        } else if (lowCaseLevel.equals("error")) {
            return ERROR;
        } else if (lowCaseLevel.equals("warn")) {
            return WARN;
        } else if (lowCaseLevel.equals("info")) {
            return INFO;
        } else if (lowCaseLevel.equals("debug")) {
            return DEBUG;
        } else if (lowCaseLevel.equals("trace")) {
            return TRACE;
        } else if (lowCaseLevel.equals("all")) {
            return ALL;
        } else {
            // Unknown names such as "warning" also give DEBUG rather than an error.
            return DEBUG;
        }
    }

}
