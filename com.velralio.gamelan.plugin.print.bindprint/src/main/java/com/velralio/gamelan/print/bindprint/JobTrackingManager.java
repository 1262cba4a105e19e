/*
 * Creates JobTracker instances and keeps each one in a set so they can be stopped one at a time or
 * all together at deactivation; getJobTracker returns null, and records nothing, when the tracker
 * constructor throws JobTrackingException.
 */
package com.velralio.gamelan.print.bindprint;

import com.velralio.gamelan.print.jobtracking.JobTracker;
import com.velralio.gamelan.print.jobtracking.JobTrackingException;

import java.util.HashSet;
import java.util.Set;

/**
 * ジョブトラッカーの登録・削除を行うためのクラスです。.
 *
 */
public class JobTrackingManager {

	/** JobTracker のセット */
	private final Set<JobTracker> jobTrackerSet;

	public JobTrackingManager() {

		jobTrackerSet = new HashSet<JobTracker>();
	}

	public JobTracker getJobTracker() {

		try {
			JobTracker jobTracker = new JobTracker();
			jobTrackerSet.add(jobTracker);
			return jobTracker;

		} catch (JobTrackingException e) {
			return null;
		}
	}

	public void stop(JobTracker jobTracker) {

		jobTracker.stop();
		jobTrackerSet.remove(jobTracker);
	}

	public void stopAll() {

		for (JobTracker jobTracker : jobTrackerSet) {
			jobTracker.stop();
		}
		jobTrackerSet.removeAll(jobTrackerSet);
	}

}
