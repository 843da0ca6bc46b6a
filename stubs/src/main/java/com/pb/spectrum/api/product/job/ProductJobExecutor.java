// Stand-in for the Spectrum dataflow engine: runs the profiling dataflows on their own threads and reports their state.
package com.pb.spectrum.api.product.job;

import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProvider;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductJobExecutor {

    private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "dataflow-job");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, DataflowJob> jobs = new ConcurrentHashMap<>();
    private ModelIntegrator modelIntegrator;
    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;
    private StatisticsManager statisticsManager;
    private RulesDeploymentProvider rulesDeploymentProvider;

    public void setModelIntegrator(ModelIntegrator modelIntegrator) {
        this.modelIntegrator = modelIntegrator;
    }

    public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory) {
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager = statisticsManager;
    }

    public void setRulesDeploymentProvider(RulesDeploymentProvider rulesDeploymentProvider) {
        this.rulesDeploymentProvider = rulesDeploymentProvider;
    }

    public String startJob(String jobName, String jobContent, Map<String, String> options, Map<String, String> locations,
                           Map<String, String> schemaLocations) throws ProductJobExecutorException {
        DataflowJob job = new DataflowJob(jobName, DataflowJob.parseStages(jobName, jobContent), copy(options), copy(locations), copy(schemaLocations),
                modelIntegrator, profilingDataStoreClientFactory, statisticsManager, rulesDeploymentProvider);
        String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, job);
        job.start(executorService);
        return jobId;
    }

    public ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException {
        return job(jobId).state();
    }

    public void cancelJob(String jobId, String comment) throws ProductJobExecutorException {
        job(jobId).cancel(comment);
    }

    public void deleteExecutionState(String jobId) throws ProductJobExecutorException {
        job(jobId);
        jobs.remove(jobId);
    }

    private DataflowJob job(String jobId) throws ProductJobExecutorException {
        DataflowJob job = null == jobId ? null : jobs.get(jobId);
        if (null == job) {
            throw new ProductJobExecutorException("Unknown job id: " + jobId);
        }
        return job;
    }

    private static Map<String, String> copy(Map<String, String> map) {
        return null == map ? new HashMap<>() : new HashMap<>(map);
    }
}
