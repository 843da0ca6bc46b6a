package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.runtime.executor.ProfileRunStatusDetails;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;

import java.util.List;
import java.util.Map;

/**
 * Provides operations related to {@link ProfileRuntimeEntity}. This class is not directly responsible for an execution of a profile.
 */
@RemoteManager(beanName = "PROF.ProfileRunConfigurationProvider", nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint, async = false)
public interface ProfileRunConfigurationProvider {

    /**
     * @param profileId Id of the profile
     * @return true if profile can be modified, false otherwise
     */
    boolean isInModifiableState(String profileId);

    /**
     * Fetches the latest profile's runtime
     *
     * @param profileConfigurationId UUID of the profile configuration
     * @return ProfileRuntimeEntity
     * @throws ProfilerRuntimeException
     */
    ProfileRuntimeEntity getLatestProfileRuntimeEntity(String profileConfigurationId) throws ProfilerRuntimeException;

    /**
     * Fetches the profile runtime entity corresponding to profileRunId
     *
     * @param profileRunId uniquely identifies a profileRun. This is internally generated when a profile run for a configuration is submitted for
     *                     execution. Not to be confused with {@code jobId}
     * @return {@link ProfileRuntimeEntity}
     * @throws ProfilerRuntimeException
     */
    ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) throws ProfilerRuntimeException;


    /**
     * Returns total number of records processed by all profile runtime to table entities
     *
     * @param profileRunId uniquely identifies a profileRun.
     * @return Total number of records processed.
     */
    long getTotalRecordsProcessed(long profileRunId);

    /**
     * Runs a ad-hoc instance of a profile configuration identified by profileConfigurationId
     *
     * @param profileConfigurationId UUID of the profile configuration to execute
     * @return profileRunId that uniquely identifies this run of the profile
     * @throws ProfilerRuntimeException when anything goes wrong
     */
    long runProfile(String profileConfigurationId) throws ProfilerRuntimeException;

    /**
     * Cancels and individual profile run identified by profileRunId
     *
     * @param profileRunId uniquely identifies a profileRun.
     */
    void cancelProfileRun(long profileRunId);

    /**
     * Gets the profile name for the profileRunId Id
     *
     * @param profileRunId uniquely identifies a profileRun
     * @return Name of the profile configuration or null if profile run is not found
     */
    String getProfileNameForRun(long profileRunId);

    /**
     * Gets profile status for the profile run identified by profileRunId
     *
     * @param profileRunId        uniquely identifies a profileRun
     * @param profileName         name of the profile configuration
     * @return profile execution response that contains status
     * @throws ProfilerRuntimeException
     */
    ProfileExecutionResponse getProfileStatus(long profileRunId, String profileName) throws ProfilerRuntimeException;

    /**
     * Fetches the profile history or return empty list if the profile is not run yet
     *
     * @param profileConfigurationIds UUIDs of the profile configuration
     * @return List of {@link ProfileInfo}
     * @throws ProfilingException
     */
    List<ProfileInfo> fetchHistory(List<String> profileConfigurationIds) throws ProfilingException;

    /**
     * Deletes a collection of profiler runs
     *
     * @param profileRunIds uniquely identifies multiple profile runs
     * @param deleteIndex  set to true if index data needs to be deleted as well
     */
    void deleteHistory(List<Long> profileRunIds, boolean deleteIndex);

    /**
     * Partitions the columns to be profiled into specific Jobs
     *
     * @param profileRunTableId uniquely  identifies a profile runs table
     * @param columns           collection of columns to be profiled
     * @param partitions        number of partitions to be Done
     * @return Map of Job UUID to Columns to be profiled
     */
    Map<String, List<Field>> partitionColumns(String profileRunTableId, List<Field> columns, int partitions);

    /**
     * Updates the status of a profile engine job.
     *
     * @param profileRunStatusDetails Profile Run Status
     */
    void updateTableJobStatus(ProfileRunStatusDetails profileRunStatusDetails);

    /**
     * Fetch profile runtime entity from database
     *
     * @param profileRunId uniquely identifies a profile runs
     * @param tableName    profiled table name
     * @return ProfileRuntimeToTableEntity
     */
    ProfileRuntimeToTableEntity getProfileRuntimeTableEntity(long profileRunId, String tableName);

    /**
     * Fetches the run metadata for a table of a data source
     *
     * @param dataSourceType type of the data source
     * @param dataSource     name of the data source
     * @param tableName      name of the table
     * @return {@link ProfileRunMetadata}
     */
    ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName);


}
