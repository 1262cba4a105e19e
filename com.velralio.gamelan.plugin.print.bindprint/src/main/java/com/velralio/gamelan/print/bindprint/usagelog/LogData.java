/*
 * Counts how often printing features were used, by querying a usagelog table, and renders the
 * counts as one semicolon-joined string. getCountString runs the queries only while countString is
 * null; otherwise it rebuilds the string from the existing arrays. The feature counts come from
 * one grouped query, mapped to slots by function name, and for JobTrackingDetail also by message.
 * The print-setting, eco-check and printer-driver counts come from one prepared statement run
 * three times with a different Function value. Each of those three matches message text against a
 * value table whose index is the counter slot. connection, logger, countString and makeSearchSql
 * are inherited from BaseLogData.
 */
package com.velralio.gamelan.print.bindprint.usagelog;

import com.velralio.gamelan.core.usagelog.sender.data.BaseLogData;
import com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LogData extends BaseLogData implements IUsageLogData {
	
	/**
	 * GUIDx86
	 */
	private static final String GUID_x86 ="87322EC7-FDFA-4987-93A0-00646E86B69D";
	/**
	 * GUIDx64
	 */
	private static final String GUID_x64 ="7B6940D7-1ECA-49FF-9A72-DBB5B1786092";
	
	// 機能利用回数取得SQL
	private static final String FUNCTION_USE_SQL =
		"select function, message, count(function) as num from usagelog where EventTimestamp < [date] and id in ([pluginid]) group by Function, Message";

	// 印刷回数取得SQL
	private static final String PRINT_COUNT_SQL =
		"select message, count(message) from usagelog where Function=? and EventTimestamp < [date] and id in ([pluginid]) group by Message";

	// 印刷実行
	public static final String FUNCTION_PRINT = "Print";
	// プレビュー表示
	public static final String FUNCTION_PREVIEW = "Preview";
	// かんたんモード実行
	public static final String FUNCTION_EASY = "EasyPrint";
	// スタンドアロン版上のエコ印刷
	// (下記、エコ印刷チェックは印刷するタイミングでのエコ印刷チェック設定)
	public static final String FUNCTION_ONLYECO = "OnlyEcoCheck";
	// ジョブトラッキング表示
	public static final String FUNCTION_JOBTRACKING = "JobTracking";
	// ジョブトラッキング詳細表示
	public static final String FUNCTION_JOBTRACKINGDETAIL = "JobTrackingDetail";
	// ジョブトラッキングレポート出力
	public static final String FUNCTION_PRINTLOGREPORT = "PrintLogReport";
	// 画面設定印刷
	public static final String FUNCTION_PRINTSETTING = "PrintSetting";
	// エコ印刷チェック設定
	// (上記、スタンドアロン版上のエコ印刷チェックは印刷するタイミングでのエコ印刷チェック設定)
	public static final String FUNCTION_ECOCHECK = "EcoCheck";

	// ジョブトラッキング詳細 (メッセージ内容は「function:message」)
	// 「JobTrackingDetail:ShowDetail」
	private static final String MESSAGE_JOBTRACK_DETAIL = "ShowDetail";
	// 「JobTrackingDetail:ShowConfirm」
	private static final String MESSAGE_JOBTRACK_CONFIRM = "ShowConfirm";
	// プリンタドライバ設定
	private static final String FUNCTION_PRINTERDRIVER = "PrinterDriver";

	// 印刷回数分格納。スタンドアロン版に対応するため機能を配列に対応させる。
	// 0：印刷実行
	// 1：プレビュー表示
	// 2：かんたんモード実行
	// 3：スタンドアロン上のエコ印刷
	// 4：ジョブトラッキング表示
	// 5：ジョブトラッキング詳細表示(ShowDetail)
	// 6：ジョブトラッキング詳細表示(ShowConfirm)
	// 7：ジョブトラッキングレポート出力
	private int[] printUseCount = new int[8];

	// 画面設定印刷回数分格納
	// 0：1;0;0;0;0：エコモード
	// 1：0;0;0;0;0：フルカラーモード
	// 2：1;0;0;1;0 ：エコモード＋表1(1row)
	// 3：0;0;0;1;0 ：フルカラーモード＋表1(1row)
	// 4：1;1;0;0;0 ：エコモード＋表2(2row)
	// 5：0;1;0;0;0 ：フルカラーモード＋表2(2row)
	// 6：1;0;1;0;0 ：エコモード＋表4(4row)
	// 7：0;0;1;0;0 ：フルカラーモード＋表4(4row)
	// 8：1;1;0;1;0 ：エコモード＋表2(2row)＋表1(1row)
	// 9：0;1;0;1;0 ：フルカラーモード＋表2(2row)＋表1(1row)
	// 10：1;0;1;1;0：エコモード＋表4(4row)＋表1(1row)
	// 11：0;0;1;1;0：フルカラーモード＋表4(4row)＋表1(1row)
	// 12：1;0;0;0;1：エコモード＋中央親展設定
	// 13：0;0;0;0;1：フルカラーモード＋中央親展設定
	// 14：1;0;0;1;1：エコモード＋表1(1row)＋中央親展設定
	// 15：0;0;0;1;1：フルカラーモード＋表1(1row)＋中央親展設定
	// 16：1;1;0;0;1：エコモード＋表2(2row)＋中央親展設定
	// 17：0;1;0;0;1：フルカラーモード＋表2(2row)＋中央親展設定
	// 18：1;0;1;0;1：エコモード＋表4(4row)＋中央親展設定
	// 19：0;0;1;0;1：フルカラーモード＋表4(4row)＋中央親展設定
	// 20：1;1;0;1;1：エコモード＋表2(2row)＋表1(1row)＋中央親展設定
	// 21：0;1;0;1;1：フルカラーモード＋表2(2row)＋表1(1row)＋中央親展設定
	// 22：1;0;1;1;1：エコモード＋表4(4row)＋表1(1row)＋中央親展設定
	// 23：0;0;1;1;1：フルカラーモード＋表4(4row)＋表1(1row)＋中央親展設定
	private int[] printSettingCount = new int[24];

	// スタンドアロン版用エコチェック回数分格納。
	// 0：1;1;1：ON;ON;ON
	// 1：1;1;0：ON;ON;OFF
	// 2：1;0;1：ON;OFF;ON
	// 3：1;0;0：ON;OFF;OFF
	// 4：0;1;1：OFF;ON;ON
	// 5：0;1;0：OFF;ON;OFF
	// 6：0;0;1：OFF;OFF;ON
	// 7：0;0;0：OFF;OFF;OFF
	private int[] ecoCheckSettingCount = new int[8];

	// プリンタドライバ回数分格納。
	// 0：GAuto
	// 1：スタンドアロン版
	// 2：InternetEx
	private int[] printerDriverCount = new int[3];

	/**
	 * Position i is the printSettingCount slot for a PrintSetting message equal to that string.
	 * Example: message "1;0;0;1;0" lands in slot 2.
	 */
	private final String[] printSettingValues = { "1;0;0;0;0", // エコモード
			"0;0;0;0;0", // フルカラーモード
			"1;0;0;1;0", // エコモード＋表1(1row)
			"0;0;0;1;0", // フルカラーモード＋表1(1row)
			"1;1;0;0;0", // エコモード＋表2(2row)
			"0;1;0;0;0", // フルカラーモード＋表2(2row)
			"1;0;1;0;0", // エコモード＋表4(4row)
			"0;0;1;0;0", // フルカラーモード＋表4(4row)
			"1;1;0;1;0", // エコモード＋表2(2row)＋表1(1row)
			"0;1;0;1;0", // フルカラーモード＋表2(2row)＋表1(1row)
			"1;0;1;1;0",// エコモード＋表4(4row)＋表1(1row)
			"0;0;1;1;0",// フルカラーモード＋表4(4row)＋表1(1row)
			"1;0;0;0;1",// エコモード＋中央親展設定
			"0;0;0;0;1",// フルカラーモード＋中央親展設定
			"1;0;0;1;1",// エコモード＋1row＋中央親展設定
			"0;0;0;1;1",// フルカラーモード＋1row＋中央親展設定
			"1;1;0;0;1",// エコモード＋2row＋中央親展設定
			"0;1;0;0;1",// フルカラーモード＋2row＋中央親展設定
			"1;0;1;0;1",// エコモード＋4row＋中央親展設定
			"0;0;1;0;1",// フルカラーモード＋4row＋中央親展設定
			"1;1;0;1;1",// エコモード＋1row＋2row＋中央親展設定
			"0;1;0;1;1",// フルカラーモード＋1row＋2row＋中央親展設定
			"1;0;1;1;1",// エコモード＋1row＋4row＋中央親展設定
			"0;0;1;1;1",// フルカラーモード＋1row＋4row＋ 中央親展設定
	};

	/**
	 * Position i is the ecoCheckSettingCount slot. Example: message "0;1;0" lands in slot 5.
	 */
	private final String[] ecoCheckSettingValues = { "1;1;1", // ON;ON;ON
			"1;1;0", // ON;ON;OFF
			"1;0;1", // ON;OFF;ON
			"1;0;0", // ON;OFF;OFF
			"0;1;1", // OFF;ON;ON
			"0;1;0", // OFF;ON;OFF
			"0;0;1", // OFF;OFF;ON
			"0;0;0", // OFF;OFF;OFF
	};

	// プリンタドライバ設定値
	private final String[] printerDriverSettingValues = { "0", // GAuto
			"1", // スタンドアロン版
			"2", // InternetEx
	};

	public boolean isEmpty() {
		// This always reports that data is present.
		return false;
	}

	/**
	 * 利用状況情報取得（自PCの）
	 */
	public String getCountString() throws SQLException {
		
		// The queries run only while countString is null. The arrays are recreated first, so a run
		// starts from zero counts.
		if(countString == null) {
			
			printUseCount = new int[8];
			printerDriverCount = new int[3];
			printSettingCount = new int[24];
			ecoCheckSettingCount = new int[8];

			if (null != logger) {
				logger.info("get gourami function count string.");
			}

			setPrintUseCount();
			setPrintSettingCount();
		
		}
		
		// The groups are joined by ";" in the order use, driver, setting, eco check, which differs
		// from the order of the field declarations.
		StringBuffer strbuf = new StringBuffer();

		strbuf.append(getCsvColumn(printUseCount)); // 印刷回数分格納
		strbuf.append(";");
		strbuf.append(getCsvColumn(printerDriverCount)); // プリンタドライバ回数分格納
		strbuf.append(";");
		strbuf.append(getCsvColumn(printSettingCount)); // 画面設定印刷回数分格納
		strbuf.append(";");
		strbuf.append(getCsvColumn(ecoCheckSettingCount)); // スタンドアロン版用エコチェック回数分格納

		// 参照用の変数にセットして返す。
		countString = strbuf.toString();

		if (null != logger) {
			logger.debug("Count: " + countString);
		}

		return countString;
	}

	@Override
	protected String getX64Id() {
		return GUID_x64;
	}

	@Override
	protected String getX86Id() {
		return GUID_x86;
	}

	/**
	 * 各機能を使用した回数分を取得する。
	 * 
	 * @throws SQLException
	 */
	private void setPrintUseCount() throws SQLException {
		ResultSet rs = null;
		Statement statement = null;
		String matchString = null;

		// 機能毎に使用回数をカウントする
		matchString = makeSearchSql(FUNCTION_USE_SQL);
		// Rows are grouped by function and message. Column 1 is the function, column 2 the message
		// and column 3 the row count.
		statement = connection.createStatement();
		rs = statement.executeQuery(matchString);

		while (rs.next()) {
			String key = rs.getString(1);
			String message = rs.getString(2);
			int value = rs.getInt(3);

			int target = -1;
			if (FUNCTION_PRINT.equals(key)) {
				target = 0;
			} else if (FUNCTION_PREVIEW.equals(key)) {
				target = 1;
			} else if (FUNCTION_EASY.equals(key)) {
				target = 2;
			} else if (FUNCTION_ONLYECO.equals(key)) {
				target = 3;
			} else if (FUNCTION_JOBTRACKING.equals(key)) {
				target = 4;
			} else if (FUNCTION_JOBTRACKINGDETAIL.equals(key)) {
				// JobTrackingDetail is split by message into slot 5 or 6. Any other message leaves
				// target at -1.
				if (MESSAGE_JOBTRACK_DETAIL.equals(message)) {
					target = 5;
				} else if (MESSAGE_JOBTRACK_CONFIRM.equals(message)) {
					target = 6;
				}
			} else if (FUNCTION_PRINTLOGREPORT.equals(key)) {
				target = 7;
			}

			// Rows whose function matches none of the names keep target -1 and are skipped.
			if (target >= 0) {
				printUseCount[target] = value;
			}
		}
		statement.close();
	}
	
	private void setPrintSettingCount() throws SQLException {
		ResultSet rs = null;
		PreparedStatement pre = null;
		String matchString = null;

		// 設定＋値毎に使用回数をカウントする (画面設定印刷、エコチェック、プリンタドライバ)
		matchString = makeSearchSql(PRINT_COUNT_SQL);
		// The SQL is built once, and the statement is reused by resetting parameter 1 before each
		// of the three queries.
		pre = connection.prepareStatement(matchString);
		pre.setString(1, FUNCTION_PRINTSETTING);
		rs = pre.executeQuery();
		setCountValue(rs, printSettingCount, printSettingValues);

		// エコチェック設定
		pre.setString(1, FUNCTION_ECOCHECK);
		rs = pre.executeQuery();
		setCountValue(rs, ecoCheckSettingCount, ecoCheckSettingValues);

		// プリンタドライバ設定
		pre.setString(1, FUNCTION_PRINTERDRIVER);
		rs = pre.executeQuery();
		setCountValue(rs, printerDriverCount, printerDriverSettingValues);
		pre.close();
	}

	private void setCountValue(ResultSet rs, int[] countArr, String[] valueArr) throws SQLException {
		// This guard keeps countArr[i] within bounds. Every call here passes arrays of equal
		// length (24 and 24, 8 and 8, 3 and 3).
		if (countArr.length < valueArr.length) {
			return;
		}

		while (rs.next()) {
			String key = rs.getString(1);
			int cnt = rs.getInt(2);

			for (int i = 0; i < valueArr.length; i++) {
				// Messages not listed in valueArr are ignored. Example: the eco-check row
				// ("0;1;0", 4) sets ecoCheckSettingCount[5] to 4.
				if (valueArr[i].equals(key)) {

					if (null != logger) {
						logger.info("Value - Count: " + valueArr[i] + " - " + cnt);
					}

					countArr[i] = cnt;
					break;
				}
			}
		}
	}

}
