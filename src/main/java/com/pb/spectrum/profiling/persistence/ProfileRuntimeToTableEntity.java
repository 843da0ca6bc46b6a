/*
 * Persisted bean whose fields each map to a named store property through @Property, with getters
 * and setters that only read and assign. It implements Serializable, so instances can travel
 * wherever serialization is needed. Several of these records can share one profileRunId, one per
 * table, and each is told apart by its own String id.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Runtime record of one table of a profile run.
 */
@NodeEntity
public class ProfileRuntimeToTableEntity implements Serializable {

    /**
     * The id is marked autoGenerate, so code creating a record does not need to set it; it is a
     * String, unlike the numeric run id.
     */
    @Id(autoGenerate = true)
    @Property(name = "ProfileTableRuntimeId")
    private String profileTableRuntimeId;

    /**
     * A primitive long, so a record whose run id was never set reads as 0.
     */
    @Property(name = "ProfileRunId")
    private long profileRunId;

    @Property(name = "TableName")
    private String tableName;

    @Property(name = "ModelName")
    private String modelName;

    /**
     * Free text; the shown code fixes no set of allowed status values.
     */
    @Property(name = "Status")
    private String status;

    @Property(name = "Comments")
    private String comments;

    @Property(name = "JobId")
    private String jobId;

    /**
     * A primitive long, so an unset count reads as 0 and cannot be told apart from a run that
     * processed no records.
     */
    @Property(name = "RecordsProcessed")
    private long recordsProcessed;

    public String getProfileTableRuntimeId() {
        return profileTableRuntimeId;
    }

    public void setProfileTableRuntimeId(String profileTableRuntimeId) {
        this.profileTableRuntimeId = profileTableRuntimeId;
    }

    public long getProfileRunId() {
        return profileRunId;
    }

    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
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

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }
}
