/*
 * Routes the logging plug-in's own diagnostic messages to a dedicated log4j logger. setup creates
 * the logger and attaches one size-rotated file appender in the given directory, or a console
 * appender if the file cannot be opened. log forwards messages only while a logger is set, and
 * stop detaches every appender and clears it. Calls must come in the order setup, then log, then
 * stop; any log call outside that window is silently dropped.
 */
package com.velralio.gamelan.core.log.logger.util;

import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.configuration.LoggerBundleConfig;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.CustomRollingFileAppender;
import org.apache.log4j.HeadedPatternLayout;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;

/**
 * Gamelanログ取得プラグイン用独自ログ取得クラス
 *
 */
public class LoggerLogger {

    /**
     * Shared by every static method; it is null before setup and after stop, which is what turns
     * log into a no-op at those times.
     */
    private static Logger logger = null;
    /**
     * With a 100 KB limit and 5 backups, the file set stays near six files of 100 KB each: the
     * active file plus backups .1 to .5.
     */
    private static final int BACKUP = 5;
    private static final String FILESIZE = "100KB";
    private static final String LOGFILE = "com.velralio.gamelan.core.log.logger.log";
    /**
     * Used as the encoding and level defaults when the bundle config has no entry for them.
     */
    private static final String CODE = "UTF-8";
    private static final String LEVEL = "INFO";
    private static final String APPENDER_NAME = "loggerAppender";

    /**
     * ロガー設定処理
     *
     * @param packageName --- パッケージ名
     * @param logDirectory --- ログ出力先ディレクトリ
     *
     */
    public static void setup(String packageName, String logDirectory) {
        // The name is derived from the caller's package, so "a.b" gives "a.b.LoggerLogger". The
        // field must be set before setConfiguration, which attaches the appender to it.
        logger = Logger.getLogger(packageName + ".LoggerLogger");
        setConfiguration(logDirectory);
    }

    /**
     * ログ出力処理
     *
     * @param level --- ログレベル
     * @param message --- ログメッセージ
     *
     */
    public static void log(LogLevel level, String message) {
        if (logger != null) {
            logger.log(level.getLevel(), message);
        }
    }

    /**
     * ログ出力処理
     *
     * @param level --- ログレベル
     * @param message --- ログメッセージ
     * @param exception --- 例外
     *
     */
    public static void log(LogLevel level, String message, Exception exception) {
        if (logger != null) {
            logger.log(level.getLevel(), message, exception);
        }
    }

    /**
     * ログ出力停止処理
     *
     */
    public static void stop() {
        if (logger != null) {
            logger.removeAllAppenders();
            // Clearing the field after removing the appenders makes log drop messages until setup
            // runs again.
            logger = null;
        }
    }

    /**
     * ロガー設定情報処理
     *
     * @param logDirectory --- ログ出力先ディレクトリ
     *
     */
    private static void setConfiguration(String logDirectory) {

        // レイアウトパターン設定
        HeadedPatternLayout defaultPattern = new HeadedPatternLayout("%d [%p]%C{1}: %m%n");

        // For the directory "logs" on a Unix-like system this gives
        // "logs/com.velralio.gamelan.core.log.logger.log".
        String fullPath = logDirectory + File.separator + LOGFILE;

        // 作成したログファイルが追加できるようにする
        WriterAppender appender = null;
        {
            try {
                // Append mode keeps earlier entries across restarts. The layout built here sets no
                // header, so HeaderWriter writes nothing into the empty file.
                appender = new CustomRollingFileAppender(defaultPattern, fullPath, true);

                // ログファイルのバックアップを5つ作成する
                ((CustomRollingFileAppender) appender).setMaxBackupIndex(BACKUP);

                // ログファイルの上限を100KBとする
                ((CustomRollingFileAppender) appender).setMaxFileSize(FILESIZE);

                // ログの出力をすぐに行う
                ((CustomRollingFileAppender) appender).setBufferedIO(false);
            } catch (IOException e) {
                // ログファイルを開けなかった場合はコンソールへ出力
                appender = new ConsoleAppender(defaultPattern);
            }
        }

        // Config情報の取得
        LoggerBundleConfig config = LoggerBundleConfig.getInstance();

        // ログ出力文字コード設定
        appender.setEncoding(config.getConfig(LoggerBundleConfig.ENCODE) != null ?  config.getConfig(LoggerBundleConfig.ENCODE) : CODE);
        // ログ出力レベル設定
        appender.setThreshold(LogLevel.valueOf(config.getConfig(LoggerBundleConfig.LOGLEVEL) != null ? config.getConfig(LoggerBundleConfig.LOGLEVEL) : LEVEL).getLevel());
        // アペンダーネーム設定
        appender.setName(APPENDER_NAME);
                
        // Encoding, threshold and name are applied to whichever appender was built, so the console
        // fallback filters by the same level as the file appender.
        if (appender != null) {
            logger.addAppender(appender);
        }
    }
}
