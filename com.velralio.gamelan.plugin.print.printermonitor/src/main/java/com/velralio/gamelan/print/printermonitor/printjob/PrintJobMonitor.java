package com.velralio.gamelan.print.printermonitor.printjob;

import com.velralio.gamelan.print.printermonitor.Printer;

/**
 * プリント状態モニタクラス
 */
@SuppressWarnings("restriction")
public interface PrintJobMonitor {
	/**
	 * プリンター情報を元に、モニタを開始する
	 *
	 * @param printer
	 *          モニタ対象のプリンター
	 * @param millisec
	 *          モニタ間隔
	 * @return モニタID
	 */
	String start(Printer printer, int millisec);

	/**
	 * モニタを停止する
	 *
	 * @param monitorId
	 *          モニタID
	 */
	void stop(String monitorId);

	/**
	 * プリント状況を返却する
	 *
	 * @param monitorId
	 *          モニタID
	 * @return 取得したプリント状況の<code>PrintJobStatus</code>オブジェクト
	 */
	PrintJobStatus[] getStatus(String monitorId);

	/**
	 * プリント状況を返却する
	 *
	 * @param printer
	 *          モニタ対象のプリンター
	 * @return 取得したプリント状況の<code>PrintJobStatus</code>オブジェクト
	 */
	PrintJobStatus[] getStatus(Printer printer);
}
