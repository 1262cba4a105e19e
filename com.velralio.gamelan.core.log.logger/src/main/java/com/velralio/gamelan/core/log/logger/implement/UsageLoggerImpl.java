/*
 * Records usage events as rows of a UsageLog table in an H2 database, but only while the core
 * preference for sending usage logs is exactly "true". Each write re-reads the preference service
 * and database manager from the bundle activator, connects to a URL built from the manager's port,
 * and inserts one row with either the database's current time or a caller-given time. Statement
 * and connection are closed after every write, and SQL failures are logged, not rethrown.
 */
package com.velralio.gamelan.core.log.logger.implement;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.LogLevel;
import com.velralio.gamelan.core.log.logger.UsageLogger;
import com.velralio.gamelan.core.log.logger.bundle.LoggerBundleActivator;
import com.velralio.gamelan.core.log.logger.util.LoggerLogger;
import com.velralio.gamelan.core.platform.PreferenceService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

/**
 * 利用ログを扱うクラスです。
 */
public class UsageLoggerImpl implements UsageLogger {

    /**
     * 現在時刻で利用ログを挿入するSQLです。
     */
    private static final String INSERT_SQL = "insert into UsageLog values(CURRENT_TIMESTAMP, ?, ?, ?)";
    
    /**
     * 指定時刻で利用ログを挿入するSQLです。
     */
    private static final String INSERT_WITHTIME_SQL = "insert into UsageLog values(?, ?, ?, ?)";
    
    /**
     * 利用ログを記録するか否かのプリファレンスキーです。
     */
    private static final String USAGELOG_PREFERENCE = "com.velralio.gamelan.core.usagereport.sendLog";
    
    /**
     * 利用ログを記録するか否かのプリファレンス設定が有効な場合を示す文字列です。
     */
    private static final String USAGELOG_ON = "true";
    
    /**
     * プリファレンスサービスインスタンスです。
     */
    private PreferenceService preference;

    /**
     * 利用ログを格納しているDBを管理するインスタンスです。
     */
    private DatabaseManager manager;
    
    /**
     * 自bundleのBundleIDです。
     */
    private final String bundleId;

    /**
     * デフォルトのコンストラクタです。
     * @param bundleId: bundleID
     */
    public UsageLoggerImpl(String bundleId) {
        this.bundleId = bundleId;
    }
    
    /**
     * 現在時刻で利用ログをDBに書き込みます。
     * @param module : モジュール
     * @param optionType : オプション種別
     * @param message : メッセージ
     */
    @Override
    public void write(String module, String optionType, String message) {
        // A time of 0 makes the other overload use CURRENT_TIMESTAMP instead of a bound time.
        write(0, module, optionType, message);
    }
    
    /**
     * 利用ログをDBに書き込みます。
     * @param time : 出来事を記録する時刻（0の場合は現在時刻）
     * @param module : モジュール
     * @param optionType : オプション種別
     * @param message : メッセージ
     */
    @Override
    public void write(long time, String module, String optionType, String message) {
        // The preference is checked on every call, so changing it affects the next write without
        // rebuilding this object.
        if (!valid()) {
            LoggerLogger.log(LogLevel.INFO, "UsageLog OFF");
            return;
        }
        // Fetched again on each write; a null result skips the write with only an INFO log.
        manager = LoggerBundleActivator.getDatabaseManagerService();
        if (manager == null) {
            LoggerLogger.log(LogLevel.INFO, "Cannot get DatabaseManager.");
            return;
        }
        String port = manager.getPort();
        final String url = "jdbc:h2:tcp://localhost:" + port + "/" + LoggerBundleActivator.CORE_NAME + "/db/data/UsageLogDB";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = manager.getConnection(url, null, null);
            // cnt is the next JDBC parameter index: with time 0, module, optionType and message
            // bind to 1 to 3; with a time, the timestamp takes 1 and they shift to 2 to 4.
            int cnt = 1;
            if (time == 0) {
                ps = conn.prepareStatement(INSERT_SQL);
            } else {
                ps = conn.prepareStatement(INSERT_WITHTIME_SQL);
                ps.setTimestamp(cnt++, new Timestamp(time));
            }
            ps.setString(cnt++, module);
            ps.setString(cnt++, optionType);
            // The last bind uses cnt without incrementing, since no parameter follows.
            ps.setString(cnt, message);
            ps.executeUpdate();
            LoggerLogger.log(LogLevel.INFO, "UsageLog Write");
        } catch (SQLException e) {
            // Callers get no signal of failure; the error only reaches LoggerLogger.
            LoggerLogger.log(LogLevel.ERROR, "UsageLog WriteError", e);
        } finally {
            // Close errors are swallowed, so a failing statement close still lets the connection
            // close below.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ee) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ee) {
                }
            }
        }
    }
    
    /**
     * プリファレンス設定が利用ログを取得する設定か判別します。
     * @return プリファレンス設定が利用ログを取得する設定の場合true;そうでない場合false。
     */
    private boolean valid() {
        preference = LoggerBundleActivator.getPreferenceService();
        if (preference == null) {
            return false;
        }
        Map<String, String> reference = preference.getPreference(LoggerBundleActivator.CORE_NAME);
        // Comparing from the constant means a missing key gives false; only the exact,
        // case-sensitive "true" enables logging.
        if (USAGELOG_ON.equals(reference.get(USAGELOG_PREFERENCE))) {
            return true;
        }
        return false;
    }
}
