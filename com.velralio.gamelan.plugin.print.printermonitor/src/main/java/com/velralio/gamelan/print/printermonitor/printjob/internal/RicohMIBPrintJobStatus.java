/*
 * Reads print-job data for one printer host through the inherited MIB accessor helpers. Every
 * public getter first obtains the PrintJob property of the GM category through getResultPrintJob,
 * which connects once and caches the result. It then reads one column by position and object name.
 * Callers read the newest index first and pass it as size to the array getters, so every column
 * covers the same jobs.
 */
package com.velralio.gamelan.print.printermonitor.printjob.internal;

import com.velralio.gamelan.print.printermonitor.internal.common.MIBAccessor;

import jp.co.ricoh.xgp.rncj.common.ResultInfo;

/**
 * リコーMIBからプリントジョブ情報を取得するためのクラス
 */
public class RicohMIBPrintJobStatus extends MIBAccessor {
	/**
	 * Retry count and timeout are passed unchanged to connect; their units and handling belong to
	 * the inherited accessor.
	 */
	private static final int RETRY_COUNT = 3;
	private static final int CONNECTION_TIMEOUT = 700;

	/**
	 * Positions of each column within the PrintJob result, each paired below with the object name
	 * expected at that position; position 2 is not read by this class.
	 */
	private static final int INDEX_PRINT_ID = 0;
	private static final int INDEX_PRINT_STATUS = 1;
	private static final int INDEX_PRINT_PAGE = 3;
	private static final int INDEX_PRINT_OPTION = 4;
	private static final int INDEX_PRINT_NEWEST_INDEX = 5;

	private static final String OBJECT_NAME_PRINT_ID = "PrintID";
	private static final String OBJECT_NAME_PRINT_STATUS = "PrintStatus";
	private static final String OBJECT_NAME_PRINT_PAGE = "PrintPage";
	private static final String OBJECT_NAME_PRINT_OPTION = "PrintOption";
	private static final String OBJECT_NAME_PRINT_NEWEST_INDEX = "PrintNewestIndex";
	/**
	 * Keys looked up inside key-value columns: the track id under one key of PrintID, the page
	 * count under one key of PrintPage, and the alert code under one key of PrintOption.
	 */
	private static final String KEY_TRACK_ID = "submit";
	private static final String KEY_PRINT_PAGE = "prt";
	private static final String KEY_ALERT = "dAlert";

	private static final String CATEGORY_GM = "Category.GM";
	private static final String PROPERTY_PRINT_JOB = "PrintJob";

	/**
	 * Cached connection result, null until connect first returns a non-null value; shared by all
	 * getters of this instance.
	 */
	private ResultInfo resultPrintJob = null;

	/**
	 * Synchronized so that concurrent first calls connect at most once. Once a non-null result is
	 * cached, the hostAddress argument of later calls is ignored, so one instance serves a single
	 * host. A null result is not cached, and the next call connects again.
	 */
	private synchronized ResultInfo getResultPrintJob(String hostAddress) {
		if (resultPrintJob == null) {
			resultPrintJob = connect(hostAddress, CATEGORY_GM, PROPERTY_PRINT_JOB, RETRY_COUNT, CONNECTION_TIMEOUT);
		}
		return resultPrintJob;
	}

	/**
	 * プリントジョブの最新のインデックスを取得する
	 *
	 * @param hostAddress
	 * @return 取得結果の<code>IntegerResult</code>の<code>Integer</code>値がインデックスとなる
	 */
	public MIBAccessor.IntegerResult getNewestIndex(String hostAddress) {
		return getIntegerValue(getResultPrintJob(hostAddress), INDEX_PRINT_NEWEST_INDEX, OBJECT_NAME_PRINT_NEWEST_INDEX);
	}

	/**
	 * プリントジョブの追跡IDを取得する
	 *
	 * @param hostAddress
	 * @param size
	 *          プリントジョブ件数
	 * @return 取得結果の<code>StringsResult</code>の<code>String[]</code>値が次のような形式で返却される<br />
	 *<code>{"プリントジョブ番号,<code>KEY_TRACK_ID</code>に格納された値"}</code><br>
	 **/
	public MIBAccessor.StringsResult getTrackIds(String hostAddress, int size) {
		// Size is the job count taken from getNewestIndex; that many entries of the PrintID column
		// are read, each keyed by the submit key.
		return getStringValuesKVType(getResultPrintJob(hostAddress), size, INDEX_PRINT_ID, OBJECT_NAME_PRINT_ID, KEY_TRACK_ID);
	}

	/**
	 * プリントジョブのプリントステータスを取得する
	 *
	 * @param hostAddress
	 * @param size
	 *          プリントジョブ件数
	 * @return 取得結果の<code>IntegersResult</code>の<code>Integer[]</code>値がプリントステータスとなる
	 */
	public MIBAccessor.IntegersResult getPrintStatus(String hostAddress, int size) {
		return getIntegerValues(getResultPrintJob(hostAddress), size, INDEX_PRINT_STATUS, OBJECT_NAME_PRINT_STATUS);
	}

	/**
	 * プリントジョブのアラートコードを取得する
	 *
	 * @param hostAddress
	 * @param size
	 *          プリントジョブ件数
	 * @return 取得結果の<code>IntegersResult</code>の<code>Integer[]</code>値が次のような形式で返却される<br>
	 * <code>{"プリントジョブ番号,<code>KEY_ALERT</code>に格納された値"}</code><br />
	 **/
	public MIBAccessor.IntegersResult getAlerts(String hostAddress, int size) {
		// Alerts have no column of their own; they are read by key from the PrintOption column, in
		// the same way as the track ids.
		return getIntegerValuesKVType(getResultPrintJob(hostAddress), size, INDEX_PRINT_OPTION, OBJECT_NAME_PRINT_OPTION,
				KEY_ALERT);
	}

	/**
	 * プリントジョブの印刷ページ数を取得する
	 *
	 * @param hostAddress
	 * @param size
	 *          プリントジョブ件数
	 * @return 取得結果の<code>IntegersResult</code>の<code>Integer[]</code>値が次のような形式で返却される <br>
	 *<code>{"プリントジョブ番号,<code>KEY_PRINT_PAGE</code>に格納された値"}</code><br />
	 */
	public MIBAccessor.IntegersResult getPrintPages(String hostAddress, int size) {
		return getIntegerValuesKVType(getResultPrintJob(hostAddress), size, INDEX_PRINT_PAGE, OBJECT_NAME_PRINT_PAGE,
				KEY_PRINT_PAGE);
	}

}
