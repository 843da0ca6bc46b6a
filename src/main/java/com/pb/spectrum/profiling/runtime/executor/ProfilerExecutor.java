package com.pb.spectrum.profiling.runtime.executor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * Profiler Executor Interface definition.
 * Interface is annotated with RemoteManager annotation to indicate that
 * the bean implementing this be exposed as remote api on runtime nodes.
 */
@RemoteManager(beanName = "PROF.ProfilerExecutor",
    nodeType = NodeFilter.Runtime,
    destinationType = MessageType.PointToPoint,
    async = false)
public interface ProfilerExecutor {

    /**
     * Will queue up the task to be picked up by worker thread.
     * This function is non-blocking, and should exit quickly as possible.
     * It is up to the implementation to service the task asynchronously
     * against worker threads.
     */
    void submitTableProfile(ProfileExecutionTask profileExecutionTask);

    /**
     * Forgets the recorded deployment outcome for the store. Until a new deploy event arrives,
     * workers requeue tasks for that store instead of running them.
     */
    void clearModelStoreEntry(String modelStoreName);

}
