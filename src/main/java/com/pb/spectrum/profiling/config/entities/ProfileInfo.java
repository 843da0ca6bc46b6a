/*
 * Pairs a profile's configuration with one runtime record and a record count for JSON responses.
 * Building it from a runtime entity copies that entity's configuration reference, so both getters
 * agree until setProfileConfiguration replaces it.
 */
package com.pb.spectrum.profiling.config.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.pb.spectrum.profiling.jsonviews.Views;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInfo implements Serializable {

    private ProfileRuntimeEntity profileRuntimeEntity;
    private ProfileEntity profileConfiguration;
    /**
     * Written when serializing with Views.TableView active, or when no view is active.
     */
    @JsonView(Views.TableView.class)
    private long cntRecords;

    public ProfileInfo(){
        //No Args constructor
    }

    /**
     * The runtime entity must be non-null, since its configuration is read straight away.
     */
    public ProfileInfo(ProfileRuntimeEntity profileRuntimeEntity) {
        this.profileRuntimeEntity = profileRuntimeEntity;
        profileConfiguration = profileRuntimeEntity.getProfileConfiguration();
    }

    public void setProfileConfiguration(ProfileEntity profileConfiguration) {
        this.profileConfiguration = profileConfiguration;
    }

    public ProfileRuntimeEntity getProfileRuntimeEntity() {
        return profileRuntimeEntity;
    }

    public ProfileEntity getProfileConfiguration() {
        return profileConfiguration;
    }

    public long getCntRecords() {
        return cntRecords;
    }

    public void setCntRecords(long cntRecords) {
        this.cntRecords = cntRecords;
    }
}
