/*
 * Handles the remote profile-run operations: it starts and cancels runs, reports run status and
 * history, deletes runs, and splits a table's columns into persisted profiling jobs. Execution
 * requests go to the execution manager, while all run, table and job records are read and written
 * through the runtime persistence manager. Each collaborator is injected through a setter and
 * stays null until set, so the setters must be called before any operation that uses them.
 * Starting, listing and deleting runs are each guarded by a license or per-profile permission
 * check, keyed on the profile configuration's name.
 */
package com.pb.spectrum.profiling.runtime;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.api.ProfileRunMetadataProvider;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.common.ProfileNotFoundException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.license.ProfilerLicenseManagerProvider;
import com.pb.spectrum.profiling.config.ProfilerConfigurationProvider;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfileTableJobEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.executor.ProfileRunStatusDetails;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ProfileRunConfigurationManager}
 * <p>
 * This class is not directly responsible for managing database state.
 * It delegates the task to {@link ProfilerRuntimePersistenceManager}.
 */
public class ProfileRunConfigurationManagerImpl implements ProfileRunConfigurationManager {

    /**
     * Injected collaborators; the class keeps no other state, so each call works only through
     * these references.
     */
    private ProfilerConfigurationProvider profilerConfigurationProvider;
    private ProfilerExecutionManager profilerExecutionManager;
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProductSecurityManager securityManager;
    private ProfilerLicenseManagerProvider profilerLicenseManager;
    private ProfileRunMetadataProvider profileRunMetadataProvider;

    public void setSecurityManager(ProductSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public void setProfilerConfigurationProvider(ProfilerConfigurationProvider profilerConfigurationProvider) {
        this.profilerConfigurationProvider = profilerConfigurationProvider;
    }

    public void setProfilerExecutionManager(ProfilerExecutionManager profilerExecutionManager) {
        this.profilerExecutionManager = profilerExecutionManager;
    }

    public void setProfilerLicenseManager(ProfilerLicenseManagerProvider profilerLicenseManager) {
        this.profilerLicenseManager = profilerLicenseManager;
    }

    public void setProfileRunMetadataProvider(ProfileRunMetadataProvider profileRunMetadataProvider){
        this.profileRunMetadataProvider = profileRunMetadataProvider;
    }

    @Override
    public long runProfile(String profileConfigurationId) throws ProfilerRuntimeException {
        try {
            profilerLicenseManager.checkLicense();
            ProfileEntity profileEntity = profilerConfigurationProvider.getProfileEntity(profileConfigurationId);
            securityManager.checkPermission(profileEntity.getName(), "Metadata Insights.Profile",ProductSecurityPermission.EXECUTE);
            return profilerExecutionManager.configureAndRunProfile(profileEntity);
        } catch (ProfilingException | LicenseException | IOException | ProfileNotFoundException e) {
            // Only the message of the wrapped checked exception is carried into the runtime
            // exception.
            throw new ProfilerRuntimeException(e.getMessage());
        }
    }

    @Override
    public void cancelProfileRun(long profileRunId) {
        // The cancel reason records the name of the user logged in at call time, and the execution
        // manager stores it with the run.
        String comment = "Profile run cancelled by " + securityManager.getCurrentLoggedInUsername();
        profilerExecutionManager.cancelProfileRun(profileRunId, comment);
    }

    @Override
    public String getProfileNameForRun(long profileRunId){
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        if(null!= profileRuntimeEntity) {
            return profileRuntimeEntity.getProfileConfiguration().getName();
        }else{
            return null;
        }
    }

    @Override
    public ProfileExecutionResponse getProfileStatus(long profileRunId, String profileName) throws ProfilerRuntimeException {
        return profilerExecutionManager.getProfileStatus(profileRunId);
    }

    @Override
    public ProfileRuntimeEntity getLatestProfileRuntimeEntity(String profileConfigurationId) {
        return profilerRuntimePersistenceManager.getLatestProfileEntity(profileConfigurationId);
    }

    @Override
    public ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) {
        return profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
    }


    @Override
    public boolean isInModifiableState(String profileId) {
        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getProfileRuntimeEntities(Collections.singletonList(profileId));
        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
            if (ProfileRunStatus.IN_PROGRESS == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())
                    || ProfileRunStatus.SUBMITTED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())
                    || ProfileRunStatus.QUEUED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())) {
                return false;
            }
        }
        return true;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    @Override
    public List<ProfileInfo> fetchHistory(List<String> profileConfigurationIds) {
        List<ProfileInfo> profileHistories = new ArrayList<>();
        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getProfileRuntimeEntities(profileConfigurationIds);

        profileRuntimeEntities
                .forEach(profileRuntimeEntity -> {
                    ProfileInfo profileInfo = new ProfileInfo(profileRuntimeEntity);
                    boolean hasAccess = securityManager.hasPermission(profileInfo.getProfileConfiguration().getName(),"Metadata Insights.Profile",
                            ProductSecurityPermission.READ);
                    if(hasAccess) {
                        profileInfo.setCntRecords(getTotalRecordsProcessed(profileRuntimeEntity.getProfileRunId()));
                        profileHistories.add(profileInfo);
                    }
                });
        return profileHistories;
    }

    @Override
    public void deleteHistory(List<Long> profileRunIds,boolean deleteIndex) {
        // A null or empty list does nothing.
        if( profileRunIds  !=null && profileRunIds.size() >0){
            // Permission for every run is checked before the single bulk delete, and runs with no
            // stored entity produce a null name and get no check.
            for (Long profileRunId : profileRunIds) {
                String profileName = getProfileNameForRun(profileRunId);
                if (null != profileName) {
                    securityManager.checkPermission(profileName, "Metadata Insights.Profile", ProductSecurityPermission.DELETE);
                }
            }
            profilerRuntimePersistenceManager.deleteProfileRuns(profileRunIds);
            // Index stores are removed per run only after the database rows are deleted.
            if(deleteIndex){
                for( Long profileRunId  : profileRunIds){
                    profilerExecutionManager.deleteAllStoresForProfileRun(profileRunId);
                }
            }
        }

    }

    @Override
    public long getTotalRecordsProcessed(long profileRunId) {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
        // Sums recordsProcessed over every table entity of the run; a run with no table entities
        // yields 0.
        return profileRuntimeToTableEntities.stream().mapToLong(ProfileRuntimeToTableEntity::getRecordsProcessed).sum();
    }

    @Override
    public Map<String, List<Field>> partitionColumns(String profileTableRuntimeId, List<Field> columns, int partitions) {
        Map<String, List<Field>> jobIdToColumns = new HashMap<>();
        List<List<Field>> partitionsList = createPartitionLists(columns, partitions);
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileTableRuntimeId);

        for (List<Field> fields : partitionsList) {

            ProfileTableJobEntity profileTableJobEntity = new ProfileTableJobEntity();
            profileTableJobEntity.setColumns(fields);
            // The entity returned by the insert is kept and used for the job id below, instead of
            // the instance built here.
            profileTableJobEntity = profilerRuntimePersistenceManager.insertProfileTableJobEntity(profileTableJobEntity);

            profilerRuntimePersistenceManager.relateJobToTableRuntime(profileTableJobEntity, profileRuntimeToTableEntity);

            jobIdToColumns.put(profileTableJobEntity.getProfileJobId(), fields);
        }

        return jobIdToColumns;
    }

    @Override
    public void updateTableJobStatus(ProfileRunStatusDetails profileRunStatusDetails) {
        if( null != profileRunStatusDetails.getStatus()) {
            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRunStatusDetails.getTableRuntimeId(),
                    "status", profileRunStatusDetails.getStatus());
        }

        if( null != profileRunStatusDetails.getComments()) {
            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRunStatusDetails.getTableRuntimeId(),
                    "comments", profileRunStatusDetails.getComments());
        }

        if( null != profileRunStatusDetails.getJobId()) {
            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRunStatusDetails.getTableRuntimeId(),
                    "jobId", profileRunStatusDetails.getJobId());
        }

        if( null != profileRunStatusDetails.getRecordsProcessed()) {
            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRunStatusDetails.getTableRuntimeId(),
                    "recordsProcessed", profileRunStatusDetails.getRecordsProcessed());
        }
    }

    @Override
    public ProfileRuntimeToTableEntity getProfileRuntimeTableEntity(long profileRunId, String tableName) {
        // Returns the first table entity of the run whose name equals tableName exactly, or null
        // when none matches.
        return profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId).stream().filter(profileRuntimeToTableEntity -> profileRuntimeToTableEntity.getTableName().equals(tableName)).findFirst().orElse(null);
    }

    @Override
    public ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName) {
        return profileRunMetadataProvider.getProfileRunMetadata(dataSourceType,  dataSource,  tableName);
    }

    /**
     * The partition size is floor(columns / partitions), so partitions of 0 throws
     * ArithmeticException. With 7 columns and 3 partitions the size is 2: the loop builds [0,1],
     * [2,3] and [4,5], and leftover column 6 joins the first list, giving sizes 3, 2 and 2. With 2
     * columns and 3 partitions the size is 0, so each column gets its own list and only 2 lists
     * come back. With no columns the result is empty.
     */
    private List<List<Field>> createPartitionLists(List<Field> columns, int partitions) {
        int partitionSize = (columns.size() / partitions);

        int i;
        List<List<Field>> partitionsList = new ArrayList<>();

        // The loop stops after exactly the requested number of lists when the size is positive, so
        // the leftover count is columns mod partitions.
        for (i = 0; (partitionSize > 0) && (i < columns.size()) && partitionsList.size() < partitions; ) {
            final int toIndex = i + partitionSize;
            if (toIndex > columns.size()) {
                break;
            }
            List<Field> partition = new ArrayList<>(columns.subList(i, toIndex));

            partitionsList.add(partition);
            i = i + partitionSize;
        }
        int j = 0;

        // Spread the leftover columns one by one over the partitions, or give each its own when there are fewer columns than partitions
        while (i < columns.size()) {
            List<Field> partition;
            // A size of 0 means there are fewer columns than partitions and the loop built no
            // lists.
            if (partitionSize == 0) {
                partition = new ArrayList<>();
                partitionsList.add(partition);
            } else {
                // j stays below the number of lists, because the leftover count (columns mod
                // partitions) is smaller than partitions.
                partition = partitionsList.get(j++);
            }

            partition.add(columns.get(i++));
        }
        return partitionsList;
    }
}
