/*
 * Reads the print statistics for the current OS user from the print log database into one
 * LogReportData. Over a single connection it runs the aggregate query once per term and period,
 * twelve runs in all, using the date bounds LogReportData computed. It then loads the newest
 * hundred jobs. An SQLException is logged and rethrown so the caller can warn the user, and the
 * connection is closed in every case.
 */
package com.velralio.gamelan.print.logreport.data;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.print.logreport.Activator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * データ集計クラス
 */
public class LogReportAccumulator {
    private final DatabaseManager manager;
    /**
     * Null when the default logger cannot be opened; the error handler checks for that.
     */
    private Logger logger;
    
    /** データ集計のSQL */
    private static final String SEARCH_SQL = "SELECT " +
            "SUM(papercount * copies), " +
            "SUM(pagecount * copies), " +
            " SUM (CASE WHEN color=1 THEN papercount * copies ELSE 0 END), " +
            "SUM (CASE WHEN duplex=1 THEN papercount * copies ELSE 0 END), " +
            "SUM (CASE WHEN nup>0 THEN papercount * copies ELSE 0 END) " +
            "FROM PrintLog Where " +
            "PrintTimestamp >= ? and " +
            "PrintTimestamp <= ? and " +
            "UserName = ?";
    
    /** 直近の印刷履歴リスト取得のSQL */
    private static final String LIST_SQL = "SELECT TOP 100 " +
            "printtimestamp, jobname, papercount * copies, printername, color, duplex, nup " +
            "FROM PrintLog Where username=?" +
            " ORDER BY printtimestamp DESC";

    /**
     * コンストラクタ
     * 
     * @param dbManager DB接続用のインスタンス
     */
    public LogReportAccumulator(DatabaseManager dbManager) {
        // Activator's logger provider must already be bound, since it is used here without a
        // check.
        this.manager = dbManager;
        
        try {
            logger = Activator.getLoggerProvider().getDefaultLogger(Activator.PLUGIN_ID);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 集計した結果のデータクラス
     * @throws SQLException SQLExceptionが発生した場合
     */
    public LogReportData getLogReportData() throws SQLException {
        String jdbc = Activator.DB_URL.replace("[PortNumber]",
                manager.getPort());
        Connection con = null;
        LogReportData data = new LogReportData();

        try {
            con = manager.getConnection(jdbc, null, null);

            // 集計結果の取得
            PreparedStatement pst = 
                    con.prepareStatement(SEARCH_SQL);

            // Each SUM weights paper or page counts by copies. Colour and duplex sheets count when
            // their flag is 1, and n-up when nup is above 0. SUM over no rows is SQL NULL, which
            // getInt reads as 0, so a period without prints gives zeros.
            fillReportData(data, pst);

            // 直近100件の印刷履歴を取得
            PreparedStatement listPst = con.prepareStatement(LIST_SQL);

            // LIST_SQL returns at most 100 rows, newest first; LogReportData.getLogList reverses
            // them.
            fillListData(data, listPst);

        } catch (SQLException e) {
            if (logger != null) {
                logger.error("Fill Report Data Failed.", e);
            }
            // SQLExceptionは上位で処理させる（警告ダイアログを表示させるため）
            throw e;
        } finally {
            if (con != null) {
                con.close();
            }
        }

        return data;
    }

    private void fillReportData(LogReportData data, PreparedStatement pst) throws SQLException {
        if (data == null) {
            data = new LogReportData();
        }
        
        // The loop bounds come from LogReportData's constants and match its 3 by 4 arrays. All
        // three parameters are rebound on the same statement in each pass.
        for (int term = LogReportData.TERM_DAY; term <= LogReportData.TERM_MONTH; term++) {
            for (int time = LogReportData.TIME_NOW; time <= LogReportData.TIME_BEFORE_3; time++) {
                // 時間条件の設定
                pst.setTimestamp(1, Timestamp.valueOf(data.getDateStringForDB(term,
                        time, LogReportData.FROM)));
                pst.setTimestamp(2, Timestamp.valueOf(data.getDateStringForDB(term,
                        time, LogReportData.TO)));

                // User条件の設定
                pst.setString(3, data.getUser());

                // SQL実行
                ResultSet rs = pst.executeQuery();
                
                // An aggregate without GROUP BY yields a single row, read in the SELECT's column
                // order.
                if (rs.next()) {
                    data.setPaperCount(rs.getInt(1), term, time);
                    data.setPageCount(rs.getInt(2), term, time);
                    data.setColorCount(rs.getInt(3), term, time);
                    data.setDuplexCount(rs.getInt(4), term, time);
                    data.setNupCount(rs.getInt(5), term, time);
                }
            }
        }
    }

    private void fillListData(LogReportData data, PreparedStatement pst) throws SQLException {
        if (data == null) {
            data = new LogReportData();
        }
        
        // User条件の設定
        pst.setString(1, data.getUser());
        ResultSet rs = pst.executeQuery();

        while (rs.next()) {
            // Column 3 is paper count times copies, so the list shows the sheets actually used.
            LogListItem item = new LogListItem(rs.getTimestamp(1),
                    rs.getString(2), rs.getInt(3), rs.getString(4),
                    rs.getBoolean(5), rs.getBoolean(6), rs.getBoolean(7));
            data.addLogList(item);
        }
    }
}
