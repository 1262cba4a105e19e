package com.velralio.gamelan.core.log.logger.implement;

import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerConfig;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.CustomDailyRollingFileAppender;
import org.apache.log4j.CustomFileAppender;
import org.apache.log4j.CustomRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.HeadedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.WriterAppender;

/**
 * This class is a logger class that conforms to the [Logger] interface.
 */
public class LoggerImpl implements Logger {
    
    /**
     * The value is the appender identifier.
     **/
    private static final String APPENDER_NAME = "innerAppender";

    /**
     * The value is the fully qualified class name of this logger.
     **/
    private static final String FQCN = LoggerImpl.class.getName();

    /**
     * The value is the name of the logger.
     **/
    private String loggerName = null;

    /**
     * The value is the bundle name of the logger.
     **/
    private String bundleName = null;

    /**
     * The value is the logger instance.
     **/
    private org.apache.log4j.Logger innerLogger = null;

    /**
     * The value is the logger configuration.
     **/
    private LoggerConfig config = null;

    /**
     * The value is the output format of the logger.
     **/
    private HeadedPatternLayout innerLayout = null;

    /**
     * The value is the appender instance.
     **/
    private Appender innerAppender = null;

    /**
     * Default constructor.
     *
     * @param bundleName the bundle name
     * @param loggerName the logger name
     */
    public LoggerImpl(String bundleName, String loggerName) {
        // The log4j logger name is "<bundle>.<logger>". log4j returns the same logger object for
        // the same name, so instances with equal names share its appenders.
        this.bundleName = bundleName;
        this.loggerName = loggerName;
        innerLogger = org.apache.log4j.Logger.getLogger(this.bundleName + '.' + this.loggerName);
        // This starts from the bundle defaults, which means console output until setConfiguration
        // is called.
        config = new LoggerConfig(bundleName, loggerName);
        // A failure here is only logged and not rethrown. The object is still constructed,
        // possibly without the named appender.
        try {
            applyConfiguration(config);
        } catch (IOException e) {
            LoggerLogger.log(LogLevel.ERROR, "LoggerImpl()", e);
        }
    }

    /**
     * The method to add an appender to the instance.
     *
     * @param appender appender
     */
    public void addAppender(Appender appender) {
        // Appenders added here have their own names, so applyConfiguration, which only replaces
        // the appender named APPENDER_NAME, leaves them attached.
        innerLogger.addAppender(appender);
    }

    /**
     * This method changes the logger configuration.
     *
     * @param config The logger configuration.
     */
    @Override
    public void setConfiguration(LoggerConfig config) throws IOException {
        // The config is stored only after it has been applied. If the appender cannot be built,
        // the previous config and appender stay in place.
        applyConfiguration(config);
        this.config = config;
    }

    /**
     * This method gets the logger configuration.
     *
     * @return Return the logger configuration.
     */
    @Override
    public LoggerConfig getConfiguration() {
        return config;
    }

    /**
     * This method outputs a FATAL message.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param t The exception.
     */
    @Override
    public void fatal(String message, Throwable t) {
        // innerLogger is null after stop(), so calls made after stopping are dropped without
        // error.
        if (innerLogger != null) {
            // Passing FQCN lets log4j find the real caller in the stack, so %C and location fields
            // show the caller rather than this class.
            innerLogger.log(FQCN, Level.FATAL, message, t);
        }
    }

    /**
     * This method outputs a FATAL message.
     * The stack trace can not be taken.
     *
     * @param message The message.
     */
    @Override
    public void fatal(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.FATAL, message, null);
        }
    }

    /**
     * This method outputs a FATAL message.
     * The stack trace can not be taken.
     * @param message メッセージ。
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void fatal(String message, Object... args) {
        if (innerLogger != null) {
            // The message is formatted before log4j checks the level. A bad format string throws
            // here even for suppressed levels.
            innerLogger.log(FQCN, Level.FATAL, String.format(message, args), null);
        }
    }

    /**
     * The method to output FATAL messages in usage logs.
     *
     * @param message The message.
     * @param type  Event type.
     */
    @Override
    public void fatal(String message, String type) {
        // The event type is appended after a comma. For example, "saved" with type "SAVE" is
        // logged as "saved, SAVE".
        fatal(message + ", " + type);
    }

    /**
     * The method to output FATAL messages in usage logs.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param type The event type.
     * @param t The exception.
     */
    @Override
    public void fatal(String message, String type, Throwable t) {
        fatal(message + ", " + type, t);
    }

    /**
     * This method outputs an ERROR message.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param t The exception.
     */
    @Override
    public void error(String message, Throwable t) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.ERROR, message, t);
        }
    }

    /**
     * This method outputs an ERROR message.
     * The stack trace can not be taken.
     *
     * @param message The message.
     */
    @Override
    public void error(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.ERROR, message, null);
        }
    }

    /**
     * This method outputs an ERROR message.
     * The stack trace can not be taken.

     * @param message メッセージ。
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void error(String message, Object... args) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.ERROR, String.format(message, args), null);
        }
    }

    /**
     * The method to output ERROR messages for usage logs.
     *
     * @param message The message.
     * @param type The event type.
     */
    @Override
    public void error(String message, String type) {
        error(message + ", " + type);
    }

    /**
     * The method to output ERROR messages for usage logs.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param type The event type.
     * @param t The exception.
     */
    @Override
    public void error(String message, String type, Throwable t) {
        error(message + ", " + type, t);
    }

    /**
     * This method outputs a WARN message.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param t The exception.
     */
    @Override
    public void warn(String message, Throwable t) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.WARN, message, t);
        }
    }

    /**
     * This method outputs a WARN message.
     * The stack trace can not be taken.
     *
     * @param message The message.
     */
    @Override
    public void warn(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.WARN, message, null);
        }
    }

    /**
     * This method outputs a WARN message.
     * The stack trace can not be taken.
     *
     * @param message The message.
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void warn(String message, Object... args) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.WARN, String.format(message, args), null);
        }
    }

    /**
     * The method to output WARN messages for usage logs.
     *
     * @param message The message.
     * @param type The event type.
     */
    @Override
    public void warn(String message, String type) {
        warn(message + ", " + type);
    }

    /**
     * The method to output WARN messages for usage logs.
     * When outputting a stack trace, specify an exception.
     *
     * @param message The message.
     * @param type The event type.
     * @param t The exception.
     */
    @Override
    public void warn(String message, String type, Throwable t) {
        warn(message + ", " + type, t);
    }

    /**
     * The method to output INFO messages.
     * The stack trace can not be taken.
     *
     * @param message The message.
     */
    @Override
    public void info(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.INFO, message, null);
        }
    }

    /**
     * The method to output INFO messages.
     * The stack trace can not be taken.
     *
     * @param message The message.
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void info(String message, Object... args) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.INFO, String.format(message, args), null);
        }
    }

    /**
     * The method to output INFO messages for use logs.
     *
     * @param message The message.
     * @param type The event type.
     */
    @Override
    public void info(String message, String type) {
        info(message + ", " + type);
    }

    /**
     * This method outputs a DEBUG message.
     * The stack trace can not be taken.
     * @param message メッセージ。
     */
    @Override
    public void debug(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.DEBUG, message, null);
        }
    }

    /**
     * This method outputs a DEBUG message.
     * The stack trace can not be taken.
     * @param message メッセージ。
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void debug(String message, Object... args) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.DEBUG, String.format(message, args), null);
        }
    }

    /**
     * The method to output DEBUG messages for usage logs.
     * @param message The message.
     * @param type The event type.
     */
    @Override
    public void debug(String message, String type) {
        debug(message + ", " + type);
    }

    /**
     * This method outputs a TRACE message.
     * The stack trace can not be taken.
     * @param message メッセージ。
     */
    @Override
    public void trace(String message) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.TRACE, message, null);
        }
    }

    /**
     * This method outputs a TRACE message.
     * The stack trace can not be taken.
     * @param message メッセージ。
     * @param args The value conversion argument (same format as String.format).
     */
    @Override
    public void trace(String message, Object... args) {
        if (innerLogger != null) {
            innerLogger.log(FQCN, Level.TRACE, String.format(message, args), null);
        }
    }

    /**
     * The method to output TRACE messages for usage logs.
     * @param message メッセージ。
     * @param type イベントの種類。
     */
    @Override
    public void trace(String message, String type) {
        trace(message + ", " + type);
    }

    /**
     * This method causes the output target file of the logger to switch.
     */
    @Override
    public void rotate() {
        // Rotation applies only to file output. The casts hold because innerAppender was built
        // from the same config that is stored, and NONE rotation does nothing.
        if (config.getOutputMode() == LoggerConfig.OUTPUTMODE_FILE) {
            if (config.getRotateMode() == LoggerConfig.ROTATEMODE_DATE) {
                ((CustomDailyRollingFileAppender) this.innerAppender).rollOverOnDemand();
            } else if (config.getRotateMode() == LoggerConfig.ROTATEMODE_SIZE) {
                ((CustomRollingFileAppender) this.innerAppender).rollOver();
            }
        }
    }

    /**
     * This method is to stop the functional logger.
     * This method should be called when the logger instance is unnecessary.
     */
    @Override
    public void stop() {
        // All appenders are removed, including ones added through addAppender. The log4j logger
        // itself stays registered under its name.
        if (innerLogger != null) {
            innerLogger.removeAllAppenders();
            innerLogger = null;
        }
    }

    /**
     * The method to set up the logger.
     * @param config The setting for the logger.
     * @throws IOException.
     */
    private void applyConfiguration(LoggerConfig config) throws IOException {
        // The old appender is looked up by name before the new one is built, so only the previous
        // inner appender is replaced.
        Appender oldAppender = innerLogger.getAppender(APPENDER_NAME);
        
        // A new layout is made on every call, so header and format changes take effect together.
        this.innerLayout = new HeadedPatternLayout(config.getFormat());
        this.innerLayout.setHeader(config.getHeader());
        Appender newAppender = null;
        if (config.getOutputMode() == LoggerConfig.OUTPUTMODE_FILE) {
            String fileName = config.getFileName();
            if (config.getRotateMode() == LoggerConfig.ROTATEMODE_DATE) {
                newAppender = new CustomDailyRollingFileAppender(this.innerLayout, fileName,
                        config.getRotateDatePatternString());
                ((CustomDailyRollingFileAppender) newAppender).setMaxBackupIndex(config.getMaxBackupIndex());
            } else if (config.getRotateMode() == LoggerConfig.ROTATEMODE_NONE) {
                // The true flag opens the file for appending, so an existing log is kept.
                newAppender = new CustomFileAppender(this.innerLayout, fileName, true);
            } else {
                // This branch handles rotation by size. Limit and backup count apply only to this
                // appender and the date-rotating one.
                newAppender = new CustomRollingFileAppender(this.innerLayout, fileName, true);
                ((CustomRollingFileAppender) newAppender).setMaxFileSize(config.getMaxFileSize());
                ((CustomRollingFileAppender) newAppender).setMaxBackupIndex(config.getMaxBackupIndex());
            }
            ((FileAppender) newAppender).setBufferedIO(config.isBufferedOutput());
            ((FileAppender) newAppender).setBufferSize(config.getBufferSize());
        } else {
            // Console output never gets the file header.
            this.innerLayout.setHeader(null);
            newAppender = new ConsoleAppender(this.innerLayout);
        }
        ((WriterAppender) newAppender).setEncoding(config.getEncoding());
        ((WriterAppender) newAppender).setThreshold(config.getThreshold().getLevel());
        // The name must be set so the next applyConfiguration can find and replace this appender.
        newAppender.setName(APPENDER_NAME);
        ((WriterAppender) newAppender).activateOptions();

        // If oldappender exists, delete it from logger and close it.
        if (oldAppender != null) {
            // IOExceptions come from the file appender constructors above, so by this point the
            // old appender is only detached and closed once the new one exists.
            innerLogger.removeAppender(oldAppender);
            oldAppender.close();
        }
        // Add appender to logger.
        innerLogger.addAppender(newAppender);
        // rotate() casts this reference based on the stored config's rotate mode.
        this.innerAppender = newAppender;
    }
}
