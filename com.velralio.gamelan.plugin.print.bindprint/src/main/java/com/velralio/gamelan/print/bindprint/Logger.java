/*
 * Static logging facade for the bundle. activate obtains the platform logger and the usage logger
 * from a LoggerProvider, falling back to getLogger when getDefaultLogger throws IOException.
 * deactivate drops both, so getLogger returns null until the next activate. console writes
 * timestamped lines to standard output whether or not activation has happened, as long as debug is
 * true.
 */
package com.velralio.gamelan.print.bindprint;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {

	private static boolean debug = true;
	private static com.velralio.gamelan.core.log.logger.Logger logger = null;
	private static UsageLogger usageLogger = null;
	private static String id = "com.velralio.gamelan.plugin.print.bindprint";

	/**
	 * 日志功能的启用.
	 *
	 * @param loggerProvider 日志组件.
	 */
	public synchronized static void activate(LoggerProvider loggerProvider) {

		// A second activate keeps the logger from the first call and ignores the new provider.
		if (logger == null) {
			try {
				logger = loggerProvider.getDefaultLogger(id);
				usageLogger = loggerProvider.getUsageLogger();
			} catch (IOException e) {
				e.printStackTrace();
				logger = loggerProvider.getLogger(id);
				usageLogger = loggerProvider.getUsageLogger();
			}
		}

	}

	/**
	 * 日志功能的禁用.
	 */
	public synchronized static void deactivate() {

		logger = null;
		usageLogger = null;
	}

	/**
	 * 日志记录器.
	 *
	 * @return 日志记录器.
	 */
	public static com.velralio.gamelan.core.log.logger.Logger getLogger() {
		return logger;
	}

	/**
	 * 写入使用日志.
	 *
	 * @param operation 操作类型
	 * @param condition 条件
	 */
	public static void writeUsageLog(String operation, String condition) {
		// Usage entries are silently dropped while no usage logger is held.
		if (usageLogger != null) {
			usageLogger.write(id, operation, condition);
		}
	}

	public static void console(Class<?> clazz, String method, Object message) {

		if (debug) {
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			System.out.println(sdf.format(date) + " [DEBUG] " + clazz.getName() + ", " + method + ", "
					+ message);
		}
	}
}
