/*
 * Static logging facade. It holds a main logger and a usage logger taken from a LoggerProvider,
 * and adds a timestamped debug printer to standard output. getLogger returns null until activate
 * has run; deactivate clears only the main logger.
 */
package com.velralio.gamelan.core.ui;

import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.platform.PlatformConsts;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {

	/** デバッグモード */
	private static boolean debug = true;

	/** ロガー */
	private static com.velralio.gamelan.core.log.logger.Logger logger = null;

	/** ユーザー操作ログ */
	private static UsageLogger usageLogger = null;

	private static String id = PlatformConsts.PLUGIN_ID;

	/**
	 * Each logger is fetched only while still null, so repeated calls keep the first ones. If
	 * getting the default logger throws IOException, the trace is printed and the plain logger for
	 * the same id is used instead.
	 */
	public static synchronized void activate(LoggerProvider loggerProvider) {
		if (logger == null) {
			try {
				logger = loggerProvider.getDefaultLogger(id);
			} catch (IOException e) {
				e.printStackTrace();
				logger = loggerProvider.getLogger(id);
			}
		}
		if (usageLogger == null) {
			usageLogger = loggerProvider.getUsageLogger();
		}
	}

	public static synchronized void deactivate() {
		logger = null;
	}

	/**
	 * ロガーを取得
	 * 
	 * @return ロガー
	 */
	public static com.velralio.gamelan.core.log.logger.Logger getLogger() {
		return logger;
	}

	/**
	 * ユーザー操作ログを書き出す
	 * 
	 * @param act アクション文字列
	 * @param detail 詳細情報
	 */
	public static void writeUsageLog(String act, String detail) {
		// Usage entries are dropped without output until activate has supplied a usage logger.
		if (usageLogger != null) {
			usageLogger.write(id, act, detail);
		}
	}

	/**
	 * デバッグモードのときにコンソール出力する
	 * 
	 * @param klass 呼び元のクラス(インスタンス)
	 * @param method メソッド名
	 * @param message メッセージや引数としてtoStringしたい値等
	 */
	public static void console(Class<?> klass, String method, Object message) {
		// debug is never changed in this class, so every call prints one line: timestamp, "
		// [DEBUG] ", class name, method and message, separated by commas.
		if (debug) {
			Date now = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			System.out.println(sdf.format(now) + " [DEBUG] " + klass.getName() + ", " + method + ", " + message);
		}
	}

}
