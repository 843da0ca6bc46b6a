/*
 * Contract for storing, fetching by name, and single-field updating of ProfilerOption entities;
 * create and fetch may throw ProfilingPersistenceException, update declares no checked exception.
 */
package com.pb.spectrum.profiling.options.persistence;

import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;

public interface ProfilerOptionPersistenceManager {
    void createOption(ProfilerOption profilerOption) throws ProfilingPersistenceException;
    ProfilerOption getProfilerOption(String optionName) throws ProfilingPersistenceException;
    void update(String optionName,String fieldName, Object value);
}
