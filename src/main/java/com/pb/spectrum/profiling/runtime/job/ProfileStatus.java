/*
 * Serializable, read-only triple of a run id, a status string and a description, fixed by the
 * constructor; there are no setters, so a changed status needs a new instance.
 */
package com.pb.spectrum.profiling.runtime.job;

import java.io.Serializable;

public class ProfileStatus implements Serializable{
    
    private long profileRunId;
    private String status;
    private String description;
    
    public ProfileStatus(long profileRunId, String status, String description) {
        super();
        this.profileRunId = profileRunId;
        this.status = status;
        this.description = description;
    }
    
    public long getProfileRunId() {
        return profileRunId;
    }
    public String getStatus() {
        return status;
    }
    public String getDescription() {
        return description;
    }
}
