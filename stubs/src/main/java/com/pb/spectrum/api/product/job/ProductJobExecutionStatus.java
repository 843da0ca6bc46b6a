// Stand-in for the Spectrum dataflow engine's job state: status, records processed and comments of one job.
package com.pb.spectrum.api.product.job;

public class ProductJobExecutionStatus {

    private String status;
    private long recordsProcessed;
    private String comments;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
}
