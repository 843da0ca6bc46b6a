/*
 * Carries one table's profiling job from the remote submitter to the worker queue: the dataflow
 * options, the table runtime id used in every status record, the profile run id and the job
 * configuration. Equality and hashing depend only on the run id.
 */
package com.pb.spectrum.profiling.runtime.executor;

import java.io.Serializable;
import java.util.Map;

/**
 * Internal representation of a single profile job to perform.
 */
public class ProfileExecutionTask implements Serializable {

    private Map<String, String> dataFlowOptions;
    private String tableRuntimeId;
    private long profileRunId;
    private ProfileJobConfiguration profileJobConfiguration;


    public ProfileExecutionTask(Map<String, String> dataFlowOptions, String tableRuntimeId, long profileRunId, ProfileJobConfiguration profileJobConfiguration) {
        this.dataFlowOptions = dataFlowOptions;
        this.tableRuntimeId = tableRuntimeId;
        this.profileRunId = profileRunId;
        this.profileJobConfiguration = profileJobConfiguration;
    }

    @Override
    public boolean equals(Object obj) {
        // Only profileRunId is compared, so two tasks for different tables of the same run are
        // equal even though their tableRuntimeId, options and configuration differ.
        if (!(obj instanceof ProfileExecutionTask)) {
            return false;
        } else {
            ProfileExecutionTask profileExecutionTask = (ProfileExecutionTask) obj;
            return profileRunId == profileExecutionTask.profileRunId;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Long.hashCode(profileRunId);
    }

    public Map<String, String> getDataFlowOptions() {
        return dataFlowOptions;
    }

    public String getTableRuntimeId() {
        return tableRuntimeId;
    }

    public ProfileJobConfiguration getProfileJobConfiguration() {
        return profileJobConfiguration;
    }

    public long getProfileRunId() {
        return profileRunId;
    }

}
