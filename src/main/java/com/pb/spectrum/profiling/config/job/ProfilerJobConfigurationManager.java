/*
 * Declares one lookup that returns a job, as a string, for a given profile id.
 */
package com.pb.spectrum.profiling.config.job;

public interface ProfilerJobConfigurationManager {
    public String getJob(String profileId);
}
