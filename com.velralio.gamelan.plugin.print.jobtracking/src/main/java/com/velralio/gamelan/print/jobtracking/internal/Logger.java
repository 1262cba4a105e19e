package com.velralio.gamelan.print.jobtracking.internal;

import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class provides logger.<br>
 * <br>
 * 
 * The logger is obtained from the LoggerProvider. <br>
 * If debug is enabled, console() writes to standard output.
 */
public class Logger {
	
	/**
	 * If this variable is true, console() writes to standard output.
	 */
	private static boolean debug = true;

	/**
	 * Shared by all callers in the bundle. It is null until activate succeeds and again after
	 * deactivate.
	 */
	private static com.velralio.gamelan.core.log.logger.Logger logger = null;

	/**
	 * Obtains the default logger from the provider, if not yet obtained.
	 * @param loggerProvider LoggerProvider
	 * @param pluginId plug-in ID
	 */
	public static synchronized void activate(LoggerProvider loggerProvider, String pluginId){
		// Only the first activate obtains a logger; later calls keep it until deactivate resets
		// it.
		if (logger == null) {
			try {
				logger = loggerProvider.getDefaultLogger(pluginId);
			} catch (IOException e) {
				e.printStackTrace();
				// Falls back to the provider's plain logger when creating the default logger
				// throws IOException.
				logger = loggerProvider.getLogger(pluginId);
			}
		}
	}

	/**
	 * Releases the logger.
	 */
	public static synchronized void deactivate(){
		logger = null;
	}

	/**
	 * getLogger
	 * @return logger
	 */
	public static com.velralio.gamelan.core.log.logger.Logger getLogger(){
		return logger;
	}

    /**
     * 
     * @param clazz Class
     * @param methodName method name
     * @param message message
     */
	public static void console(Class<?> clazz, String methodName, Object message) {
		// debug is private and only set at its declaration, so console always prints.
		if (debug) {
			Date date = Calendar.getInstance().getTime();
			// A new formatter per call, because SimpleDateFormat is not thread safe and console is
			// not synchronized.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"); //$NON-NLS-1$
			String nowStr = df.format(date);
			System.out.println(nowStr + " [DEBUG] " + clazz.getName() + ", " + methodName + ", " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
}
