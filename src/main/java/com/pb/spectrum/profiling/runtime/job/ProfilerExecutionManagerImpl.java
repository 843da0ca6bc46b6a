/*
 * Drives a profiling run from submission to its final status. configureAndRunProfile checks that
 * the profile has no active run and stores a runtime record. It then has a file or model helper
 * build per-table tasks, hands them to ProfilerExecutor and queues a ProfileStatusRunnable on a
 * fixed thread pool. That runnable rereads the per-table records every SLEEP_TIME milliseconds and
 * settles the run when a table errors or is cancelled, or when all tables complete: it writes the
 * run status, notifies every registered ProfilingTaskCompletionManager, clears the model store and
 * either deletes the run's data stores or purges older indexed runs. initialize must run after the
 * setters and before any submission, because it creates the pool that checkCompletion submits to.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.api.ModelSourceConfig;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.notification.NotificationManager;
import com.pb.spectrum.profiling.options.ProfilerOptionManager;
import com.pb.spectrum.profiling.options.ProfilerOptionManagerImpl;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfileTableJobEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfileExecutionTask;
import com.pb.spectrum.profiling.runtime.executor.ProfilerExecutor;
import com.pb.spectrum.profiling.runtime.executor.ProfilerStatusPublisher;
import com.pb.spectrum.profiling.runtime.metadata.MetadataIntegrationManager;
import com.pb.spectrum.profiling.stats.datastore.ProfilingDataStoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation class is responsible for profiling execution workflow.
 *
 */
public class ProfilerExecutionManagerImpl implements ProfilerExecutionManager {

    //Injection services
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProductSecurityManager productSecurityManager;
    private ProfilingDataStoreProvider profilingDataStoreProvider;
    /**
     * Listeners told how each run ended. registerCompletionManager appends to this list and every
     * polling thread iterates it, so a listener registered twice is called twice per run.
     */
    private List<ProfilingTaskCompletionManager> profilingTaskCompletionManagers = new ArrayList<>();
    /**
     * Holds one ProfileStatusRunnable per submitted run and is sized from the maxRuns option. When
     * more runs are being tracked than it has threads, the extra runnables wait in the pool's
     * queue until a thread frees up, which delays their final status.
     */
    private ExecutorService profilerRunStatusExecutorService;
    private Log log = LogFactory.getLog(this.getClass());
    private ProfilerOptionManager profilerOptionManager;
    /**
     * Milliseconds a polling thread sleeps before each read of the table records, so a run's final
     * status is written up to about two seconds after its last table changes.
     */
    private static final int SLEEP_TIME = 2000;
    private AtomicBoolean profileExecutionTasksPollingThread = new AtomicBoolean(true);

    //Managers local services
    private ProfilerExecutor profilerExecutor;
    private ProfilerStatusPublisher profilerStatusPublisher;
    private MetadataIntegrationManager metadataIntegrationManager;

    /**
     * Stamped as the index version on every new runtime record by createProfileRuntimeEntity.
     */
    private static final String SPECTRUM_VERSION = "2020.1";

    public void setProfilingDataStoreProvider(ProfilingDataStoreProvider profilingDataStoreProvider) {
        this.profilingDataStoreProvider = profilingDataStoreProvider;
    }

    /**
     * Marks runs that were left SUBMITTED or IN_PROGRESS as ERROR, because no polling thread
     * exists yet to finish them. It then restores the run-id sequence that
     * createProfileRuntimeEntity draws from and builds the status pool sized from maxRuns.
     */
    public void initialize() {

        List<String> intermediateStatus = new ArrayList<>();
        intermediateStatus.add(ProfileRunStatus.SUBMITTED.name());
        intermediateStatus.add(ProfileRunStatus.IN_PROGRESS.name());

        // runs left in an intermediate state are marked as errored
        List<ProfileRuntimeEntity> runtimeEntities = profilerRuntimePersistenceManager
                .getProfilesByStatus(intermediateStatus);

        if (runtimeEntities != null && runtimeEntities.size() > 0) {

            for (ProfileRuntimeEntity p : runtimeEntities) {
                profilerRuntimePersistenceManager
                        .updateRuntimeEntity(p.getProfileRunId(), "status",
                                ProfileRunStatus.ERROR.name());
            }
        }

        // initialize sequence where it last ended
        profilerRuntimePersistenceManager.initializeSequenceEntity();


        int executorCount = getExecutorCount();

        // refresh shuts down any earlier pool first, so calling initialize again replaces the pool
        // rather than adding a second one.
        refresh(executorCount);
    }

    /**
     * Synchronized so concurrent callers replace the pool one at a time; destroy shuts the old
     * pool down before the field is reassigned.
     */
    private synchronized void refresh(int executorCount) {
        destroy();

        // Creating thread pools.
        this.profilerRunStatusExecutorService = Executors.newFixedThreadPool(executorCount);
    }

    /**
     * shutdownNow interrupts running pollers. Their sleep then throws InterruptedException and
     * they stop without writing a final status, which leaves those runs IN_PROGRESS, the state
     * initialize later marks as ERROR.
     */
    public void destroy() {
        profileExecutionTasksPollingThread.set(false);

        if (null != profilerRunStatusExecutorService) {
            profilerRunStatusExecutorService.shutdownNow();
        }
    }

    /**
     * Returns the new run id as soon as the tasks are submitted. Completion is tracked
     * asynchronously by the polling runnable, so callers follow progress through getProfileStatus.
     */
    @Override
    public long configureAndRunProfile(ProfileEntity profileEntity)
            throws ProfilerRuntimeException {

        // check if profile is already running and throw exception because 1 profile will run only once
        checkIfProfilingInProgress(profileEntity);

        // A fresh random name per run, so concurrent runs never share a model store.
        // cleanupModelStores later clears and undeploys the store under this same name.
        profileEntity.setModelStoreName(UUID.randomUUID().toString());
        ProfileRuntimeEntity profileRuntimeEntityCreated = createProfileRuntimeEntity(profileEntity);
        // The run id is read from the entity that insertRuntimeEntity returns, not from the
        // locally built one.
        long profileRunId = profilerRuntimePersistenceManager
                .insertRuntimeEntity(profileRuntimeEntityCreated).getProfileRunId();

        ProfilerExecutionHelper profilerExecutionHelper;
        // File sources get the file helper. Every other source config, including connection and
        // model sources, goes to the model helper, which also needs the metadata manager.
        if (profileEntity.getSourceConfig() instanceof FileSourceConfig) {
            profilerExecutionHelper = new ProfilerExecutionFileHelper(profileRunId, profileEntity, profilerRuntimePersistenceManager);
        } else {
            profilerExecutionHelper = new ProfilerExecutionModelHelper(profileRunId, profileEntity, profilerRuntimePersistenceManager, metadataIntegrationManager);
        }

        List<ProfileExecutionTask> profileExecutionTasks;

        try {
            profileExecutionTasks = profilerExecutionHelper.createProfileExecutionTasks();
        } catch (ProfilerRuntimeException e) {
            // When no tasks can be built, the run record is closed as ERROR with the exception
            // message as its comment before the exception propagates. No poller is started in this
            // case, so no listener is notified.
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.ERROR.name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "comments", e.getMessage());
            throw e;
        }

        // All tasks are handed to the executor before checkCompletion queues the poller for this
        // run.
        for (ProfileExecutionTask profileExecutionTask : profileExecutionTasks) {
            profilerExecutor.submitTableProfile(profileExecutionTask);
        }

        checkCompletion(profileRunId, profileEntity);

        return profileRunId;
    }

    /**
     * Depends on initialize having created the pool; the runnable is queued and this method
     * returns at once.
     */
    private void checkCompletion(long profileRunId, ProfileEntity profileEntity) {
        ProfileStatusRunnable profileStatusRunnable = new ProfileStatusRunnable(profileRunId, profileEntity);
        profilerRunStatusExecutorService.submit(profileStatusRunnable);
    }

    /**
     * Tracks one run until it settles. statusPolling keeps the loop going and is cleared when an
     * ERROR or CANCELLED table is found, or when the run has no table records and its own status
     * is ERROR. A full success leaves the loop by break instead.
     */
    @SecuredRunnable
    private class ProfileStatusRunnable implements Runnable {

        private ProfileEntity profileEntity;
        private long profileRunId;
        private boolean statusPolling = true;

        ProfileStatusRunnable(long profileRunId, ProfileEntity profileEntity) {
            this.profileEntity = profileEntity;
            this.profileRunId = profileRunId;
        }

        @Override
        public void run() {

            log.debug("STARTED polling thread for profileRunId: " + profileRunId);

            // a run none of whose tables could be set up keeps the status that set-up gave it
            if (!profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId).isEmpty()) {
                profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.IN_PROGRESS.name());
            }

            // Each pass sleeps first and then rereads every table record, so the first check
            // happens one SLEEP_TIME after submission.
            while (statusPolling) {

                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
                int completedTables = 0;

                boolean erroredOut = false;
                // Tables are scanned in the returned order and the scan stops at the first ERROR
                // or CANCELLED table. Before that point only COMPLETED tables are counted.
                // Example: COMPLETED, COMPLETED, IN_PROGRESS gives completedTables 2 of 3, so
                // polling continues.
                if (!CollectionUtils.isEmpty(profileRuntimeToTableEntities)) {
                    for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                        if (ProfileRunStatus.ERROR.name().equals(profileRuntimeToTableEntity.getStatus())) {
                            erroredOut = true;
                            // Only an ERROR table makes the poller cancel the run's remaining work
                            // through the status publisher. A CANCELLED table skips that call and
                            // goes straight to the error handling.
                            profilerStatusPublisher.cancelProfile(profileRunId, "Cancelling profiling job as one of the jobs for profile failed.");
                            completedTables += 1;
                            onProfileError(profileRunId, profileRuntimeToTableEntity, profileEntity);

                            log.debug("BREAKING polling thread for profileRunId: " + profileRunId + " due to " + ProfileRunStatus.ERROR.name());

                            break;
                        } else if (ProfileRunStatus.CANCELLED.name().equals(profileRuntimeToTableEntity.getStatus())) {
                            erroredOut = true;
                            completedTables += 1;
                            onProfileError(profileRunId, profileRuntimeToTableEntity, profileEntity);

                            log.debug("BREAKING polling thread for profileRunId: " + profileRunId + " due to " + ProfileRunStatus.CANCELLED.name());

                            break;
                        } else if (ProfileRunStatus.COMPLETED.name().equals(profileRuntimeToTableEntity.getStatus())) {
                            completedTables += 1;
                        }
                    }
                } else {
                    // With an empty table list, the run-level status decides. ERROR stops polling
                    // and listeners get Failed with the run's comments. Any other status notifies
                    // them of Success and keeps statusPolling true, and because completedTables 0
                    // equals size 0, the check below then calls onProfileSuccess and breaks.
                    ProfileRuntimeEntity runtimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
                    statusPolling = !ProfileRunStatus.ERROR.name().equals(runtimeEntity.getStatus());

                    profilingTaskCompletionManagers.forEach(profilingTaskCompletionManager -> {
                        try {
                            if (ProfileRunStatus.ERROR.name().equals(runtimeEntity.getStatus())) {
                                ProfileStatus profileStatus = new ProfileStatus(profileRunId, "Failed", runtimeEntity.getComments());
                                profilingTaskCompletionManager.onComplete(profileStatus);

                            } else {
                                ProfileStatus profileStatus = new ProfileStatus(profileRunId, "Success", "");
                                profilingTaskCompletionManager.onComplete(profileStatus);
                            }
                        } catch (Exception e) {
                            log.error("Error in task completed call  " + profileRunId, e);
                        }

                    });
                }

                // An error or cancellation ends the loop by clearing the flag. Otherwise the run
                // succeeds only when every table is COMPLETED, e.g. 3 of 3; while any table is
                // queued or running, polling continues.
                if (erroredOut && statusPolling) {
                    statusPolling = false;
                } else if (statusPolling && completedTables == profileRuntimeToTableEntities.size()) {

                    onProfileSuccess();

                    log.debug("BREAKING polling thread for profileRunId: " + profileRunId + " due to completedTables count: " + completedTables);

                    break;
                }
            }

        }

        /**
         * Copies the failing table's status (ERROR or CANCELLED) and comments onto the run and
         * stamps the completion time, then tells listeners Failed and clears the model store.
         * Finally it deletes every data store of the run, including malformed-records stores; that
         * step also clears indexExist when every table store reports deletion.
         */
        private void onProfileError(long profileRunId, ProfileRuntimeToTableEntity profileRuntimeToTableEntity, ProfileEntity profileEntity) {
            profilerRuntimePersistenceManager
                    .updateRuntimeEntity(profileRunId, "status", profileRuntimeToTableEntity.getStatus());
            profilerRuntimePersistenceManager
                    .updateRuntimeEntity(profileRunId, "comments", profileRuntimeToTableEntity.getComments());

            profilerRuntimePersistenceManager
                    .updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());


            // Each listener call has its own catch, so a throwing listener is logged and the
            // others are still called.
            profilingTaskCompletionManagers.forEach(profilingTaskCompletionManager -> {
                try {
                    ProfileStatus profileStatus = new ProfileStatus(profileRunId, "Failed", profileRuntimeToTableEntity.getComments());
                    profilingTaskCompletionManager.onComplete(profileStatus);
                } catch (Exception e) {
                    log.error("Error in task completed call  " + profileRunId, e);
                }
            });

            cleanupModelStores(profileEntity);

            deleteAllStoresForProfileRun(profileRunId);
        }

        /**
         * indexExist is set before postProfileRunOperations, so deleteOldestProfileIndex counts
         * this run among the indexed ones. The success notification also reads the record already
         * marked COMPLETED with its completion time. Unlike the error path, the run's data stores
         * are kept.
         */
        private void onProfileSuccess() {
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.COMPLETED
                    .name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "indexExist", true);

            postProfileRunOperations(profileEntity, profileRunId);


            profilingTaskCompletionManagers.forEach(profilingTaskCompletionManager -> {
                try {
                    ProfileStatus profileStatus = new ProfileStatus(profileRunId, "Success", "");
                    profilingTaskCompletionManager.onComplete(profileStatus);
                } catch (Exception e) {
                    log.error("Error in task completed call  " + profileRunId, e);
                }
            });

            cleanupModelStores(profileEntity);

        }

    }

    /**
     * Always clears the executor's entry for the run's model store, but only connection and model
     * sources are undeployed through the metadata manager. An undeploy failure is only logged, so
     * the success or error handling that called this still finishes.
     */
    private void cleanupModelStores(ProfileEntity profileEntity) {

        //Cleaning up model store profiler options
        profilerExecutor.clearModelStoreEntry(profileEntity.getModelStoreName());

        try {
            SourceConfig sourceConfig = profileEntity.getSourceConfig();

            //Undeploying model store if needed
            if (sourceConfig instanceof ConnectionSourceConfig || sourceConfig instanceof ModelSourceConfig) {
                metadataIntegrationManager.undeployModelStore(profileEntity.getModelStoreName());
            }

        } catch (ProfilerRuntimeException e) {
            log.error("Profiler Model Store un-deploy call failed");
        }
    }

    /**
     * Runs only on success. It purges older indexed runs of the same profile, removes the schema
     * files of file sources, then sends the success notification.
     */
    private void postProfileRunOperations(ProfileEntity profileEntity, long profileRunId) {
        deleteOldestProfileIndex(profileEntity.getProfileId());

        if (profileEntity.getSourceConfig() instanceof FileSourceConfig) {
            deleteFileSchema(profileEntity);
        }

        sendProfileRunSuccessNotification(profileEntity, profileRunId);
    }

    /**
     * Deletes the file named by each table's fileSchemaLocation option. Tables without that option
     * are skipped, and a failed delete is only logged.
     */
    private void deleteFileSchema(ProfileEntity profileEntity) {
        FileSourceConfig fileSourceConfig = (FileSourceConfig) profileEntity.getSourceConfig();
        fileSourceConfig.getFileNameToOptions().forEach((table, options) -> {
            if (options.get("fileSchemaLocation") != null) {
                boolean deleted = new File(options.get("fileSchemaLocation")).delete();
                log.debug("File schema deletion status: " + deleted);
            }
        });
    }

    private void sendProfileRunSuccessNotification(ProfileEntity profileEntity, long profileRunId) {
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        long totalRecordsProcessed = getTotalRecordsProcessed(profileRunId);
        NotificationManager.sendProfileRunSuccessNotification(profileEntity, profileRuntimeEntity, totalRecordsProcessed);
    }

    /**
     * Sums recordsProcessed over all table records of the run; an empty list gives 0.
     */
    private long getTotalRecordsProcessed(long profileRunId) {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager
                .getProfileRuntimeTableEntities(profileRunId);
        long totalRecordsProcessed = 0;

        for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
            totalRecordsProcessed += profileRuntimeToTableEntity.getRecordsProcessed();
        }
        return totalRecordsProcessed;
    }

    /**
     * Counts the profile's runs that have indexExist set. When that count exceeds the
     * purgeIndexLimit option, it deletes the stores of the older indexed runs that persistence
     * returns for that limit, keeping their malformed-records stores. Example: limit 3 with 5
     * indexed runs gives 5 > 3, so a purge runs. With the option unset the limit is 0, so any
     * indexed run triggers a purge, and a negative limit turns purging off.
     */
    private void deleteOldestProfileIndex(String profileConfigurationId) {
        List<ProfileRuntimeEntity> entities = profilerRuntimePersistenceManager.getProfileRuntimeEntities(Collections
                .singletonList(profileConfigurationId));

        int size = getSizeOfIndexedProfileEntities(entities);

        int threshold = getConfiguredThreshold();
        if (threshold >= 0 && size > threshold) {

            List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager
                    .getOldProfileEntitiesHavingIndex(profileConfigurationId, threshold);

            if (profileRuntimeEntities != null && profileRuntimeEntities.size() > 0) {
                for (ProfileRuntimeEntity entity : profileRuntimeEntities) {
                    deleteProfileRunStores(entity.getProfileRunId(), false);
                }
            }
        }
    }


    /**
     * Built only from stored records: status and comments come from the run record, counts and
     * records processed from the table records. ERROR and CANCELLED tables count as completed, and
     * any status other than QUEUED or the three finished ones counts as running. Example: 5 tables
     * with 2 QUEUED and 1 COMPLETED give running 5 - 3 = 2.
     */
    @Override
    public ProfileExecutionResponse getProfileStatus(long profileRunId) {
        ProfileExecutionResponse profileExecutionResponse = new ProfileExecutionResponse();

        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        // ProfileRunStatus.valueOf throws IllegalArgumentException if the stored status is not a
        // constant name.
        profileExecutionResponse.setProfileStatus(ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()));
        profileExecutionResponse.setComments(profileRuntimeEntity.getComments());

        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager
                .getProfileRuntimeTableEntities(profileRunId);

        int queuedJobs = 0;
        int completedJobs = 0;
        long totalRecordsProcessed = 0;

        for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
            totalRecordsProcessed += profileRuntimeToTableEntity.getRecordsProcessed();

            if (ProfileRunStatus.QUEUED.name()
                    .equals(profileRuntimeToTableEntity.getStatus())) {
                queuedJobs += 1;
            } else if (ProfileRunStatus.COMPLETED.name()
                    .equals(profileRuntimeToTableEntity.getStatus()) ||
                    ProfileRunStatus.ERROR.name()
                            .equals(profileRuntimeToTableEntity.getStatus()) ||
                    ProfileRunStatus.CANCELLED.name()
                            .equals(profileRuntimeToTableEntity.getStatus())) {
                completedJobs += 1;
            }
        }

        int runningProfile = profileRuntimeToTableEntities.size() - (queuedJobs + completedJobs);

        profileExecutionResponse.setQueuedProfiles(queuedJobs);
        profileExecutionResponse.setCompletedProfiles(completedJobs);
        profileExecutionResponse.setRunningProfiles(runningProfile);
        // When every table is still queued, the response reports QUEUED whatever the run record
        // says, e.g. 3 tables all QUEUED after the poller has already written IN_PROGRESS.
        if (runningProfile == 0 && completedJobs == 0 && queuedJobs > 0) {
            profileExecutionResponse.setProfileStatus(ProfileRunStatus.QUEUED);
        }
        profileExecutionResponse.setRecordsProcessed(totalRecordsProcessed);

        return profileExecutionResponse;
    }

    /**
     * Only publishes the cancellation. The run record changes later, when the poller reads a
     * CANCELLED or ERROR table record.
     */
    @Override
    public void cancelProfileRun(long profileRunId, String comment) {
        profilerStatusPublisher.cancelProfile(profileRunId, comment);
    }

    /**
     * Passes true so malformed-records stores are removed as well, unlike the purge in
     * deleteOldestProfileIndex.
     */
    @Override
    public void deleteAllStoresForProfileRun(long profileRuntimeEntityId) {
        deleteProfileRunStores(profileRuntimeEntityId, true);
    }

    /**
     * Listeners added here are seen by every run that settles afterwards, including runs already
     * being polled.
     */
    @Override
    public void registerCompletionManager(ProfilingTaskCompletionManager profilingTaskCompletionManager) {
        profilingTaskCompletionManagers.add(profilingTaskCompletionManager);
    }


    /**
     * Deletes the store of each table record and of each job under it. The flag applies only to
     * table stores; job stores always get false. deleted combines only the table-store results, so
     * indexExist is cleared only when every table store reports deletion. A run with no table
     * records is left untouched.
     */
    private void deleteProfileRunStores(long profileRuntimeEntityId, boolean deleteMalformedRecordsStore) {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRuntimeEntityId);

        if (profileRuntimeToTableEntities != null && profileRuntimeToTableEntities.size() > 0) {
            boolean deleted = true;

            for (ProfileRuntimeToTableEntity tableEntity : profileRuntimeToTableEntities) {
                deleted &= profilingDataStoreProvider.deleteProfileRunDataStore(tableEntity.getProfileTableRuntimeId(), deleteMalformedRecordsStore);

                List<ProfileTableJobEntity> profileTableJobEntities = profilerRuntimePersistenceManager.getTableJobEntities(tableEntity);
                for (ProfileTableJobEntity profileTableJobEntity : profileTableJobEntities) {
                    profilingDataStoreProvider.deleteProfileRunDataStore(profileTableJobEntity.getProfileJobId(), false);
                }
            }

            if (deleted) {
                profilerRuntimePersistenceManager.updateRuntimeEntity(profileRuntimeEntityId, "indexExist", false);
            }
        }
    }


    /**
     * Reads purgeIndexLimit through its string form. If the map or the option is missing, or the
     * option manager throws ProfilingException, the limit stays 0.
     */
    private int getConfiguredThreshold() {
        int threshold = 0;

        try {
            Map optionsMap = profilerOptionManager.getProfilingOptions();
            if (optionsMap != null && optionsMap.get("purgeIndexLimit") != null) {
                threshold = Integer.parseInt(optionsMap.get("purgeIndexLimit").toString());
            }
        } catch (ProfilingException e) {
            e.printStackTrace();
        }
        return threshold;
    }

    /**
     * Counts only the runs that have indexExist set; a null or empty list gives 0.
     */
    private int getSizeOfIndexedProfileEntities(List<ProfileRuntimeEntity> entities) {
        int size = 0;
        if (entities != null && entities.size() > 0) {
            for (ProfileRuntimeEntity entity : entities) {
                if (entity.isIndexExist()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Takes the next run id from the persistence sequence that initialize restores and records the
     * current user and the current time. The run starts as SUBMITTED, so
     * checkIfProfilingInProgress rejects another submission of the same profile.
     */
    private ProfileRuntimeEntity createProfileRuntimeEntity(ProfileEntity profileEntity) {

        ProfileRuntimeEntity profileRuntimeEntity = new ProfileRuntimeEntity();
        profileRuntimeEntity.setProfileRunId(profilerRuntimePersistenceManager.getNextSequenceNumber());
        profileRuntimeEntity.setProfileConfiguration(profileEntity);
        profileRuntimeEntity.setStartTime(new Date().getTime());
        profileRuntimeEntity.setSubmittedByUserId(productSecurityManager.getCurrentLoggedInUsername());
        profileRuntimeEntity.setStatus(ProfileRunStatus.SUBMITTED.name());
        profileRuntimeEntity.setIndexVersion(SPECTRUM_VERSION);

        return profileRuntimeEntity;
    }

    /**
     * Rejects the submission when any earlier run of the same profile id is IN_PROGRESS, SUBMITTED
     * or QUEUED; COMPLETED, ERROR and CANCELLED runs do not block. valueOf throws
     * IllegalArgumentException for a stored status that is not a constant name.
     */
    private void checkIfProfilingInProgress(ProfileEntity profileEntity)
            throws ProfilerRuntimeException {

        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager
                .getProfileRuntimeEntities(Collections.singletonList(profileEntity.getProfileId()));

        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
            if (ProfileRunStatus.IN_PROGRESS == ProfileRunStatus.valueOf(profileRuntimeEntity
                    .getStatus()) ||
                    ProfileRunStatus.SUBMITTED == ProfileRunStatus.valueOf(profileRuntimeEntity
                            .getStatus()) ||
                    ProfileRunStatus.QUEUED == ProfileRunStatus.valueOf(profileRuntimeEntity
                            .getStatus())) {
                throw new ProfilerRuntimeException(
                        "Profiling for profile name " + profileEntity.getName() + " is already in progress.");
            }
        }
    }


    /**
     * Uses the maxRuns option, parsed from its string form, when it is set, and otherwise
     * MAX_RUNS_DEFAULT_VALUE. A ProfilingException also falls back to the default.
     */
    private int getExecutorCount() {

        int executorCount = ProfilerOptionManagerImpl.MAX_RUNS_DEFAULT_VALUE;
        try {
            Object maxRuns = profilerOptionManager.getProfilingOption("maxRuns");
            if (null != maxRuns) {

                executorCount = Integer.parseInt(maxRuns.toString());
            }
        } catch (ProfilingException e) {
            e.printStackTrace();
        }

        return executorCount;
    }


    // DI Setters
    public void setProfilerOptionManager(ProfilerOptionManager profilerOptionManager) {
        this.profilerOptionManager = profilerOptionManager;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager
                                                             profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProfilerExecutor(ProfilerExecutor profilerExecutor) {
        this.profilerExecutor = profilerExecutor;
    }

    public void setProfilerStatusPublisher(ProfilerStatusPublisher profilerStatusPublisher) {
        this.profilerStatusPublisher = profilerStatusPublisher;
    }

    public void setMetadataIntegrationManager(MetadataIntegrationManager metadataIntegrationManager) {
        this.metadataIntegrationManager = metadataIntegrationManager;
    }

}
