/*
 * Tracks the print-job status of printers over SNMP by polling each host and caching the last
 * result. start creates or reuses one MonitorThread per host address and records the returned
 * monitor id against that host. The thread calls getStatus(Printer) on each run. That method reads
 * the newest job index and four job columns through RicohMIBPrintJobStatus, converts each job with
 * extractStatus, and stores the array for the host. getStatus(String) only reads that cache
 * through the id-to-host map. stop releases an id and, when the thread reports it stopped, drops
 * the host's thread and cache. The three maps are shared state guarded by the instance lock.
 */
package com.velralio.gamelan.print.printermonitor.printjob.internal;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.internal.Logger;
import com.velralio.gamelan.print.printermonitor.internal.common.MIBAccessor;
import com.velralio.gamelan.print.printermonitor.internal.common.MonitorExecutor;
import com.velralio.gamelan.print.printermonitor.internal.common.MonitorThread;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobMonitor;
import com.velralio.gamelan.print.printermonitor.printjob.PrintJobStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SNMP版 プリント状態モニタクラス
 *
 * 各機種共通のインタフェースで提供するが、独自に提供するAPIも存在し、標準APIと合わせて利用すること。
 * 実際の処理で使用する標準API：
 * <ul><li> {@link #start(Printer, int)}</li>
 * <li>{@link #stop(String)}</li>
 * <li>{@link #getStatus(String)}</li></ul>
 */
@SuppressWarnings("restriction")
public class SNMPPrintJobMonitor implements PrintJobMonitor {
	/**
	 * Raw print-status codes reported by the MIB, translated by extractStatus; 0 marks an empty
	 * slot.
	 */
	private static final int MIB_PRINT_STATUS_EMPTY = 0;
	private static final int MIB_PRINT_STATUS_COMPLETE = 1;
	private static final int MIB_PRINT_STATUS_RECEIVING = 2;
	private static final int MIB_PRINT_STATUS_RECEIVING_STOPPED = 3;
	private static final int MIB_PRINT_STATUS_WAITING = 4;
	private static final int MIB_PRINT_STATUS_WAITING_STOPPED = 5;
	private static final int MIB_PRINT_STATUS_PROCESSING = 6;
	private static final int MIB_PRINT_STATUS_PROCESSING_STOPPED = 7;
	private static final int MIB_PRINT_STATUS_ABORTED = 8;
	/**
	 * Raw alert codes that matter only alongside a completed status; codes not listed here, such
	 * as 2, leave a completed job as COMPLETE.
	 */
	private static final int MIB_ALERT_OTHER_ERROR = 1;
	private static final int MIB_ALERT_MEMORY_OVERFLOW = 3;
	private static final int MIB_ALERT_SPOOL_ERROR = 4;
	private static final int MIB_ALERT_CANCELLED_BY_USER = 5;
	private static final int MIB_ALERT_ERROR_SKIP = 6;
	private static final int MIB_ALERT_CANCELLED_BY_BILLING_CODE = 9;
	private static final int MIB_ALERT_CANCELLED_BY_LIMIT = 10;

	/** プリントジョブステータスを保持するマップ */
	private final Map<String, PrintJobStatus[]> printJobStatusMap = new HashMap<String, PrintJobStatus[]>();

	/** 監視スレッドを保持するマップ */
	private final Map<String, MonitorThread> monitorThreadMap = new HashMap<String, MonitorThread>();

	/** 監視スレッド起動時のモニタIDとホストアドレスのペアを保持するマップ */
	private final Map<String, String> hostAddressMap = new HashMap<String, String>();

	/**
	 * Each construction rewrites the shared enum status codes with the same values; until the
	 * first instance is built, every Status code is 0.
	 */
	public SNMPPrintJobMonitor() {
		initialize();
	}

	/**
	 * プリンター情報を元に、モニタを開始する
	 *
	 * 例：start(printer, 10 * 1000);で10秒間隔でモニタが開始される。
	 *
	 * @param printer
	 *          モニタ対象のプリンター
	 * @param millisec
	 *          モニタ間隔
	 * @return モニタID
	 */
	@Override
	public synchronized String start(Printer printer, int millisec) {
		Logger.getLogger().info("start", "");

		// A null printer or host address yields a null monitor id instead of an exception.
		if (printer == null) {
			Logger.getLogger().error("start", "printer is null.");
			return null;
		}

		String hostAddress = printer.getHostAddress();
		if (hostAddress == null) {
			Logger.getLogger().error("start", "hostAddress is null.");
			return null;
		}

		// Monitors on the same host share one thread, and its poller keeps the Printer given by
		// the first start call for that host; each call still gets its own monitor id.
		MonitorThread monitorThread = getMonitorThread(printer, hostAddress);
		String monitorId = monitorThread.startMonitoring(millisec);

		// Maps the new id to its host so that stop and getStatus(String) can find the thread and
		// the cache.
		hostAddressMap.put(monitorId, hostAddress);

		return monitorId;
	}

	/**
	 * モニタを停止する
	 *
	 * @param monitorId
	 *          モニタID
	 */
	@Override
	public synchronized void stop(String monitorId) {
		Logger.getLogger().info("stop", "");

		if (monitorId == null) {
			Logger.getLogger().error("stop", "monitorId is null.");
			return;
		}

		// Each failed lookup is logged and leaves all three maps untouched.
		String hostAddress = hostAddressMap.get(monitorId);
		if (hostAddress == null) {
			Logger.getLogger().error("stop", "hostAddress is null.");
			return;
		}
		MonitorThread monitorThread = monitorThreadMap.get(hostAddress);
		if (monitorThread == null) {
			Logger.getLogger().error("stop", "thread is null.");
			return;
		}

		// The id is forgotten before the thread is asked to stop it. The host's cached statuses
		// and thread are dropped only when stopMonitoring returns true; otherwise other ids on
		// that host keep working.
		hostAddressMap.remove(monitorId);
		if (monitorThread.stopMonitoring(monitorId)) {
			printJobStatusMap.remove(hostAddress);
			monitorThreadMap.remove(hostAddress);
		}
	}

	/**
	 * 全てのモニタを停止する
	 *
	 */
	public synchronized void stop() {
		// Copies the ids first because stop(String) removes entries from hostAddressMap while the
		// loop runs; the nested call re-enters the same lock.
		Set<String> keySet = new HashSet<String>(hostAddressMap.keySet());
		for (String monitorId : keySet) {
			stop(monitorId);
		}
	}

	/**
	 * プリント状況を取得する。
	 *
	 * startメソッドでモニタリング開始をした場合に取得可能。
	 *
	 * @param monitorId
	 *          モニタID
	 * @return 取得したプリント状況の{@link PrintJobStatus}オブジェクト
	 */
	@Override
	public PrintJobStatus[] getStatus(String monitorId) {
		// Never queries the printer; returns whatever the polling thread last stored, or an empty
		// array.
		return getCachedStatus(monitorId);
	}

	/**
	 * プリント状況を同期的に取得する。
	 *
	 * @param printer
	 *          モニタ対象のプリンター
	 * @return 取得したプリント状況の{@link PrintJobStatus}オブジェクト
	 */
	@Override
	public PrintJobStatus[] getStatus(Printer printer) {
		// Not synchronized, so the network queries below do not block start, stop or cached reads;
		// only the final store takes the lock.
		if (printer == null) {
			Logger.getLogger().error("getStatus", "printer is null.");
			return new PrintJobStatus[0];
		}

		String hostAddress = printer.getHostAddress();
		if (hostAddress == null) {
			Logger.getLogger().error("getStatus", "hostAddress is null.");
			return new PrintJobStatus[0];
		}

		// A fresh accessor is created on each call, so its cached connection is bound to this host
		// alone.
		RicohMIBPrintJobStatus ricohMIBPrintJobStatus = new RicohMIBPrintJobStatus();

		MIBAccessor.IntegerResult newestIndex = ricohMIBPrintJobStatus.getNewestIndex(hostAddress);
		int returnCode = newestIndex.getReturnCode();
		if (returnCode != MIBAccessor.Result.SUCCESS) {
			return new PrintJobStatus[0];
		}
		// The newest index serves as the job count. For example, 3 yields three slots filled from
		// entries 0 to 2 of every column, and zero or less means there are no jobs.
		int size = newestIndex.getResult();
		if (size <= 0) {
			return new PrintJobStatus[0];
		}

		PrintJobStatus[] printJobStatus = new PrintJobStatus[size];

		// Any failed column query returns an empty array and leaves the previously cached statuses
		// in place.
		MIBAccessor.StringsResult results = ricohMIBPrintJobStatus.getTrackIds(hostAddress, size);
		returnCode = results.getReturnCode();
		if (returnCode != MIBAccessor.Result.SUCCESS) {
			return new PrintJobStatus[0];
		}
		String[] trackIds = results.getResult();

		MIBAccessor.IntegersResult printStatusResult = ricohMIBPrintJobStatus.getPrintStatus(hostAddress, size);
		returnCode = printStatusResult.getReturnCode();
		if (returnCode != MIBAccessor.Result.SUCCESS) {
			return new PrintJobStatus[0];
		}
		Integer[] printStatusArray = printStatusResult.getResult();

		MIBAccessor.IntegersResult alertResult = ricohMIBPrintJobStatus.getAlerts(hostAddress, size);
		returnCode = alertResult.getReturnCode();
		if (returnCode != MIBAccessor.Result.SUCCESS) {
			return new PrintJobStatus[0];
		}
		Integer[] alertArray = alertResult.getResult();

		MIBAccessor.IntegersResult printPageResult = ricohMIBPrintJobStatus.getPrintPages(hostAddress, size);
		returnCode = printPageResult.getReturnCode();
		if (returnCode != MIBAccessor.Result.SUCCESS) {
			return new PrintJobStatus[0];
		}
		Integer[] printPageArray = printPageResult.getResult();

		// The i-th entries of the four columns are combined into one record, so every array must
		// list jobs in the same order and hold at least size entries.
		for (int i = 0; i < size; i++) {
			printJobStatus[i] = getStatus(trackIds[i], printStatusArray[i], alertArray[i], printPageArray[i]);
		}

		// PrintJobStatusを保持する (取得中に監視が停止された場合は、停止時に消したものを戻さない)
		synchronized (this) {
			// Cache entries are removed only by stop, so a result stored after the host's thread
			// was dropped would stay in the map.
			if (monitorThreadMap.containsKey(hostAddress)) {
				printJobStatusMap.put(printer.getHostAddress(), printJobStatus);
			}
		}

		return printJobStatus;
	}

	/**
	 * プリント状況を返却する。
	 *
	 * @param monitorId
	 *          モニタID
	 * @return 取得したプリント状況の{@link PrintJobStatus}オブジェクト
	 */
	private synchronized PrintJobStatus[] getCachedStatus(String monitorId) {
		// Returns the stored array itself, not a copy, so every reader of the same host shares it;
		// an unknown id, or a host not yet polled, gives a new empty array.
		if (monitorId == null) {
			Logger.getLogger().error("getCachedStatus", "monitorId is null.");
			return new PrintJobStatus[0];
		}

		String hostAddress = hostAddressMap.get(monitorId);
		if (hostAddress == null) {
			Logger.getLogger().error("getCachedStatus", "hostAddress is null.");
			return new PrintJobStatus[0];
		}

		PrintJobStatus[] printJobStatus = printJobStatusMap.get(hostAddress);
		if (printJobStatus != null) {
			return printJobStatus;
		}

		return new PrintJobStatus[0];
	}

	/**
	 * 初期化する
	 */
	private void initialize() {
		// Copies the public PrintJobStatus constants into the enum so that extractStatus results
		// convert directly to reported codes; for example, CANCELLED_BY_USER becomes 2.
		Status.COMPLETE.setStatusCode(PrintJobStatus.COMPLETE);
		Status.ABORTED.setStatusCode(PrintJobStatus.ABORTED);
		Status.CANCELLED_BY_USER.setStatusCode(PrintJobStatus.CANCELLED_BY_USER);
		Status.CANCELLED_BY_BILLING_CODE.setStatusCode(PrintJobStatus.CANCELLED_BY_BILLING_CODE);
		Status.CANCELLED_BY_LIMIT.setStatusCode(PrintJobStatus.CANCELLED_BY_LIMIT);
		Status.CANCELLED.setStatusCode(PrintJobStatus.CANCELLED);
		Status.PROCESSING.setStatusCode(PrintJobStatus.PROCESSING);
		Status.UNKNOWN.setStatusCode(PrintJobStatus.UNKNOWN);
	}

	/**
	 * MonitorThreadのインスタンスを作成。ホストアドレス単位で保持するので、取得時には既存インスタンスがあれば使い回す。
	 *
	 * @return MonitorThreadのインスタンス
	 */
	private MonitorThread getMonitorThread(final Printer printer, String hostAddress) {
		// Called only from synchronized start, so the check and the put on monitorThreadMap cannot
		// interleave with other map updates.
		MonitorThread monitorThread = null;
		if (monitorThreadMap.get(hostAddress) == null) {
			monitorThread = new MonitorThread(new MonitorExecutor() {

				@Override
				public void execute() {
					// The poller goes through the synchronous getStatus(Printer), which refreshes
					// printJobStatusMap for this host while the host still has a thread.
					SNMPPrintJobMonitor.this.getStatus(printer);
				}
			});
			monitorThreadMap.put(hostAddress, monitorThread);
		} else {
			monitorThread = monitorThreadMap.get(hostAddress);
		}

		return monitorThread;
	}

	/**
	 * Builds one job record; the page count is stored as reported, and only the status is
	 * translated.
	 */
	private PrintJobStatus getStatus(String trackId, Integer printStatus, Integer alert, Integer printPage) {
		PrintJobStatus status = new PrintJobStatus();
		status.setTrackId(trackId);
		status.setPrintPage(printPage);
		status.setStatus(extractStatus(printStatus, alert).getStatusCode());
		return status;
	}

	/**
	 * Internal result of extractStatus; statusCode lives on the enum constants, so initialize sets
	 * it for every instance at once.
	 */
	private enum Status {
		COMPLETE,
		ABORTED,
		CANCELLED_BY_USER,
		CANCELLED_BY_BILLING_CODE,
		CANCELLED_BY_LIMIT,
		CANCELLED,
		PROCESSING,
		UNKNOWN;

		private int statusCode;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
	}

	/**
	 * printStatusとalertからステータスを判断します．
	 *
	 * @param printStatus
	 * @param alert
	 * @return ステータス
	 */
	private Status extractStatus(Integer printStatus, Integer alert) {
		// プリントステータスがnullの場合，不明を返す
		if (printStatus == null) {
			return Status.UNKNOWN;
		}

		// 空の場合，不明を返す
		if (printStatus == MIB_PRINT_STATUS_EMPTY) {
			return Status.UNKNOWN;
		}

		// 完了の場合の判定。
		if (printStatus == MIB_PRINT_STATUS_COMPLETE) {
			// プリントステータスが完了でもアラートがnull(エラーなし）の場合は，正常完了を返す
			if (alert == null) {
				// For example, status 1 with alert 5 gives CANCELLED_BY_USER, reported as 2, and
				// status 1 with alert 9 gives CANCELLED_BY_BILLING_CODE, reported as 3.
				return Status.COMPLETE;
			}
			// その他装置エラーの場合
			if (alert == MIB_ALERT_OTHER_ERROR) {
				// Alerts 1, 3, 4 and 6 all map to the generic CANCELLED.
				return Status.CANCELLED;
			} else if (alert == MIB_ALERT_MEMORY_OVERFLOW) {
				return Status.CANCELLED;
			} else if (alert == MIB_ALERT_SPOOL_ERROR) {
				return Status.CANCELLED;
			} else if (alert == MIB_ALERT_CANCELLED_BY_USER) {
				// ユーザーキャンセル
				return Status.CANCELLED_BY_USER;
			} else if (alert == MIB_ALERT_ERROR_SKIP) {
				return Status.CANCELLED;
			} else if (alert == MIB_ALERT_CANCELLED_BY_BILLING_CODE) {
				// 部門管理エラーによるキャンセル
				return Status.CANCELLED_BY_BILLING_CODE;
			} else if (alert == MIB_ALERT_CANCELLED_BY_LIMIT) {
				// 利用回数・印刷数制限によるキャンセル
				return Status.CANCELLED_BY_LIMIT;
			}
			// An alert that is not listed, for instance 2 or 7, still counts as a normal
			// completion.
			return Status.COMPLETE;
		}

		// 処理未完了の場合、処理途中とみなす
		if (printStatus == MIB_PRINT_STATUS_RECEIVING) {
			// Statuses 2 through 7, stopped or not, count as in progress, and the alert is not
			// consulted for them.
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_RECEIVING_STOPPED) {
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_WAITING) {
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_WAITING_STOPPED) {
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_PROCESSING) {
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_PROCESSING_STOPPED) {
			return Status.PROCESSING;
		} else if (printStatus == MIB_PRINT_STATUS_ABORTED) {
			// Status 8 is ABORTED whatever the alert; any other value, such as 9, falls through to
			// UNKNOWN.
			return Status.ABORTED;
		}

		// 上記以外の場合，不明を返す
		return Status.UNKNOWN;
	}
}
