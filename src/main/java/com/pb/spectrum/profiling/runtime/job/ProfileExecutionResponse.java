/*
 * Serializable value object carrying a profile run's status, its processed-record count, a comment
 * and three profile counts (running, queued, completed), filled through setters and read back
 * through getters, with no logic of its own.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.profiling.api.ProfileRunStatus;

import java.io.Serializable;

public class ProfileExecutionResponse implements Serializable{
	private ProfileRunStatus profileStatus;
	/**
	 * A long, so record counts above Integer.MAX_VALUE (2,147,483,647) still fit; it reads 0 until
	 * set.
	 */
	private long recordsProcessed;
	private String comments;
	/**
	 * The three counts also start at 0, so a reader cannot tell an unset count from a real zero.
	 */
	private int runningProfiles;
	private int queuedProfiles;
	private int completedProfiles;

	public int getCompletedProfiles() {
		return completedProfiles;
	}

	public void setCompletedProfiles(int completedProfiles) {
		this.completedProfiles = completedProfiles;
	}

	public ProfileRunStatus getProfileStatus() {
		return profileStatus;
	}

	public void setProfileStatus(ProfileRunStatus profileStatus) {
		this.profileStatus = profileStatus;
	}

	public long getRecordsProcessed() {
		return recordsProcessed;
	}

	public void setRecordsProcessed(long recordsProcessed) {
		this.recordsProcessed = recordsProcessed;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getRunningProfiles() {
		return runningProfiles;
	}

	public void setRunningProfiles(int runningProfiles) {
		this.runningProfiles = runningProfiles;
	}

	public int getQueuedProfiles() {
		return queuedProfiles;
	}

	public void setQueuedProfiles(int queuedProfiles) {
		this.queuedProfiles = queuedProfiles;
	}

}
