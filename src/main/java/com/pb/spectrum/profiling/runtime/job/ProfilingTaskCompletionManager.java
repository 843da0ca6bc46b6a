/*
 * Callback notified with a profile's status once its profiling task finishes.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.profiling.common.ProfilingException;

public interface ProfilingTaskCompletionManager {

    void onComplete(ProfileStatus profileStatus) throws ProfilingException;
}
