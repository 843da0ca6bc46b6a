package com.pb.spectrum.profiling.runtime.executor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * Published to every runtime node, so each node's bean registered as PROF.ProfilerExecutor
 * receives every call, not just one node.
 */
@RemoteManager(beanName = "PROF.ProfilerExecutor", nodeType = NodeFilter.Runtime, destinationType = MessageType.PublishSubscribe, async = false)
public interface ProfilerStatusPublisher {

    /**
     * Published to every ProfileExecutor instance so that each one restarts its worker threads.
     * 
     * @param executorCount
     *            The number of worker threads to run
     */
    void refresh(int executorCount);

    /**
     * Cancels a profile which is under run.
     * @param profileRunId profileRunId
     * @param comment comment
     */
    void cancelProfile(long profileRunId, String comment);
}
