/*
 * Serializable holder for one profile run: its numeric id, the id of the profile configuration it
 * ran, its status, its data source and its profile name. Every field is filled and read through a
 * plain getter and setter.
 */
package com.pb.spectrum.profiling.api;

import java.io.Serializable;

public class ProfileRunMetadata implements Serializable {

    /**
     * A primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long profileRunId;

    private String profileConfigurationId;

    /**
     * Null until it is set; otherwise one of the ProfileRunStatus values.
     */
    private ProfileRunStatus profileRunStatus;

    private String dataSource;

    private String profileName;

    public long getProfileRunId() {
        return profileRunId;
    }

    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    public String getProfileConfigurationId() {
        return profileConfigurationId;
    }

    public void setProfileConfigurationId(String profileConfigurationId) {
        this.profileConfigurationId = profileConfigurationId;
    }

    public ProfileRunStatus getProfileRunStatus() {
        return profileRunStatus;
    }

    public void setProfileRunStatus(ProfileRunStatus profileRunStatus) {
        this.profileRunStatus = profileRunStatus;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
