/*
 * Serializable event naming the jobs to cancel and a comment. The no-argument constructor leaves
 * both fields null, and the job list is kept as the reference it was given, not copied.
 */
package com.pb.spectrum.profiling.runtime.job;

import java.io.Serializable;
import java.util.List;

public class ProfileCancelEvent implements Serializable {

    private List<String> jobIds;

    private String comment;

    public ProfileCancelEvent() {
    }

    public ProfileCancelEvent(List<String> jobIds, String comment) {
        this.jobIds = jobIds;
        this.comment = comment;
    }

    public List<String> getJobIds() {
        return jobIds;
    }

    public String getComment() {
        return comment;
    }
}
