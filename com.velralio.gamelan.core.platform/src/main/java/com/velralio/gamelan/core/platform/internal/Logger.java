/*
 * Prints debug lines to standard output prefixed with a year-month-day
 * hour:minute:second,millisecond timestamp, class name and method name; the debug flag is only set
 * by its initializer, so every call prints.
 */
package com.velralio.gamelan.core.platform.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * コンソールロガー
 * 
 */
public class Logger {
	/** デバッグフラグ */
	private static boolean debug = true;
	
	/**
	 * コンソールにログ出力
	 * 
	 * @param clazz クラス
	 * @param methodName メソッド名
	 * @param log ログメッセージ
	 */
	public static void console(Class<?> clazz, String methodName, Object log) {
		if (debug) {
			Date date = Calendar.getInstance().getTime();
			// A new SimpleDateFormat per call, since that class is not thread-safe and this method
			// is static and may be called from any thread.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			System.out.println(simpleDateFormat.format(date) + " [DEBUG] "
					+ clazz.getName() + ", "
					+ methodName + ", " + log);
		}
	}
}
