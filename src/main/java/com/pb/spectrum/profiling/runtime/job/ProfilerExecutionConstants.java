/*
 * Shared names and keys for profile job execution: job and template names, dataflow option keys
 * that ProfilerExecutionHelper writes into each task's option map, sampler configuration keys it
 * reads, and the default row limit.
 */
package com.pb.spectrum.profiling.runtime.job;

public class ProfilerExecutionConstants {
	public static final String PROFILER_MODEL_JOB_NAME = "ProfilerJobInternal";
	public static final String PROFILER_FILE_JOB_NAME = "FileProfilerJobInternal";

	/**
	 * Derived by suffix, giving ProfilerJobInternal.df and FileProfilerJobInternal.df, so renaming
	 * a job name renames its template as well.
	 */
	public static final String PROFILER_MODEL_JOB_TEMPLATE_NAME = PROFILER_MODEL_JOB_NAME + ".df";
	public static final String PROFILER_FILE_JOB_TEMPLATE_NAME = PROFILER_FILE_JOB_NAME + ".df";

	public static final String PROFILER_CONNECTION_NAME = "Connection";
	public static final String PROFILER_STAGE_RULES = "profile_rules";
	public static final String PROFILER_TABLE_RUN_ID_KEY = "profile_table_run_id";
	public static final String PROFILER_DATA_FLOW_FIELDS = "internal_fields";
	public static final String PROFILER_THREADS_PER_JOB = "threads_per_job";
	public static final String PROFILER_READ_DB_MODELSTORE_NAME = "modelstore";
	/**
	 * Starting value of ProfilerExecutionHelper.samplingLimit, kept when the sampler gives no
	 * count.
	 */
	public static final int DEFAULT_LIMIT = 10000;
	public static final String MAX_ROWS = "maxRows";
	public static final String SAMPLING_COUNT_KEY = "count";
	public static final String SAMPLING_RANDOM_KEY = "random";
	public static final String SQL_STATEMENT_KEY = "sqlStatement";

	public static final String RFF_STAGE_NAME = "Read from File";
	public static final String FILE_OPTIONS_URL = "fileURL";
	public static final String FILE_OPTIONS_SCHEMA_LOCATION = "fileSchemaLocation";
	public static final String SERVER_TEMP_DIR = "g1.server.tmp.dir";
}
