/*
 * Counts usage-log rows dated before a cutoff for one fixed plugin id, grouped by function and
 * message, into a five-slot array returned as a CSV column, and can delete every row before that
 * cutoff. Call initialize first: it stores the connection, product, cutoff string and plugin list
 * in inherited fields that the SQL-building helpers read. getCountString runs the query only while
 * countString is null. isEmpty calls it and returns the inherited empty flag, which the result
 * loop clears as soon as any row arrives.
 */
package com.velralio.gamelan.core.usagelog.sender.data.impl;

import com.velralio.gamelan.core.update.Product;
import com.velralio.gamelan.core.usagelog.sender.data.BaseLogData;
import com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LogData extends BaseLogData implements IUsageLogData {

  private static final String GUID_x86 = "A0005191-CC4A-4BFB-AC20-6390A56277AC"; //$NON-NLS-1$
  private static final String GUID_x64 = "F7ECC6DE-B97C-4239-A39D-B32522002681"; //$NON-NLS-1$

  /**
   * Groups by function and message, so each row carries one pair and its count in the third
   * column; the text goes through makeSearchSql before execution.
   */
  private static final String FUNCTION_USE_SQL = "select function, message, count(function) as num from usagelog where EventTimestamp < [date] and id in ([pluginid]) group by Function, Message"; //$NON-NLS-1$
  /**
   * Passed through setDateToSql before it runs, so only rows older than the cutoff are deleted.
   */
  private static final String DELETEALL_SQL = "delete from usagelog where EventTimestamp < [date]"; //$NON-NLS-1$

  public static final String FUNCTION_AUTOUPDATE = "AutoUpdate"; //$NON-NLS-1$
  public static final String FUNCTION_MANUPDATE = "ManualUpdate"; //$NON-NLS-1$
  public static final String FUNCTION_REMOTECONFIG = "RemoteConfiguration"; //$NON-NLS-1$
  public static final String FUNCTION_MESSAGE = "MessageCenter"; //$NON-NLS-1$

  private static final String MESSAGE_AUTO_INSTALL = "AutoInstall"; //$NON-NLS-1$
  private static final String MESSAGE_AUTO_CHECK = "AutoCheck"; //$NON-NLS-1$

  /**
   * Slots are 0 AutoUpdate/AutoInstall, 1 AutoUpdate/AutoCheck, 2 ManualUpdate, 3
   * RemoteConfiguration and 4 MessageCenter; a slot with no matching row stays zero.
   */
  private final int[] count = new int[5];

  @Override
  public void initialize(Connection con, Product product, String toDateString) {
    this.connection = con;
    this.product = product;
    // Single plugin id that feeds the id filter of the count query.
    plugins = new String[] { "com.velralio.gamelan.core" }; //$NON-NLS-1$
    this.toDateString = toDateString;
  }

  /**
   * Returns true only when executeUpdate reports at least one deleted row; no rows or an
   * SQLException give false, and the error is logged only if a logger is set.
   */
  public boolean removeAll() {
    String sql = setDateToSql(LogData.DELETEALL_SQL);
    int result = 0;
    try (Statement statement = this.connection.createStatement()) {
      result = statement.executeUpdate(sql);
    } catch (SQLException e1) {
      if (logger != null) {
        logger.error("Cannot remove other data from DB.", e1); //$NON-NLS-1$
      }
    }

    return result != 0;
  }

  @Override
  protected String getX64Id() {
    return LogData.GUID_x64;
  }

  @Override
  protected String getX86Id() {
    return LogData.GUID_x86;
  }

  @Override
  public String getCountString() throws SQLException {
    if (countString == null) {
      setFunctionUseData();
    }
    return getCsvColumn(count);
  }

  private void setFunctionUseData() throws SQLException {
    String sql = makeSearchSql(FUNCTION_USE_SQL);
    Statement statement = this.connection.createStatement();
    ResultSet resultSet = statement.executeQuery(sql);
    while (resultSet.next()) {
      empty = false;
      String function = resultSet.getString(1);
      String message = resultSet.getString(2);
      int num = resultSet.getInt(3);
      if (logger != null) {
        logger.info("Result of " + function + " - " + message + " : " + num); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

      // A negative index means the pair is not tracked, so the row is skipped. Rows ManualUpdate/A
      // 3 and then ManualUpdate/B 5 both map to slot 2, which ends as 5 because each write
      // replaces the last.
      int index = getColumnIndex(function, message);
      if (0 <= index) {
        count[index] = num;
      }

    }
    statement.close();
  }

  /**
   * AutoUpdate needs a matching message, so AutoUpdate with any other message gives -1; the other
   * three functions ignore the message.
   */
  private int getColumnIndex(String function, String message) {
    int result = -1;
    if (LogData.FUNCTION_AUTOUPDATE.equals(function)) {
      if (LogData.MESSAGE_AUTO_INSTALL.equals(message)) {
        result = 0;
      } else if (LogData.MESSAGE_AUTO_CHECK.equals(message)) {
        result = 1;
      }
    } else if (LogData.FUNCTION_MANUPDATE.equals(function)) {
      result = 2;
    } else if (LogData.FUNCTION_REMOTECONFIG.equals(function)) {
      result = 3;
    } else if (LogData.FUNCTION_MESSAGE.equals(function)) {
      result = 4;
    }
    return result;
  }

  @Override
  public boolean isEmpty() {
    // Any SQLException from the lookup is swallowed, so the flag keeps whatever value it held
    // before.
    try {
      getCountString();
    } catch (SQLException e) {
    }
    return empty;
  }

}
