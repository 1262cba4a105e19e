package com.velralio.gamelan.print.printermonitor.printjob;

/**
 * プリント状態情報クラス
 */
@SuppressWarnings("restriction")
public class PrintJobStatus {
	/** ステータス定数：ジョブ完了 */
	public static final int COMPLETE = 0;
	/** ステータス定数：装置異常 */
	public static final int ABORTED = 1;
	/** ステータス定数：ユーザーキャンセル */
	public static final int CANCELLED_BY_USER = 2;
	/** ステータス定数：部門管理エラーによるキャンセル */
	public static final int CANCELLED_BY_BILLING_CODE = 3;
	/** ステータス定数：利用回数・印刷数制限によるキャンセル */
	public static final int CANCELLED_BY_LIMIT = 4;
	/** ステータス定数：装置異常以外のキャンセル */
	public static final int CANCELLED = 5;
	/** ステータス定数：処理中 */
	public static final int PROCESSING = 6;
	/** ステータス定数：不明 */
	public static final int UNKNOWN = -1;

	/** 機器毎の印刷ジョブを一意に識別するID */
	private String trackId;
	/** プリントジョブの状態
	 * <ul><li>COMPLETE 0 : ジョブ完了</li>
	 * <li>ABORTED 1 : 装置異常</li>
	 * <li>CANCELLED_BY_USER 2 : ユーザーキャンセル</li>
	 * <li>CANCELLED_BY_BILLING_CODE 3 : 部門管理エラーによるキャンセル</li>
	 * <li>CANCELLED_BY_LIMIT 4 : 利用回数・印刷数制限によるキャンセル</li>
	 * <li>CANCELLED 5 : 装置異常以外のキャンセル</li>
	 * <li>PROCESSING 6 : 処理中</li>
	 * <li>UNKNOWN -1 : 不明</li></ul> */
	private int status;
	/** 印刷ページ数 */
	private int printPage;

	/**
	 * 機器毎の印刷ジョブを一意に識別するIDを取得する。
	 */
	public String getTrackId() {
		// Null until setTrackId is called.
		return trackId;
	}

	/**
	 * 機器毎の印刷ジョブを一意に識別するIDを設定する。
	 *
	 * @param trackId ID
	 */
	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	/**
	 * プリントジョブの状態を取得する。
	 * <ul>
	 * <li>COMPLETE 0 : ジョブ完了</li>
	 * <li>ABORTED 1 : 装置異常</li>
	 * <li>CANCELLED_BY_USER 2 : ユーザーキャンセル</li>
	 * <li>CANCELLED_BY_BILLING_CODE 3 : 部門管理エラーによるキャンセル</li>
	 * <li>CANCELLED_BY_LIMIT 4 : 利用回数・印刷数制限によるキャンセル</li>
	 * <li>CANCELLED 5 : 装置異常以外のキャンセル</li>
	 * <li>PROCESSING 6 : 処理中</li>
	 * <li>UNKNOWN -1 : 不明</li>
	 * </ul>
	 */
	public int getStatus() {
		// An int field defaults to 0, which equals COMPLETE, so a new instance reports COMPLETE
		// until setStatus is called.
		return status;
	}

	/**
	 * プリントジョブの状態を設定する。
	 * <ul>
	 * <li>COMPLETE 0 : ジョブ完了</li>
	 * <li>ABORTED 1 : 装置異常</li>
	 * <li>CANCELLED_BY_USER 2 : ユーザーキャンセル</li>
	 * <li>CANCELLED_BY_BILLING_CODE 3 : 部門管理エラーによるキャンセル</li>
	 * <li>CANCELLED_BY_LIMIT 4 : 利用回数・印刷数制限によるキャンセル</li>
	 * <li>CANCELLED 5 : 装置異常以外のキャンセル</li>
	 * <li>PROCESSING 6 : 処理中</li>
	 * <li>UNKNOWN -1 : 不明</li>
	 * </ul>
	 *
	 * @param printStatus ステータス
	 */
	public void setStatus(int printStatus) {
		// The value is stored as given. Numbers outside the listed constants are kept and are not
		// mapped to UNKNOWN.
		this.status = printStatus;
	}

	/**
	 * 印刷ページ数を取得する。
	 */
	public int getPrintPage() {
		// Defaults to 0 when setPrintPage has not been called.
		return printPage;
	}

	/**
	 * 印刷ページ数を設定する。
	 *
	 * @param printPage 印刷ページ数
	 */
	public void setPrintPage(int printPage) {
		// Stored as given, with no range check.
		this.printPage = printPage;
	}
}
