package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.io.IOException;

/**
 * Runs profiles. A run is addressed by the long id returned from configureAndRunProfile, which the
 * status, cancel and delete methods take.
 */
public interface ProfilerExecutionManager {

    /**
     * Entry point for profiler execution
     *
     * @param profileEntity profileEntity
     * @return run-id
     * @throws ProfilerRuntimeException ProfilerRuntimeException
     * @throws IOException IOException
     */
    long configureAndRunProfile(ProfileEntity profileEntity) throws ProfilerRuntimeException, IOException;

    /**
     * This method returns the overall status of a profile
     * 
     * @param profileRunId -
     *            The profile run id
     * @return ProfileExecutionResponse
     * @throws ProfilerRuntimeException ProfilerRuntimeException
     */
    ProfileExecutionResponse getProfileStatus(long profileRunId) throws ProfilerRuntimeException;
    
    /**
     * This method cancels the profile for the particular profile run id.
     * 
     * @param profileRunId -
     *            The profile run id
     * @param comment -
     *            The comment for the action performed
     */
    void cancelProfileRun(long profileRunId, String comment);

    /**
     * Deletes all stores of the given profile run.
     * @param profileRunId profileRunId
     */
    void deleteAllStoresForProfileRun(long profileRunId);

    /**
     * Registers the completion manager that keeps track of the profiling tasks.
     * @param completionManager completionManager
     */
    void registerCompletionManager(ProfilingTaskCompletionManager completionManager);

}
