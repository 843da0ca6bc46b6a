package com.pb.spectrum.profiling.config;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;

import java.util.List;

/**
 * Interface to manage Profiler Configuration Entities
 */
public interface ProfilerConfigurationManager extends ProfilerConfigurationProvider {

    /**
     * Creates a new profile configuration
     *
     * @param profileEntity The new profile entity to be created
     * @return The profile ID of newly created profile configuration
     * @throws ProfilingException
     */
    String createProfile(ProfileEntity profileEntity) throws ProfilingException;

    /**
     * Deletes a profile configuration
     *
     * @param profileId The profileId of the profile entity to delete
     */
    void deleteProfile(String profileId) throws ProfilingException;

    /**
     * Returns profile info of a given profile, based on its latest run
     *
     * @param profileId The profile configuration ID
     * @return The profile info
     * @throws ProfilingException
     */
    ProfileInfo getProfileInfo(String profileId) throws ProfilingException;

    /**
     * Returns the list of profile configuration entities
     *
     * @return The list of profile configuration entities
     * @throws ProfilingException
     */
    List<ProfileEntity> listProfiles() throws ProfilingException;

    /**
     * @return The profile infos of all readable profiles
     */
    List<ProfileInfo> listProfileInfos();

    /**
     * Updates an existing profile configuration
     *
     * @param profileEntity The new profile
     * @throws ProfilingException
     */
    void updateProfile(ProfileEntity profileEntity) throws ProfilingException;
}
