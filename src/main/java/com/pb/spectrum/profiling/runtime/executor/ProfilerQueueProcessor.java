/*
 * Runs a worker loop that takes profiling tasks from the shared queue, starts each one as a
 * dataflow job through ProductJobExecutor, and polls it until it ends, handling one job at a time.
 * File sources use the file profiler dataflow with a generated XML schema; other sources use the
 * general profiler dataflow, but only after their model store has a recorded deploy outcome. Every
 * progress and outcome record goes to the shared bounded status queue through sendStatusUpdate.
 * Both dataflow definitions are read once per class from classpath resources into a static map.
 * runningTaskByJobIds exposes the current job so cancel, called from another thread, can find it.
 */
package com.pb.spectrum.profiling.runtime.executor;

import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchema;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchemaField;
import com.pb.spectrum.iosdk.datasource.util.SeparatorUtil;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.api.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Profiler job has been submitted to RUN(without waiting for result), and monitored separately.
 */

@SecuredRunnable
public class ProfilerQueueProcessor implements Runnable {

    /**
     * Each job name serves both as a key into jobContentByName and as the name passed to startJob,
     * and is paired with the .df resource read when the class loads.
     */
    private static final String FILE_PROFILER_JOB_NAME = "FileProfilerJobInternal";
    private static final String FILE_PROFILER_JOB_RESOURCE = "FileProfilerJobInternal.df";
    private static final String PROFILER_JOB_NAME = "ProfilerJobInternal";
    private static final String PROFILER_JOB_RESOURCE = "ProfilerJobInternal.df";
    /**
     * Key under which createFileSchema writes the schema file's path back into the table's file
     * options.
     */
    private static final String OPT_FILE_SCHEMA_LOCATION = "fileSchemaLocation";

    private ProductJobExecutor productJobExecutor;
    private LinkedBlockingQueue<ProfileExecutionTask> profilerTasks;
    private Map<String, Boolean> modelStoreDeploymentStatusMap;

    /**
     * Wait in milliseconds between status polls of a running job.
     */
    private static final int SLEEP_TIME = 2000;

    /**
     * Written only by the static initializer and only read by name afterwards.
     */
    private static Map<String, String> jobContentByName = new HashMap<>();

    /**
     * Only run puts entries, and it removes each one before taking the next task, so this map
     * holds at most one job; it is concurrent because cancel reads it from another thread.
     */
    private Map<String, ProfileExecutionTask> runningTaskByJobIds = new ConcurrentHashMap<>();
    private BlockingQueue<ProfileRunStatusDetails> profileStatusUpdateTasks;

    private Log log = LogFactory.getLog(this.getClass());

    static {
        setupProfilerJobs(FILE_PROFILER_JOB_NAME, FILE_PROFILER_JOB_RESOURCE);
        setupProfilerJobs(PROFILER_JOB_NAME, PROFILER_JOB_RESOURCE);
    }

    private static void setupProfilerJobs(String jobName, String jobTemplateName) {
        // Lines are joined without separators, so the stored definition is the resource text with
        // its line breaks removed. An IOException is printed and leaves no entry for that job
        // name.
        try (InputStream profilerJobInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(jobTemplateName)) {
            StringBuilder content = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(profilerJobInputStream))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }
            }

            jobContentByName.put(jobName, content.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    ProfilerQueueProcessor(LinkedBlockingQueue<ProfileExecutionTask> profilerTasks, ProductJobExecutor productJobExecutor, BlockingQueue<ProfileRunStatusDetails> profileStatusUpdateTasks, Map<String,Boolean> modelStoreDeploymentStatusMap) {
        this.profilerTasks = profilerTasks;
        this.productJobExecutor = productJobExecutor;
        this.profileStatusUpdateTasks = profileStatusUpdateTasks;
        this.modelStoreDeploymentStatusMap = modelStoreDeploymentStatusMap;
    }

    @Override
    public void run() {

        while (true) {
            try {
                // Blocks until a task is available; an interrupt here ends the worker through the
                // catch below.
                ProfileExecutionTask profileExecutionTask = profilerTasks.take();
                log.debug("STARTED profiling task for table: " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ", Thread name: " + Thread.currentThread().getName());

                String jobName;
                String jobContent;
                ProfileJobConfiguration profileJobConfiguration = profileExecutionTask.getProfileJobConfiguration();
                // Looks up the table's own options by table name in getFileNameToOptions; they
                // supply the file URL and the settings for the schema. Both location maps use the
                // same literal key and are set on the configuration before startJob reads them.
                if (profileJobConfiguration.getSourceConfig() instanceof FileSourceConfig) {
                    FileSourceConfig fileSourceConfig = (FileSourceConfig) profileJobConfiguration.getSourceConfig();
                        jobName = FILE_PROFILER_JOB_NAME;
                        jobContent = jobContentByName.get(jobName);

                        Map<String, String> locationMap = new HashMap<>();
                        locationMap.put("Read from File", fileSourceConfig.getFileNameToOptions().get(profileJobConfiguration.getTable().getName()).get("fileURL"));

                        Map<String, String> locationSchemaMap = new HashMap<>();
                        // Besides returning the "file:" location, createFileSchema writes the
                        // plain schema path into this same options map.
                        String fileSchemaLocation = createFileSchema(profileJobConfiguration.getTable(), fileSourceConfig.getFileNameToOptions().get(profileJobConfiguration.getTable().getName()));
                        locationSchemaMap.put("Read from File", fileSchemaLocation);

                        profileJobConfiguration.setLocationsMap(locationMap);
                        profileJobConfiguration.setLocationsSchemaMap(locationSchemaMap);
                } else {
                    jobName = PROFILER_JOB_NAME;
                    jobContent = jobContentByName.get(jobName);

                    Boolean deploymentSuccessful = modelStoreDeploymentStatusMap.get(profileJobConfiguration.getModelStoreName());
                    if(null == deploymentSuccessful){
                        // Model store deployment not reported yet; requeue the task
                        profilerTasks.add(profileExecutionTask);
                        // The task goes to the tail of the queue, and every task ahead of it is
                        // taken before it is tried again.
                        continue;
                    }else{
                        // A FALSE outcome reports ERROR and drops the task without requeueing it.
                        if(!deploymentSuccessful){
                            ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
                            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
                            profileRunStatusDetails.setStatus(ProfileRunStatus.ERROR.name());
                            profileRunStatusDetails.setComments("Table " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ": "
                                + "Model Store deployment failed");
                            sendStatusUpdate(profileRunStatusDetails);
                            continue;
                        }
                    }

                }

                // A null jobId means startJob failed and ERROR has already been sent, so there is
                // nothing to monitor.
                String jobId = initiateProfilingJob(profileExecutionTask, profileJobConfiguration, jobName, jobContent);
                if (null != jobId) {
                    // The job is registered only while it is being monitored, so cancel can reach
                    // it, and it is removed after monitoring and cleanup finish.
                    runningTaskByJobIds.put(jobId, profileExecutionTask);
                    monitorProfilingJob(jobId, profileExecutionTask);
                    runningTaskByJobIds.remove(jobId);
                }

                log.debug("COMPLETED profiling task for table: " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ", Thread name: " + Thread.currentThread().getName());
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                log.error("Profiling Queue Processor with thread name " + Thread.currentThread().getName() + " is stopped. Exception:" + t.getMessage());
            }

        }
    }

    /**
     * put blocks while the 3-slot queue is full. On interrupt the flag is restored, the record is
     * lost and false is returned; handleJobStatus passes that result on as its stop signal.
     */
    private boolean sendStatusUpdate(ProfileRunStatusDetails profileRunStatusDetails) {
        try {
            profileStatusUpdateTasks.put(profileRunStatusDetails);
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return false;
    }

    /**
     * Polls every SLEEP_TIME ms until a terminal status is queued, the state lookup fails
     * (reported as ERROR), or the thread is interrupted; every path ends in cleanup.
     */
    private void monitorProfilingJob(String jobId, ProfileExecutionTask profileExecutionTask) {

        while (true) {
            ProductJobExecutionStatus productJobExecutionStatus;
            try {
                productJobExecutionStatus = productJobExecutor.getExecutionState(jobId);
            } catch (ProductJobExecutorException e) {
                ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
                profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
                profileRunStatusDetails.setStatus(ProfileRunStatus.ERROR.name());
                profileRunStatusDetails.setComments("Table " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ": " + e.getMessage());
                sendStatusUpdate(profileRunStatusDetails);
                e.printStackTrace();
                break;
            }
            // True only when a terminal status was queued. An interrupted put returns false, but
            // the restored interrupt flag makes the following sleep throw, so monitoring still
            // stops.
            boolean status = handleJobStatus(profileExecutionTask, productJobExecutionStatus);
            if (status) {
                break;
            }

            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }

        //Clean up code here
        cleanup(jobId, profileExecutionTask);
    }

    private void cleanup(String jobId, ProfileExecutionTask profileExecutionTask) {

        try {
            // Deletes the job's stored execution state from the executor once monitoring ends; a
            // failure is only printed.
            productJobExecutor.deleteExecutionState(jobId);
        } catch (ProductJobExecutorException e) {
            e.printStackTrace();
        }
    }

    private boolean handleJobStatus(ProfileExecutionTask profileExecutionTask, ProductJobExecutionStatus productJobExecutionStatus) {
        // Every poll sends a records-processed record first, so a terminal poll produces two
        // records: progress, then the outcome.
        long recordsProcessed = productJobExecutionStatus.getRecordsProcessed();

        //record processed update
        ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
        profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
        profileRunStatusDetails.setRecordsProcessed(recordsProcessed);
        sendStatusUpdate(profileRunStatusDetails);

        // Status strings are matched exactly in lowercase; any other value, including null,
        // returns false and polling continues.
        if ("failed".equals(productJobExecutionStatus.getStatus())) {
            profileRunStatusDetails = new ProfileRunStatusDetails();
            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
            profileRunStatusDetails.setStatus(ProfileRunStatus.ERROR.name());
            profileRunStatusDetails.setRecordsProcessed(recordsProcessed);
            profileRunStatusDetails.setComments("Table " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ": " + productJobExecutionStatus.getComments());
            return sendStatusUpdate(profileRunStatusDetails);
        } else if ("cancelled".equals(productJobExecutionStatus.getStatus())) {
            profileRunStatusDetails = new ProfileRunStatusDetails();
            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
            profileRunStatusDetails.setStatus(ProfileRunStatus.CANCELLED.name());
            profileRunStatusDetails.setRecordsProcessed(recordsProcessed);
            profileRunStatusDetails.setComments("Table " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ": " + productJobExecutionStatus.getComments());
            return sendStatusUpdate(profileRunStatusDetails);
        } else if ("succeeded".equals(productJobExecutionStatus.getStatus())) {
            // A successful job is reported COMPLETED with its final record count and no comment.
            profileRunStatusDetails = new ProfileRunStatusDetails();
            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
            profileRunStatusDetails.setStatus(ProfileRunStatus.COMPLETED.name());
            profileRunStatusDetails.setRecordsProcessed(recordsProcessed);
            return sendStatusUpdate(profileRunStatusDetails);
        }
        return false;

    }

    private String initiateProfilingJob(ProfileExecutionTask profileExecutionTask, ProfileJobConfiguration profileJobConfiguration, String jobName, String jobContent) {
        try {
            // startJob returns a job id without waiting for the job; IN_PROGRESS is queued with
            // that id before it is returned.
            String jobID = productJobExecutor.startJob(jobName, jobContent, profileExecutionTask.getDataFlowOptions(), profileJobConfiguration.getLocationsMap(), profileJobConfiguration.getLocationsSchemaMap());
            ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
            profileRunStatusDetails.setStatus(ProfileRunStatus.IN_PROGRESS.name());
            profileRunStatusDetails.setJobId(jobID);
            sendStatusUpdate(profileRunStatusDetails);
            return jobID;
        } catch (ProductJobExecutorException e) {
            ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
            profileRunStatusDetails.setTableRuntimeId(profileExecutionTask.getTableRuntimeId());
            profileRunStatusDetails.setStatus(ProfileRunStatus.ERROR.name());
            profileRunStatusDetails.setComments("Table " + profileExecutionTask.getProfileJobConfiguration().getTable().getName() + ": " + e.getMessage());
            sendStatusUpdate(profileRunStatusDetails);
        }
        return null;
    }

    /**
     * Called by cancelProfile on another thread for every processor. CANCELLED is queued in
     * finally, so it is sent even when cancelJob throws; the monitoring loop may later send the
     * job's own terminal status as well.
     */
    public void cancel(long profileRunId, String cancelMessage) {
        for (Map.Entry<String, ProfileExecutionTask> runningTaskByJobIdEntry : runningTaskByJobIds.entrySet()) {
            if (runningTaskByJobIdEntry.getValue().getProfileRunId() == profileRunId) {
                try {
                    productJobExecutor.cancelJob(runningTaskByJobIdEntry.getKey(), cancelMessage);
                } catch (ProductJobExecutorException e) {
                    e.printStackTrace();
                }finally{
                    ProfileRunStatusDetails profileRunStatusDetails = new ProfileRunStatusDetails();
                    profileRunStatusDetails.setTableRuntimeId(runningTaskByJobIdEntry.getValue().getTableRuntimeId());
                    profileRunStatusDetails.setStatus(ProfileRunStatus.CANCELLED.name());
                    profileRunStatusDetails.setComments(cancelMessage);
                    sendStatusUpdate(profileRunStatusDetails);

                }
            }
        }
    }

    /**
     * Builds the column list in table order with 1-based positions; for example, columns id and
     * name become positions 1 and 2. The line separator is passed through as given, while the
     * field separator and text qualifier are converted to hex codes. Boolean.valueOf treats only
     * "true", in any case, as a header. Column counts are enforced, and rows with extra columns
     * count as malformed.
     */
    private String createFileSchema(Table table, Map<String, String> fileSettings) {
        OverrideFileSchema overrideFileSchema = new OverrideFileSchema();
        // recordType must be present, since toLowerCase is called on it directly.
        overrideFileSchema.setType(fileSettings.get("recordType").toLowerCase());
        overrideFileSchema.setEncoding(fileSettings.get("encoding"));
        overrideFileSchema.setFieldSeparator("custom");
        overrideFileSchema.setCustomFieldSeparator(getFieldSeparatorHexCode(fileSettings));
        overrideFileSchema.setLineSeparator("custom");
        overrideFileSchema.setCustomLineSeparator(fileSettings.get("recordSeparator"));
        overrideFileSchema.setTextQualifier("custom");
        overrideFileSchema.setCustomTextQualifier(getTextQualifierHexCode(fileSettings));
        overrideFileSchema.setHasHeader(Boolean.valueOf(fileSettings.get("firstRowAsHeader")));
        overrideFileSchema.setEnforceColumnCount(true);
        overrideFileSchema.setMoreColumnsThanDefinedAsMalformed(true);
        List<OverrideFileSchemaField> fields = overrideFileSchema.getFields();
        int position = 1;
        for (Field column : table.getColumns()) {
            OverrideFileSchemaField field = new OverrideFileSchemaField();
            field.setName(column.getName());
            field.setType(column.getType());
            field.setPosition(position++);
            fields.add(field);
        }
        File file = null;
        try {
            String tmpdir = System.getProperties().getProperty("g1.server.tmp.dir");
            // The file is named from the g1.server.tmp.dir property, the table name and a random
            // UUID; for a table named orders it is FileProfiling-ordersSchema-<uuid>.xml, so
            // concurrent runs on the same table do not collide.
            file = new File(tmpdir + "/FileProfiling-" + table.getName() + "Schema-" + UUID.randomUUID().toString() + ".xml");
            // The schema is marshalled only into a newly created file; creation or marshalling
            // errors are logged, and the path is still used below.
            boolean created = file.createNewFile();
            if (created) {
                JAXBContext.newInstance(OverrideFileSchema.class)
                    .createMarshaller()
                    .marshal(overrideFileSchema, file);
            }
        } catch (JAXBException | IOException e) {
            log.error(e);
        }
        fileSettings.put(OPT_FILE_SCHEMA_LOCATION, file.getAbsolutePath());
        // Returns the absolute path with a "file:" prefix for the location schema map; the options
        // map receives the path without the prefix.
        return "file:" + file.getAbsolutePath();
    }

    private String getFieldSeparatorHexCode(Map<String, String> fileSettings) {
        // Only the first character of the delimiter is used, so "," and ",;" give the same code;
        // an empty delimiter throws StringIndexOutOfBoundsException.
        return SeparatorUtil.charToHex(fileSettings.get("delimiter").charAt(0));
    }

    private String getTextQualifierHexCode(Map<String, String> fileSettings) {
        String textQualifierHexCode = "";
        // Only a qualifier of exactly one character is converted; an empty or longer value yields
        // the empty string.
        if (fileSettings.get("textQualifier").length() == 1) {
            textQualifierHexCode = SeparatorUtil.charToHex(fileSettings.get("textQualifier").charAt(0));
        }
        return textQualifierHexCode;
    }
}
