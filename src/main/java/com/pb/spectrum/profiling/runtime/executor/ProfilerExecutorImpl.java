/*
 * Runs queued table-profiling tasks on a fixed pool of worker threads and routes all of their
 * status reports through one extra thread. submitTableProfile only appends to an unbounded queue
 * that every ProfilerQueueProcessor takes from. The processors push status records into a small
 * bounded queue, and ProfileStatusUpdateProcessor drains that queue into the run configuration
 * provider. Model store deploy events fill a shared map that processors check before starting
 * non-file jobs. initialize must run after the setters, because it uses the event and option
 * managers and creates the queue that submitTableProfile needs.
 */
package com.pb.spectrum.profiling.runtime.executor;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.metadata.integration.api.model.ModelStoreDeployEvent;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.options.ProfilerOptionManager;
import com.pb.spectrum.profiling.options.ProfilerOptionManagerImpl;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Profiler executor.
 */
public class ProfilerExecutorImpl implements ProfilerExecutor, ProfilerStatusPublisher, ProductEventListener {

    /**
     * Holds executorCount + 1 threads, one for the status thread and one for each queue processor;
     * it is replaced on every refresh.
     */
    private ExecutorService profilingExecutors;
    private ProductJobExecutor productJobExecutor;
    private ProfilerOptionManager profilerOptionManager;
    private ProfileRunConfigurationProvider profileRunConfigurationProvider;
    /**
     * Created on the first refresh and kept afterwards, so every generation of processors takes
     * from the same queue.
     */
    private LinkedBlockingQueue<ProfileExecutionTask> profilerTasks;
    /**
     * Maps a model store name to its deploy outcome: TRUE means success, FALSE means error, and a
     * missing entry means no event has arrived yet.
     */
    private Map<String, Boolean> modelStoreDeploymentStatusMap = new ConcurrentHashMap<>();
    /**
     * Holds at most 3 records, so a processor's put blocks until the status thread has drained
     * room; a new queue is created on every refresh.
     */
    private BlockingQueue<ProfileRunStatusDetails> profileStatusUpdateTasks;
    /**
     * Lists the processors of the current pool so cancelProfile can reach the jobs they are
     * running.
     */
    private List<ProfilerQueueProcessor> processorList;
    private ProductEventManager productEventManager;

    private Log log = LogFactory.getLog(this.getClass());

    public void setProductEventManager( ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    /**
     * Sets the executor used to start and monitor profiling jobs.
     */
    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    public void setProfileRunConfigurationProvider(ProfileRunConfigurationProvider profileRunConfigurationProvider) {
        this.profileRunConfigurationProvider = profileRunConfigurationProvider;
    }

    /**
     * Sets the option manager used to query for various profiling options.
     */
    public void setProfilerOptionManager(ProfilerOptionManager profilerOptionManager) {
        this.profilerOptionManager = profilerOptionManager;
    }

    /**
     * Registers for model store deploy events and starts the worker threads.
     */
    public void initialize() {
        productEventManager.registerListener(ModelStoreDeployEvent.class, this);

        // A non-null maxRuns option replaces the default through its string form; for example, 4
        // gives four queue processors and a five-thread pool. Only ProfilingException is caught,
        // so a value that is not an integer string throws NumberFormatException out of initialize.
        int executorCount = ProfilerOptionManagerImpl.MAX_RUNS_DEFAULT_VALUE;
        try {
            Object maxRuns = profilerOptionManager.getProfilingOption("maxRuns");
            if (null != maxRuns) executorCount = Integer.parseInt(maxRuns.toString());
        } catch (ProfilingException e) {
            e.printStackTrace();
        }


        //create a simple fixed size thread pool
        refresh(executorCount);

    }

    @Override
    public synchronized void refresh(int executorCount) {
        // Shutting down the old pool interrupts its processors and its status thread, which leave
        // their loops on InterruptedException before the new pool starts.
        destroy();

        // The extra thread runs the ProfileStatusUpdateProcessor submitted below, so status
        // forwarding never takes a worker slot.
        profilingExecutors = Executors.newFixedThreadPool(executorCount + 1);
        processorList = new ArrayList<>();
        // tasks still waiting in the queue are kept for the new workers
        if (null == profilerTasks) {
            profilerTasks = new LinkedBlockingQueue<ProfileExecutionTask>();
        }
        profileStatusUpdateTasks = new LinkedBlockingQueue<ProfileRunStatusDetails>(3);

        profilingExecutors.submit(new ProfileStatusUpdateProcessor());

        // Every processor shares the task queue, the status queue and the deploy map, but each
        // keeps its own map of running jobs.
        for (int i = 0; i < executorCount; i++) {
            ProfilerQueueProcessor queueProcessor = new ProfilerQueueProcessor(profilerTasks, productJobExecutor, profileStatusUpdateTasks, modelStoreDeploymentStatusMap);
            processorList.add(queueProcessor);
            profilingExecutors.submit(queueProcessor);
        }
    }

    @Override
    public void submitTableProfile(ProfileExecutionTask profileExecutionTask) {
        // Adding to the unbounded queue does not block. It relies on refresh having created
        // profilerTasks.
        profilerTasks.add(profileExecutionTask);
    }

    @Override
    public void clearModelStoreEntry(String modelStoreName) {
        // Once the entry is gone, later non-file tasks for this store are requeued until a new
        // deploy event records an outcome.
        modelStoreDeploymentStatusMap.remove(modelStoreName);
    }

    @Override
    public void cancelProfile(long profileRunId, String cancelMessage) {

        //First remove cancelled task from the queue if exist
        Iterator<ProfileExecutionTask> profileExecutionTaskIterator = profilerTasks.iterator();
        while (profileExecutionTaskIterator.hasNext()) {
            ProfileExecutionTask profileExecutionTask = profileExecutionTaskIterator.next();
            if (profileExecutionTask.getProfileRunId() == profileRunId) {
                profileExecutionTaskIterator.remove();
                ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
                profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
                profileRunStatusDetails.setStatus(ProfileRunStatus.CANCELLED.name());
                profileRunStatusDetails.setComments(cancelMessage);
                profileRunConfigurationProvider.updateTableJobStatus(profileRunStatusDetails);
            }
        }

        //Now check if it is in processing and cancel it
        for (ProfilerQueueProcessor profilerQueueProcessor : processorList) {
            profilerQueueProcessor.cancel(profileRunId, cancelMessage);
        }

    }

    /**
     * Shuts down the worker threads.
     */
    public void destroy() {
        if (null != profilingExecutors) {
            // The task queue is separate from the pool, so tasks that have not been taken yet
            // survive shutdown.
            profilingExecutors.shutdownNow();
        }
    }

    public void handleEvent(Serializable event) {
        if (event instanceof ModelStoreDeployEvent) {
            ModelStoreDeployEvent deployEvent = (ModelStoreDeployEvent) event;
            // Every deploy status other than Error is recorded as success.
            if (deployEvent.getStatus() == ModelStoreDeployEvent.DeployStatus.Error) {
                modelStoreDeploymentStatusMap.put(deployEvent.getModelStoreName(), Boolean.FALSE);
            } else {
                modelStoreDeploymentStatusMap.put(deployEvent.getModelStoreName(), Boolean.TRUE);
            }
        }
    }

    @SecuredRunnable
    private class ProfileStatusUpdateProcessor implements Runnable {

        @Override
        public void run() {

            while (true) {
                try {
                    ProfileRunStatusDetails profileRunStatusDetails = profileStatusUpdateTasks.take();
                    profileRunConfigurationProvider.updateTableJobStatus(profileRunStatusDetails);
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    log.error("Profiling Status update Processor with thread name " + Thread.currentThread().getName() + " is stopped. Exception: " + t.getMessage());
                }

            }
        }
    }
}
