/*
 * Keeps one shared logger for the plugin and prints debug lines to standard output. activate
 * creates the logger from a provider only if none exists. getLogger returns it, or null before
 * activate and after deactivate. console writes a timestamped line to standard output and does not
 * use the logger.
 */
package com.velralio.gamelan.print.util;

import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ロガーです。<br/>
 *
 * ロガー設定を適用し、出力を行う機能を提供します。<br/>
 */
public class Logger {

    /**
     * Private, and nothing in this class assigns it, so console prints on every call.
     */
    private static boolean debug = true;

    /**
     * ロガー
     */
    private static com.velralio.gamelan.core.log.logger.Logger logger = null;

    /**
     * ロガーを有効化します。
     *
     * @param loggerProvider ロガープロバイダ
     * @param systemName システム名
     */
    public static synchronized void activate(LoggerProvider loggerProvider, String systemName) {

        // ロガー作成
        if (logger == null) {
            // Only the first activate builds a logger; later calls keep the existing one until
            // deactivate clears it.
            try {
                logger = loggerProvider.getDefaultLogger(systemName);
            } catch (IOException e) {
                e.printStackTrace();
                // If the default logger can't be built, the stack trace is printed and a plain
                // logger for the same system name is used instead.
                logger = loggerProvider.getLogger(systemName);
            }
        }

    }

    /**
     * ロガーを無効化します。
     */
    public static synchronized void deactivate() {
        // Any caller that uses getLogger() after this gets null.
        logger = null;
    }

    /**
     * ロガーを返します。
     *
     * @return ロガー
     */
    public static com.velralio.gamelan.core.log.logger.Logger getLogger() {
        return logger;
    }

    /**
     * 任意の文言をコンソール出力します。<br/>
     *
     * <pre>{@code 出力フォーマット：
     * 日時(yyyy-MM-dd HH:mm:ss,SSS) [DEBUG] クラス名, 機能名, 文言}</pre>
     *
     * @param clazz クラスオブジェクト
     * @param method 機能名
     * @param message 文言
     */
    public static void console(Class<?> clazz, String method, Object message) {
        if (debug) {
            Date date = Calendar.getInstance().getTime();
            // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
            // shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS"); //$NON-NLS-1$
            System.out.println(format.format(date) + " [DEBUG] " + clazz.getName() + ", " + method + ", "
                    + message);
        }
    }

}
