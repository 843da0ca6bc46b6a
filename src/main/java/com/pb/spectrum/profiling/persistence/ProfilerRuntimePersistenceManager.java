/*
 * Remote contract for reading and writing profile run data: run entities, per-table run entities
 * keyed by run id plus model and table names, and table job entities related to table runs. The
 * RemoteManager annotation targets Configuration nodes with point-to-point messaging and async set
 * to false. Beyond lookups and inserts, it offers single-field updates, bulk deletion by run ids,
 * status queries and a sequence number source.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

@RemoteManager(beanName = "PROF.ProfilerRuntimePersistenceManager", nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint, async = false)
public interface ProfilerRuntimePersistenceManager {

    public ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId);

    /**
     * Finds one table run by run id together with model and table names.
     */
    public ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(long profileRunId, String modelName, String tableName);

    public List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName);

    public ProfileRuntimeEntity getLatestProfileEntity(String profileId);

    public List<ProfileRuntimeEntity> getProfileRuntimeEntities(List<String> profileIds);

    public List<ProfileTableJobEntity> getTableJobEntities(ProfileRuntimeToTableEntity runtimeToTableEntity);

    public void deleteProfileRuns(List<Long> profileRunIds);

    public List<ProfileRuntimeToTableEntity> getProfileRuntimeTableEntities(long profileRunId);

    /**
     * Inserts return an entity instead of void, so callers should carry on with the returned
     * object.
     */
    public ProfileRuntimeEntity insertRuntimeEntity(ProfileRuntimeEntity runtimeEntity);

    public ProfileRuntimeToTableEntity insertRuntimeToTableEntity(ProfileRuntimeToTableEntity tableEntity);

    /**
     * Takes a field name and a value instead of a whole entity, so the caller names the single
     * property to change.
     */
    public void updateRuntimeEntity(long profileRunId, String fieldName, Object value);

    public void updateRuntimeToTableEntity(String profileTableRuntimeId, String fieldName, Object value);

    public List<ProfileRuntimeEntity> getOldProfileEntitiesHavingIndex(String profileId, int threshold);

    public void initializeSequenceEntity();

    public long getNextSequenceNumber();

    /**
     * Takes a list so runs in several statuses come back from one call.
     */
    public List<ProfileRuntimeEntity> getProfilesByStatus(List<String> status);

    public ProfileTableJobEntity insertProfileTableJobEntity(ProfileTableJobEntity tableJobEntity);

    public void relateJobToTableRuntime(ProfileTableJobEntity tableJobEntity, ProfileRuntimeToTableEntity runtimeToTableEntity);

    /**
     * Overload that finds a table run by its own string id instead of by run, model and table.
     */
    public ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(String profileTableRuntimeId);
}
