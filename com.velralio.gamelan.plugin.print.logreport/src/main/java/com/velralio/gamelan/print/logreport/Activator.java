/*
 * Keeps the platform services this plugin needs in static fields, which the paired bind and unbind
 * methods set and clear, and shares them with the rest of the plugin through static getters. On
 * activation it looks in the plugin's system data folder for a marker file named after the current
 * year and month. If that marker is missing, it deletes PrintLog rows older than the first day of
 * the month three months back, then deletes every older marker and creates the current one. The
 * purge therefore normally runs once per calendar month. activate reads loggerProvider and
 * location without null checks, so both must be bound before it is called.
 */
package com.velralio.gamelan.print.logreport;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;
import com.velralio.gamelan.core.platform.LocationService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * アクティベータクラス
 */
public class Activator {
    /** プラグインID */
    public static final String PLUGIN_ID = "com.velralio.gamelan.plugin.print.logreport";
    
    /** 削除実行判定のファイル名 先頭部分 */
    private static final String ACTION_FILE_NAME = "removeaction.";
    
    /** 保存局所を取得するために保持 */
    private static LocationService location;
    
    /** DB接続用にDB Managerを保持 */
    private static DatabaseManager dbManager;
    
    /** ログ出力 */
    private static LoggerProvider loggerProvider;
    
    /**
     * Set on each activation. It stays null when getDefaultLogger throws IOException, which is why
     * every log call in this class checks for null first.
     */
    private Logger logger;
    
    /** DB URL */
    public static final String DB_URL = "jdbc:h2:tcp://localhost:[PortNumber]/com.velralio.gamelan.plugin.print.logreport/db/data/PrintLogDB";
    
    /**
     * Deletes only rows strictly earlier than the bound cutoff, so a row stamped exactly at the
     * cutoff is kept.
     */
    private static final String REMOVE_SQL = "delete from PrintLog where printtimestamp < ?";

    public void activate() {
        logger = null;
        // An IOException is swallowed here, leaving logger null; activation carries on without
        // logging.
        try {
            logger = loggerProvider.getDefaultLogger(PLUGIN_ID);
        } catch (IOException e) {
        }
        
        // 起動のたびに、削除実行を判定するファイルの存在の有無を確認
        //   存在しなければ、パージのSQL実行
        String path = location.getDataPath("SYSTEM_DATA",
                PLUGIN_ID);
        // In March 2024 the marker is removeaction.20243, so the first activation in a new month
        // finds no file with that name and triggers the purge.
        String fname = getActionFileName();
        File actionFile = new File(path, fname);
        // An existing marker means this month's purge already succeeded, so nothing is done.
        if (actionFile.isFile()) {
            // none
        } else {
            // パージを実行し、実行判定ファイルを作成する。
            if (logger != null) {
                logger.info("Remove Old PrintLog Record.");
            }
            // The marker is replaced only after a successful delete. When the database is not
            // ready or the SQL fails, no marker is written and the purge is tried again on the
            // next activation.
            if (removePrintLogData()) {
                
                // 以前のファイルを削除
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.getName().startsWith(ACTION_FILE_NAME)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                // listFiles returns null when the path is not a readable directory, hence the
                // check below.
                File[] files = new File(path).listFiles(filter);
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                
                // 実行判定ファイル 新規作成
                File f = new File(path, getActionFileName());
                if (logger != null) {
                    logger.info("Create RemoveFile: " + f.getName());
                }
                try {
                    // The boolean result of createNewFile is not checked; only an IOException is
                    // logged.
                    f.createNewFile();
                } catch (IOException e) {
                    if (logger != null) {
                        logger.error("Create RemoveFile Failed.", e);
                    }
                }
            }
        }
    }

    /**
     * Nothing is released here; the service fields are cleared by the unbind methods.
     */
    public void deactivate() {
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Year and month are joined without padding, so
     * November 2024 gives removeaction.202411.
     */
    private String getActionFileName() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        
        return new StringBuffer(ACTION_FILE_NAME).append(year).append(month).toString();
    }
    
    /**
     * Returns true only when the delete ran without an SQLException. Returns false without
     * touching the database when the manager or its port is not available.
     */
    private boolean removePrintLogData() {
        if (dbManager == null || dbManager.getPort() == null) {
            if (logger != null) {
                logger.error("dbManager is not ready.");
            }
            return false;
        }

        // The [PortNumber] token in DB_URL is swapped for the port string the manager reports.
        String jdbc = DB_URL.replace("[PortNumber]", dbManager.getPort());
        Connection con = null;

        try {
            // DB接続
            con = dbManager.getConnection(jdbc, null, null);
            
            PreparedStatement pst = 
                    con.prepareStatement(REMOVE_SQL);
            
            // 対象期間終了日付を設定
            Calendar endDate = Calendar.getInstance();
            // The cutoff is midnight on the first day of the month three months back. Run on
            // 2024-05-17 14:30, it becomes 2024-02-01 00:00:00. That keeps February through May,
            // which matches the oldest monthly window LogReportData reports.
            endDate.add(Calendar.MONTH, -3);
            endDate.set(Calendar.DATE, 1);
            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // Formatting to whole seconds and parsing back with Timestamp.valueOf drops the
            // milliseconds that Calendar still carries from the current time.
            String date = sdf.format(endDate.getTime());
            
            if (logger != null) {
                logger.info("Remove PrintLog from DB before than " + date);
            }
            
            pst.setTimestamp(1, Timestamp.valueOf(date));
            
            // 実行
            pst.executeUpdate();
            pst.close();
            
        } catch (SQLException e) {
            if (logger != null) {
                logger.error("Remove PrintLog from DB Error.", e);
            }
            return false;
        } finally {
            // The connection is closed on both success and failure; an error while closing is
            // ignored.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    // none
                }
            }
        }

        return true;
    }
    
    /**
     * @return 保存局所サービス
     */
    public static LocationService getLocationService() {
        // These static getters return whatever the latest bind stored, or null after the matching
        // unbind.
        return location;
    }

    /**
     * @return DBマネージャ
     */
    public static DatabaseManager getDBManager() {
        return dbManager;
    }
    
    /**
     * LoggerProviderを返却する。
     * @return LoggerProvider
     */
    public static LoggerProvider getLoggerProvider() {
        return loggerProvider;
    }

    /**
     * プラットフォームから保存局所サービスを取得する。DSで注入される。
     * 
     * @param service
     *            サービス
     */
    public synchronized void getLocationService(LocationService service) {
        // Bind method. The field is static, so the latest bound service is visible to every class
        // that uses the static getters.
        location = service;
    }

    /**
     * プラットフォームから保存局所サービスの取得を返却する。DSで管理される。
     * 
     * @param service
     *            サービス
     */
    public synchronized void ungetLocationService(LocationService service) {
        // Clears the field only when the departing service is the one currently stored, so a
        // different service bound in the meantime is kept.
        if (service.equals(location)) {
            location = null;
        }
    }

    /**
     * プラットフォームからDBマネージャの取得を行う。DSでサービスが注入される。
     * 
     * @param dbManager
     *            DBマネージャ
     */
    public synchronized void getDatabaseManager(DatabaseManager dbManager) {
        // DatabaseManagerを設定する。
        Activator.dbManager = dbManager;
    }

    /**
     * プラットフォームからDBマネージャの返却を行う。
     * 
     * @param dbManager
     *            DBマネージャ
     */
    public synchronized void ungetDatabaseManager(DatabaseManager dbManager) {
        // Follows the same rule as the other unbind methods: only the currently stored manager is
        // cleared.
        if (dbManager.equals(Activator.dbManager)) {
            Activator.dbManager = null;
        }
    }
    
    /**
     * プラットフォームからLoggerの取得を行う。
     * 
     * @param loggerProvider
     *            Loggerを作成するLoggerProvider
     */
    public synchronized void getLoggerProvider(LoggerProvider loggerProvider) {
        // Loggerを設定する。
        Activator.loggerProvider = loggerProvider;
    }

    /**
     * プラットフォームからLoggerの返却を行う。
     * 
     * @param loggerProvider
     *            プラットフォームから注入されたLogger
     */
    public synchronized void ungetLoggerProvider(LoggerProvider loggerProvider) {
        // Only the currently stored provider is cleared.
        if (loggerProvider.equals(Activator.loggerProvider)) {
            Activator.loggerProvider = null;
        }
    }
}
