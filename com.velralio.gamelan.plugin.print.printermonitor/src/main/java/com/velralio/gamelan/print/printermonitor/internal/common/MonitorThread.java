/*
 * Polls a MonitorExecutor on one background thread, sleeping between runs for the shortest
 * interval among all active monitors. startMonitoring registers an id with its interval and starts
 * or wakes the thread. stopMonitoring removes the id, recomputes the interval and ends the loop
 * when the count reaches zero.
 */
package com.velralio.gamelan.print.printermonitor.internal.common;

import com.velralio.gamelan.print.printermonitor.internal.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MonitorThread extends Thread {

	private static final int MINIMUM_INTERVAL = 1000;
	private static final int DEFAULT_INTERVAL = 60000;

	private final MonitorExecutor executor;

	private int currentInterval = -1;
	private int monitorCount = 0;
	private boolean stopThread = false;
	private boolean isProcessing = false;

	private final Map<String, Integer> intervals = new HashMap<String, Integer>();

	/**
	 * コンストラクタ
	 */
	public MonitorThread(MonitorExecutor executor) {
		this.executor = executor;
	}

	/**
	 * スレッド実行
	 */
	public void run() {
		while (stopThread == false) {
			try {
				isProcessing = true;
				executor.execute();
			} catch (Exception e) {
				Logger.getLogger().error("run", "Exception has occurred.", e);
			} finally {
				isProcessing = false;
			}
			try {
				// currentInterval is reread each cycle, so a change made during execute takes
				// effect without an interrupt.
				sleep(currentInterval);
			} catch (InterruptedException e) {
				// 間隔変更・停止時に他スレッドから割り込まれるため無視する
			}
		}
	}

	private boolean isInitialized() {
		return (currentInterval != -1) ? true : false;
	}

	/**
	 * 監視開始処理
	 * @param interval 間隔(ミリ秒)
	 */
	public synchronized String startMonitoring(int interval) {
		String monitorId = UUID.randomUUID().toString();
		if (isValidInterval(interval) == true) {
			intervals.put(monitorId, interval);
			// Valid intervals of 1000 ms or more only ever lower the shared interval here: with
			// 5000 active, adding 2000 makes it 2000, while adding 8000 leaves it at 5000. An
			// interval below 1000 is recorded as 60000.
			if (isInitialized() == false || currentInterval > interval) {
				currentInterval = interval;
			}
		}
		else {
			intervals.put(monitorId, DEFAULT_INTERVAL);
			if (isInitialized() == false) {
				currentInterval = DEFAULT_INTERVAL;
			}
		}

		Logger.console(this.getClass(), "startMonitoring", "Current Interval: "+currentInterval);

		if (monitorCount == 0) {
			this.start();
		} else {
			// The interrupt is skipped while execute runs, because the following sleep already
			// reads the new interval.
			if (!isProcessing) {
				this.interrupt();
			}
		}

		monitorCount++;
		return monitorId;
	}

	/**
	 * 監視停止処理
	 * @return 監視スレッドを停止した場合はtrue、それ以外の場合はfalseが返却される
	 */
	public synchronized boolean stopMonitoring(String monitorId) {
		monitorCount--;
		if (monitorCount == 0) {
			stopThread = true;
			this.interrupt();
		}

		// currentInterval is recomputed only when the removed interval was the active minimum;
		// with no monitors left it becomes -1.
		int interval = intervals.get(monitorId);
		intervals.remove(monitorId);
		if (currentInterval == interval) {
			setMinimumInterval();
		}

		Logger.console(this.getClass(), "stopMonitoring", "Current Interval: "+currentInterval);

		return stopThread;
	}

	private void setMinimumInterval() {
		int interval = -1;
		for (Integer i : intervals.values()) {
			if (interval == -1) {
				interval = i.intValue();
			}
			if (interval > i.intValue()) {
				interval = i.intValue();
			}
		}
		currentInterval = interval;
	}

	private boolean isValidInterval(int interval) {
		if (interval < MINIMUM_INTERVAL) {
			return false;
		}
		return true;
	}
}
