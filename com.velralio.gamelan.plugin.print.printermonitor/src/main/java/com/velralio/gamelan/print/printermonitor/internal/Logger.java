package com.velralio.gamelan.print.printermonitor.internal;

import com.velralio.gamelan.core.log.logger.LoggerConfig;
import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Class Logger. Plug-in specific logging utility.
 */
public class Logger {

	/** The <code>com.velralio.gamelan.core.log.logger.Logger</code> instance created with {@link LoggerProvider}. */
	private static com.velralio.gamelan.core.log.logger.Logger logger = null;

	/** Debugging flag. If true, DEBUG level logging is logged to the console. */
	private static boolean debug = true;

	/**
	 * Activates this.
	 *
	 * @param loggerProvider
	 *            the logger provider
	 * @param project
	 *            the project
	 */
	public synchronized static void activate(LoggerProvider loggerProvider, String project) {
		// Only the first activation takes effect. Later calls keep the existing logger until
		// deactivate clears it. A null provider throws NullPointerException, which is not caught
		// here.
		if (logger == null) {
			try {
				logger = loggerProvider.getDefaultLogger(project);
			} catch (IOException e) {
				// When the default logger fails with IOException, the plain logger for the same
				// project is used instead.
				e.printStackTrace();
				logger = loggerProvider.getLogger(project);
			}
		}
	}

	/**
	 * Deactivates this.
	 */
	public synchronized static void deactivate() {
		// From here on, getLogger falls back to the console-only implementation.
		logger = null;
	}

	/**
	 * Gets the logger.
	 *
	 * @return the logger
	 */
	public static com.velralio.gamelan.core.log.logger.Logger getLogger() {
		// This never returns null. Without an activated logger, a new LoggerImpl is built on every
		// call, so callers need no null check.
		if (logger == null) {
			return new LoggerImpl();
		}
		return logger;
	}

	/**
	 * Console.
	 *
	 * @param clazz
	 *            the clazz
	 * @param method
	 *            the method
	 * @param message
	 *            the message
	 */
	public static void console(Class<?> clazz, String method, Object message) {
		// debug is never changed in this class, so console output is always printed.
		if (debug) {
			Date date = Calendar.getInstance().getTime();
			// SimpleDateFormat is not thread-safe, so each call builds its own. A line reads
			// "<yyyy-MM-dd HH:mm:ss,SSS> [DEBUG] <class>, <method>, <message>".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			System.out.println(sdf.format(date) + " [DEBUG] " + clazz.getName() + ", " + method + ", " + message);
		}
	}

	/**
	 * The Class LoggerImpl. Fallback implementation which only writes some
	 * error and info messages to the console.
	 *
	 * @see com.velralio.gamelan.core.log.logger.Logger
	 */
	static class LoggerImpl implements com.velralio.gamelan.core.log.logger.Logger {

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#setConfiguration(com.velralio
		 * .gamelan.core.log.logger.LoggerConfig)
		 */
		@Override
		public void setConfiguration(LoggerConfig config) throws IOException {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#getConfiguration()
		 */
		@Override
		public LoggerConfig getConfiguration() {
			// Callers of the fallback get no configuration and must handle null.
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#fatal(java.lang.String)
		 */
		@Override
		public void fatal(String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#fatal(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void fatal(String message, Object... value) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#fatal(java.lang.String,
		 * java.lang.Throwable)
		 */
		@Override
		public void fatal(String message, Throwable e) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#fatal(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void fatal(String category, String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#fatal(java.lang.String,
		 * java.lang.String, java.lang.Throwable)
		 */
		@Override
		public void fatal(String category, String message, Throwable e) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#error(java.lang.String)
		 */
		@Override
		public void error(String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#error(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void error(String message, Object... value) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#error(java.lang.String,
		 * java.lang.Throwable)
		 */
		@Override
		public void error(String message, Throwable e) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#error(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void error(String category, String message) {
			// Only the error and info overloads that take a category reach the console. All other
			// levels and overloads are dropped. The category is printed where console expects the
			// method name.
			console(getClass(), category, message);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#error(java.lang.String,
		 * java.lang.String, java.lang.Throwable)
		 */
		@Override
		public void error(String category, String message, Throwable e) {
			// The throwable is not printed, only the category and the message.
			console(getClass(), category, message);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#warn(java.lang.String)
		 */
		@Override
		public void warn(String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#warn(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void warn(String message, Object... value) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#warn(java.lang.String,
		 * java.lang.Throwable)
		 */
		@Override
		public void warn(String message, Throwable e) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#warn(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void warn(String category, String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#warn(java.lang.String,
		 * java.lang.String, java.lang.Throwable)
		 */
		@Override
		public void warn(String category, String message, Throwable e) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#info(java.lang.String)
		 */
		@Override
		public void info(String message) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#info(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void info(String message, Object... value) {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#info(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void info(String category, String message) {
			// This prints like error, with the LoggerImpl class name in front of the category and
			// message.
			console(getClass(), category, message);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#debug(java.lang.String)
		 */
		@Override
		public void debug(String message) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#debug(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void debug(String message, Object... value) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#debug(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void debug(String category, String message) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#trace(java.lang.String)
		 */
		@Override
		public void trace(String message) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.velralio.gamelan.core.log.logger.Logger#trace(java.lang.String,
		 * java.lang.Object[])
		 */
		@Override
		public void trace(String message, Object... value) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#trace(java.lang.String,
		 * java.lang.String)
		 */
		@Override
		public void trace(String category, String message) {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#rotate()
		 */
		@Override
		public void rotate() {

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.velralio.gamelan.core.log.logger.Logger#stop()
		 */
		@Override
		public void stop() {
		}
	}

}
