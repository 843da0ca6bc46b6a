package com.pb.spectrum.profiling.config;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfileNotFoundException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;

/**
 * Other nodes reach the configuration node's implementation through this remote binding.
 * Point-to-point with async false, so each call blocks until a reply arrives.
 */
@RemoteManager(nodeType = NodeFilter.Configuration, beanName = "PROF.ProfilerConfigurationManager",
        destinationType = MessageType.PointToPoint, async = false)
public interface ProfilerConfigurationProvider {

    /**
     * Returns the profile configuration entity for the given profile configuration ID
     *
     * @param profileId The profile configuration ID
     * @return The profile configuration entity
     * @throws ProfileNotFoundException
     */
    ProfileEntity getProfileEntity(String profileId) throws ProfileNotFoundException;

    /**
     * Returns profile by name
     *
     * @param profileName The profile name
     * @return The profile configuration entity
     */
    ProfileEntity getProfileEntityByName(String profileName);

    /**
     * Returns profile info of a given profile for the given profile run
     *
     * @param profileId The profile configuration ID
     * @param profileRunId The profile run ID
     * @return The profile info
     * @throws ProfilingException
     */
    ProfileInfo getProfileInfo(String profileId, long profileRunId) throws ProfilingException;

}
