/*
 * Contract for creating, listing, fetching, updating and deleting stored profiles. Its
 * @RemoteManager settings name the bean PROF.ProfilerPersistenceManager, target configuration
 * nodes, and use point-to-point messaging with async set to false.
 */
package com.pb.spectrum.profiling.config.persistence;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;

import java.util.List;

@RemoteManager(beanName = "PROF.ProfilerPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface ProfilerConfigurationPersistenceManager {

    /**
     * Returns the stored entity, which may differ from the argument that was passed in.
     */
    ProfileEntity createProfile(ProfileEntity profileEntity) throws ProfilingPersistenceException;

    List<ProfileEntity> fetchAllProfiles();

    void deleteProfile(String id);

    ProfileEntity getProfile(String profileId);

    /**
     * Looks a profile up by its name rather than by its id.
     */
    ProfileEntity getProfileByName(String profileName);

    void update(ProfileEntity configuration);
}
