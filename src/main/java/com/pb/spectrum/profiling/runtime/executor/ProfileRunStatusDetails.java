/*
 * Mutable carrier of a status update for one table runtime record, identified by tableRuntimeId,
 * with status, comments, job id and an optional record count. It is not Serializable, unlike the
 * other carriers here.
 */
package com.pb.spectrum.profiling.runtime.executor;

public class ProfileRunStatusDetails {

    private String tableRuntimeId;

    private String status;

    private String comments;

    private String jobId;

    // null leaves the stored value unchanged
    private Long recordsProcessed;

    public String getTableRuntimeId() {
        return tableRuntimeId;
    }

    public void setTableRuntimeId(String tableRuntimeId) {
        this.tableRuntimeId = tableRuntimeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * May return null; unboxing the result into a long without a null check throws
     * NullPointerException.
     */
    public Long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(Long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }
}
