/*
 * Persistable, serializable record of one profile run: submitter, start and completion times,
 * status, comments and index details, with the profile configuration held as JSON text. The
 * configuration getter and setter convert between that text and a ProfileEntity through a
 * per-instance Jackson ObjectMapper, so the stored property stays a plain string. The id,
 * submitter and both times are tagged with Views.TableView for Jackson view serialization.
 */
package com.pb.spectrum.profiling.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.jsonviews.Views;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Runtime record of a single profile run.
 */
@NodeEntity
public class ProfileRuntimeEntity implements Serializable {
    /**
     * id by which this entity will be uniquely identified
     */
    @Id
    @Property(name = "ProfileRunId")
    @JsonView(Views.TableView.class)
    private long profileRunId;
    /**
     * Profile run was submitted by user with this userid
     */
    @Property(name = "SubmittedBy")
    @JsonView(Views.TableView.class)
    private String submittedByUserId;

    /**
     * Time this job was completed
     */
    @Property(name = "CompletedTime")
    @JsonView(Views.TableView.class)
    private long completedTime;

    /**
     * Time this job was started
     */
    @Property(name = "StartTime")
    @JsonView(Views.TableView.class)
    private long startTime;

    /**
     * Configuration for the profile, stored as JSON
     */
    @Property(name="ProfileConfiguration")
    private String profileConfiguration;

    /**
     * status of the profile run
     */
    @Property(name="Status")
    private String status;

    @Property(name="Comments")
    private String comments;

    /**
     * Starts false, so a newly built run reports no index until setIndexExist(true) is called.
     */
    @Property(name="indexExist")
    private boolean indexExist=false;

    @Property(name="indexVersion")
    private String indexVersion;

    @JsonIgnore
    private ObjectMapper objectMapper = new ObjectMapper();

    public boolean isIndexExist() {
        return indexExist;
    }

    public void setIndexExist(boolean indexExist) {
        this.indexExist = indexExist;
    }

    public String getIndexVersion() {
        return indexVersion;
    }

    public void setIndexVersion(String indexVersion) {
        this.indexVersion = indexVersion;
    }

    public long getProfileRunId() {
        return profileRunId;
    }

    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    /**
     * Parses the stored text into a new ProfileEntity on every call, so edits to the returned
     * object are not kept unless passed back through setProfileConfiguration. An IOException
     * during parsing is printed and the method returns null, so callers must handle a null result.
     */
    public ProfileEntity getProfileConfiguration() {
        try {
            return objectMapper.readValue(profileConfiguration, ProfileEntity.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the entity and replaces the stored text. Unlike the getter, a serialization
     * failure is not swallowed but rethrown as an UncheckedIOException.
     */
    public void setProfileConfiguration(ProfileEntity profileEntity) {
        try {
            this.profileConfiguration = objectMapper.writeValueAsString(profileEntity);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getSubmittedByUserId() {
        return submittedByUserId;
    }

    public void setSubmittedByUserId(String submittedByUserId) {
        this.submittedByUserId = submittedByUserId;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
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

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
