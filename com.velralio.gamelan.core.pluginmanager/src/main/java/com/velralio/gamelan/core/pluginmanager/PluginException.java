package com.velralio.gamelan.core.pluginmanager;

/**
 * Exception class of plugin manager
 * <pre>
 * Used for all kind of exception handling that the plugin manager handle.
 * </pre>
 * <ul>
 * <li>
 * {@link PluginManager#install}{@link PluginManager#update}{@link PluginManager#uninstall}
 * <br>
 * Error when installed, update and uninstalled.
 * </li>
 * <li>
 * {@link PluginManager#getPlugins()}							<br>
 * {@link PluginManager#getInstalledPlugins}					<br>
 * Scan plugins when using each method.
 * </li>
 * </ul>
 */
public class PluginException extends Exception {

    /**
     * Show other factors of exception.
     */
    public static final int UNSPECIFIED = 0;
    /**
     * Show the errors which occur in processing OSGi.
     */
    public static final int OSGI_ERROR = 1;
    /**
     * represents errors that occurs during plugin.xml parsing 
     */
    public static final int PARSE_ERROR = 2;
    /**
     * represents errors that occurs during plugin installation when plugin.xml has invalid dependency
     */
    public static final int DEPENDENT_ERROR = 3;
    /**
     * represents errors that occurs during plugin operation during IO error or problem in target system.
     */
    public static final int IO_ERROR = 4;
    /**
     * runs the installer execution or update file with UAC, and inform failure to get permission or failure to launch.
     */
    public static final int UAC_ERROR = 5;
    /**
     * Shows the calls errors of native library.
     */
    public static final int CALL_ERROR = 6;
    /**
     * Shows the errors which occur in processing Native process.
     */
    public static final int NATIVEPROCESS_ERROR = 7;

    /**
     * Fixed serial version, so serialized instances stay readable as long as the serial form of
     * the fields is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays UNSPECIFIED for the two constructors that take no type, so getType() never needs a
     * null check.
     */
    private int type = UNSPECIFIED;

    /**
     * Creates an exception class having message showing exception generation error description.
     * 
     * @param message error description of exception generation
     */
    public PluginException(String message) {
        super(message);
    }

    /**
     * Creates an exception class having message showing exception generation error description
     * and factor of exception.
     * 
     * @param message error description of exception generation
     * @param type factor of exception
     *             <pre>Refers to constant field.</pre>
     */
    public PluginException(String message, int type) {
        // Delegates the message first and then overwrites the type. The value is kept as given and
        // is not checked against the constants above.
        this(message);
        this.type = type;
    }

    /**
     * Creates an exception class having original error and error description showing exception generation error description.
     * 
     * @param message error description of exception generation
     * @param t original error generating exception
     */
    public PluginException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Creates an exception class having original error and error description showing exception generation error description,
     * and factor of exception.
     * 
     * @param message error description of exception generation
     * @param type factor of exception
     *             <pre>Refers to constant field.</pre>
     * @param t original error generating exception
     */
    public PluginException(String message, int type, Throwable t) {
        // The cause goes to Exception, so getCause() returns t. The type is then set the same way
        // as in the message-and-type constructor.
        this(message, t);
        this.type = type;
    }

    /**
     * Gets the type of exception.
     * 
     * @return the type of exception
     */
    public int getType() {
        return this.type;
    }

}
