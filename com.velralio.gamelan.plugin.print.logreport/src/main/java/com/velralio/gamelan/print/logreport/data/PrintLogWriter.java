/*
 * Inserts one PrintLogData as a PrintLog row over a connection taken from Activator's database
 * manager. The connection and statement are opened and closed on each call. The statement names no
 * columns, so the bind order in fillStatement must follow the table's column order. Errors
 * propagate to the caller.
 */
package com.velralio.gamelan.print.logreport.data;

import com.velralio.gamelan.core.database.DatabaseManager;
import com.velralio.gamelan.print.logreport.Activator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * DB書き込みクラス
 */
public class PrintLogWriter {

    private static final String INSERT_SQL = "insert into PrintLog values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_NOTIMESTAMP_SQL = "insert into PrintLog values(CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static void write(PrintLogData data) throws SQLException {
        // The manager must already be bound, because it is used here without a null check.
        DatabaseManager dbManager = Activator.getDBManager();
        String jdbc = Activator.DB_URL.replace("[PortNumber]",
                dbManager.getPort());
        Connection con = null;
        PreparedStatement pst = null;

        try {
            con = dbManager.getConnection(jdbc, null, null);
            
            String sql;
            // A timestamp of 0 selects the SQL that stamps the row with CURRENT_TIMESTAMP, which
            // has one parameter fewer.
            if (data.getTimestamp() == 0) {
                sql = INSERT_NOTIMESTAMP_SQL;
            } else {
                sql = INSERT_SQL;
            }
            
            pst = con.prepareStatement(sql);

            fillStatement(pst, data);

            pst.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            // The statement and then the connection are closed whether or not the insert
            // succeeded.
            if (pst != null) {
                pst.close();
            }
            if (con != null) {
                con.close();
            }
        }

    }

    private static void fillStatement(PreparedStatement pst, PrintLogData data)
            throws SQLException {
        // The index advances with each bind. Without a timestamp, the job name is parameter 1 and
        // nup is 9; with one, they are 2 and 10.
        int i = 1;
        
        if (data.getTimestamp() != 0) {
            pst.setTimestamp(i++, new Timestamp(data.getTimestamp()));
        }
        pst.setString(i++, data.getJobName());
        pst.setString(i++, data.getUserName());
        pst.setInt(i++, data.getPaperCount());
        pst.setInt(i++, data.getPageCount());
        pst.setInt(i++, data.getCopies());
        pst.setString(i++, data.getPrinterName());
        pst.setByte(i++, data.getColor());
        pst.setByte(i++, data.getDuplex());
        pst.setByte(i++, data.getNup());
    }
}
