package com.velralio.gamelan.core.log.logger;

import com.velralio.gamelan.core.log.logger.configuration.LoggerBundleConfig;

import java.io.File;

/**
 * The help configuration data for logger. It provide the configurable parameter
 * for creating the logger implementation
 * 
 */
public class LoggerConfig {

    /** Indicate logger will output the log message to console */
    public static final int OUTPUTMODE_CONSOLE = 1;

    /** Indicate logger will output the log message to file */
    public static final int OUTPUTMODE_FILE = 2;

    /** Indicate logger will save all the log message to file */
    public static final int ROTATEMODE_NONE = 0;

    /** Indicate logger will create a new file after the old file size reaches the maximum file size */
    public static final int ROTATEMODE_SIZE = 1;

    /** Indicate logger will create a new file with specified date */
    public static final int ROTATEMODE_DATE = 2;

    /** Indicate logger will rotate log files per day */
    public static final int ROTATE_SCHEDULE_DAY = 1;

    /** Indicate logger will rotate log files per week */
    public static final int ROTATE_SCHEDULE_WEEK = 2;

    /** Indicate logger will rotate log files per month */
    public static final int ROTATE_SCHEDULE_MONTH = 3;

    /** Pattern file name rotation, with file names becoming file.yyyy-MM-dd */
    private static final String ROTATE_DAY = "'.'yyyy-MM-dd";

    /** Pattern file name rotation, with file names becoming file.yyyy-ww */
    private static final String ROTATE_WEEK = "'.'yyyy-ww";

    /** Pattern file name rotation, with file names becoming file.yyyy-MM */
    private static final String ROTATE_MONTH = "'.'yyyy-MM";

    /** Output log message format */
    private static final String OUTPUT_FORMAT = "%d [%p] %m%n";

    /**
     * Where the log message will be output
     */
    private int outputMode = 1;

    /**
     * The log message format, the default value is "%d [%p] %m%n" which means
     * message start with timestamp : log level
     */
    private String format = OUTPUT_FORMAT;

    /**
     * Output content which should be shown on first line when a new log file
     * created
     */
    private String header = null;

    /** The log file's file path and name */
    private String fileName = null;

    /** Defines the TABLE name to use for audit log */
    private String dbTableName = null;

    /**
     * Indicates whether the output is buffered or not, and it is only valid for
     * output to file
     */
    private boolean bufferedOutput = false;

    /**
     * Set the size of the IO buffer on the writer, only available when
     * bufferOutput is enabled.
     */
    private int bufferSize = 0;

    /**
     * Indicates which mode the log file will be rotated, and it is only valid
     * for output to file
     */
    private int rotateMode = 1;

    /**
     * Indicates the maximum file size. The default is 100MB. It can have the
     * following forms: 200, 100KB, 20MB, 10GB.
     */
    private String maxFileSize = null;

    /**
     * Indicates the default rotate date pattern, the default is daily rotation
     */
    private int rotateDatePattern = 1;

    /**
     * The date pattern for file name used when rotating by date
     */
    private String rotateDatePatternString = null;

    /**
     * Indicates the maximum number of backup files to keep
     */
    private int maxBackupIndex = 1;

    /**
     * The string encoding used.
     */
    private String encoding = null;

    /**
     * Indicates the log threshold that we have defined
     */
    private LogLevel threshold = null;

    /**
     * The log-specific properties for creating logger, containing the default
     * value defined
     */
    LoggerBundleConfig config = LoggerBundleConfig.getInstance();

    /**
     * Construction method , when initial the class do some initialization that
     * base on the core bundle configuration
     */
    public LoggerConfig() {
        // The no-argument constructor always starts in console mode. A caller has to switch to
        // file mode explicitly before the file name and rotation settings take effect.
        outputMode = OUTPUTMODE_CONSOLE;

        // The format comes from the bundle's LOGGER_FORMAT entry. When that entry is absent it
        // falls back to "%d [%p] %m%n", which gives the date, the level in brackets, the message
        // and a line break.
        format = config.getConfig(LoggerBundleConfig.LOGGER_FORMAT);
        if (format == null) {
            format = OUTPUT_FORMAT;
        }

        this.header = null;

        this.bufferedOutput = false;

        this.bufferSize = 0;

        // Rotation by size is the default. This is why the 100MB limit below matters as soon as
        // file output is chosen.
        this.rotateMode = ROTATEMODE_SIZE;

        // The size stays a string, such as "200", "100KB", "20MB" or "10GB". It is handed unparsed
        // to the size-rotating appender.
        String tempFileSize = config.getConfig(LoggerBundleConfig.LOGGER_MAX_FILESIZE);
        if (tempFileSize != null) {
            this.maxFileSize = tempFileSize;
        } else {
            this.maxFileSize = "100MB";
        }

        // This sets only the schedule number. The pattern string is filled in only by
        // setRotateDatePattern, so it stays null after this constructor until that setter runs.
        this.rotateDatePattern = ROTATE_SCHEDULE_DAY;

        this.maxBackupIndex = 1;

        // The encoding is taken as configured. It is null when the bundle has no ENCODE entry.
        this.encoding = config.getConfig(LoggerBundleConfig.ENCODE);

        // Unlike format and file size, the threshold gets no local fallback. Whatever
        // LogLevel.valueOf does with the LOGLEVEL entry decides the result.
        this.threshold = LogLevel.valueOf(config.getConfig(LoggerBundleConfig.LOGLEVEL));
    }

    /**
     * Construction method, used for construct a default LoggerConfig for bundle
     * business
     * 
     * @param bundleSymbolicName The bundle's symbolic name
     * @param type Specify the log file's type (which kind of log file it is)
     */
    public LoggerConfig(String bundleSymbolicName, String type) {
        // This chains to the no-argument constructor first, so every bundle default above applies
        // before the file name is set.
        this();
        StringBuffer sb = new StringBuffer();
        sb.append(bundleSymbolicName).append('.');
        sb.append(type).append(".log");

        // The path is USER_DATA_DIR, a separator, then "<bundle>.<type>.log". For example, bundle
        // "a.b" and type "system" give "<dir>/a.b.system.log". Java string concatenation turns a
        // null directory or name into the text "null".
        this.fileName = config.getConfig(LoggerBundleConfig.USER_DATA_DIR) + File.separator + sb.toString();
    }

    /**
     * the value of property outputmode
     * 
     * @return This LoggerConfig's outputted mode
     */
    public int getOutputMode() {
        return outputMode;
    }

    /**
     * Set the property outputmode*
     * 
     * @param mode Specify the logger's output mode
     */
    public void setOutputmode(int mode) {
        // Only the two known modes are kept. Any other number silently becomes console output.
        this.outputMode = mode;
        if ((this.outputMode != OUTPUTMODE_CONSOLE) && (this.outputMode != OUTPUTMODE_FILE)) {
            this.outputMode = OUTPUTMODE_CONSOLE;
        }
    }

    /**
     * The value of property format
     * 
     * @return return this LoggerConfig's log message format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Set this type of log's configure message format*
     * 
     * @param format the format that log message will follow
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The value of property header
     * 
     * @return return this LoggerConfig's configured header when new a log file
     */
    public String getHeader() {
        return header;
    }

    /**
     * Set the value of property header*
     * 
     * @param header the file header that will show when new a file
     */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * The value of property filename
     * 
     * @return return this LoggerConfig's fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set the value of property filename*
     * 
     * @param fileName the file name that log will write to
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The value of property bufferedoutput
     * 
     * @return return this LoggerConfig's outputBuffered
     */
    public boolean isBufferedOutput() {
        return bufferedOutput;
    }

    /**
     * Set the value of property buffered output*
     * 
     * @param bufferedOutput true if you want to buffered the output
     */
    public void setBufferedOutput(boolean bufferedOutput) {
        this.bufferedOutput = bufferedOutput;
    }

    /**
     * The value of property buffersize
     * 
     * @return return this LoggerConfig's bufferSize
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Set the value of property buffer size*
     * 
     * @param bufferSize the output buffer size
     */
    public void setBufferSize(int bufferSize) {
        // Negative sizes are clamped to 0, which is also the default.
        this.bufferSize = bufferSize;
        if (this.bufferSize < 0) {
            this.bufferSize = 0;
        }
    }

    /**
     * The value of property rotate mode
     * 
     * @return return this LoggerConfig's rotateMode
     */
    public int getRotateMode() {
        return rotateMode;
    }

    /**
     * Set the value of property rotatemode*
     * 
     * @param rotateMode rotate file by date OR rotate file by filesize OR no
     *            rotate
     */
    public void setRotateMode(int rotateMode) {
        // Only DATE and NONE are kept as given. Every other number, including out-of-range values,
        // becomes rotation by size.
        this.rotateMode = rotateMode;
        if ((this.rotateMode != ROTATEMODE_DATE) && (this.rotateMode != ROTATEMODE_NONE)) {
            this.rotateMode = ROTATEMODE_SIZE;
        }
    }

    /**
     * The value of property filesize
     * 
     * @return return this LoggerConfig's maxFileSize
     */
    public String getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Set the value of property maxfilesize*
     * 
     * @param maxFileSize the szie that if log beyond the size, the log will be
     *            rotated
     */
    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * The value of property rotatedatepattern
     * 
     * @return return this LoggerConfig's rotateDatePattern
     */
    public int getRotateDatePattern() {
        return rotateDatePattern;
    }

    /**
     * Set the value of property rotatedatepattern*
     * 
     * @param rotateDatePattern the date pattern that we use for rotating file
     */
    public void setRotateDatePattern(int rotateDatePattern) {
        // An unknown schedule falls back to daily rotation before the pattern string is chosen.
        this.rotateDatePattern = rotateDatePattern;
        if ((this.rotateDatePattern != ROTATE_SCHEDULE_DAY) && (this.rotateDatePattern != ROTATE_SCHEDULE_WEEK)
                && (this.rotateDatePattern != ROTATE_SCHEDULE_MONTH)) {
            this.rotateDatePattern = ROTATE_SCHEDULE_DAY;
        }
        String pattern = null;
        // After the range check above, only the three schedule values can reach this switch. Each
        // one lets a bundle entry override the built-in suffix pattern. The quoted '.' is a
        // literal dot in date-pattern syntax.
        switch (this.rotateDatePattern) {
        case ROTATE_SCHEDULE_DAY:
            pattern = config.getConfig(LoggerBundleConfig.LOGGER_ROTATEDAY_SUFFIX);
            if (pattern == null) {
                pattern = ROTATE_DAY;
            }
            break;

        case ROTATE_SCHEDULE_WEEK:
            pattern = config.getConfig(LoggerBundleConfig.LOGGER_ROTATEWEEK_SUFFIX);
            if (pattern == null) {
                pattern = ROTATE_WEEK;
            }
            break;

        case ROTATE_SCHEDULE_MONTH:
            pattern = config.getConfig(LoggerBundleConfig.LOGGER_ROTATEMONTH_SUFFIX);
            if (pattern == null) {
                pattern = ROTATE_MONTH;
            }
            break;
        default:
            pattern = ROTATE_DAY;
            break;
        }
        // The schedule number and the pattern string are updated together here. This is the only
        // place the pattern string changes.
        setRotateDatePatternString(pattern);
    }

    /**
     * The value of property maxbackupindex
     * 
     * @return return the maxBackupIndex, the backup log number
     */
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * Set the value of property maxbackupindex*
     * 
     * @param maxBackupIndex the backup log number
     */
    public void setMaxBackupIndex(int maxBackupIndex) {
        // A negative count becomes 1, not 0, while 0 itself is kept as given.
        this.maxBackupIndex = maxBackupIndex;
        if (this.maxBackupIndex < 0) {
            this.maxBackupIndex = 1;
        }
    }

    /**
     * The value of property encoding
     * 
     * @return return this LoggerConfig's encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Set the value of property encoding*
     * 
     * @param encoding the encoding that log message will follow
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * The value of property threshold
     * 
     * @return return this LoggerConfig's threshold
     */
    public LogLevel getThreshold() {
        return threshold;
    }

    /**
     * Set the value of property threshold*
     * 
     * @param threshold the threshold [LogLevel] that limit the minimum log
     *            level
     */
    public void setThreshold(LogLevel threshold) {
        this.threshold = threshold;
    }

    /**
     * Set the value of property rotateDatePatternString
     * 
     * @param rotateDatePatternString the date pattern used for rotated file names
     */
    private void setRotateDatePatternString(String rotateDatePatternString) {
        // This is private so the pattern string can only be derived from a schedule through
        // setRotateDatePattern.
        this.rotateDatePatternString = rotateDatePatternString;
    }

    /**
     * The value of property rotateDatePatternString
     * 
     * @return the time pattern string
     */
    public String getRotateDatePatternString() {
        return rotateDatePatternString;
    }
}
