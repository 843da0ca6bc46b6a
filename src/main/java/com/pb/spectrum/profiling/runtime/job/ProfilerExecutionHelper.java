/*
 * Turns one profile run into a list of per-table execution tasks. createProfileExecutionTasks
 * first reads the sampling count and random flag from the profile's sampler, then calls the
 * subclass's configureProfileExecutionTasks, which picks the tables and hands each to
 * configureAndRunPerTableJob. That method fills a dataflow option map (rules filtered for the
 * table as JSON, columns as JSON, threads per job), inserts a QUEUED table-run row and appends a
 * task carrying that row's id. The run id is fixed at construction, and sampling settings and the
 * task list are instance state shared by these steps.
 */
package com.pb.spectrum.profiling.runtime.job;

import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.DEFAULT_LIMIT;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.PROFILER_DATA_FLOW_FIELDS;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.PROFILER_STAGE_RULES;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.PROFILER_TABLE_RUN_ID_KEY;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.PROFILER_THREADS_PER_JOB;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.SAMPLING_COUNT_KEY;
import static com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants.SAMPLING_RANDOM_KEY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.MapObjectRuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.ServiceConfiguration;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.RuntimeSettings;
import com.pb.spectrum.profiling.config.sampling.Sampler;
import com.pb.spectrum.profiling.config.sampling.SamplerFactory;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfileExecutionTask;
import com.pb.spectrum.profiling.runtime.executor.ProfileJobConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ProfilerExecutionHelper {
	protected ProfileEntity profileEntity;
	protected ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
	/**
	 * Set before configureProfileExecutionTasks runs, because subclasses read it while building
	 * their options.
	 */
	int samplingLimit = DEFAULT_LIMIT;
	boolean fetchRandom = false;
	protected long profileRunId;
	/**
	 * Built from getClass, so a subclass instance logs under the subclass name.
	 */
	Log log = LogFactory.getLog(this.getClass());
	/**
	 * Getters, setters and creators are hidden and every field of any visibility is used, so the
	 * JSON written below mirrors the objects' fields rather than their accessors.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	/**
	 * Filled by configureAndRunPerTableJob and never cleared, so each call to
	 * createProfileExecutionTasks appends to this same list and returns it.
	 */
	private List<ProfileExecutionTask> profileExecutionTasks = new ArrayList<>();

	ProfilerExecutionHelper(long profileRunId, ProfileEntity profileEntity,
			ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		this.profileRunId = profileRunId;
		this.profileEntity = profileEntity;
		this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
	}

	public List<ProfileExecutionTask> createProfileExecutionTasks() throws ProfilerRuntimeException {
		try {
			// With no sampler both defaults stay: 10000 rows and no random fetch.
			Sampler sampler = SamplerFactory.getSamplerInstance(profileEntity.getSamplingConfiguration());
			if (null != sampler) {
				try {
					// A missing or blank count keeps the current limit; "500" gives 500, while an
					// unparseable value such as "all" lands in the catch and lifts the limit to
					// Integer.MAX_VALUE.
					if (null != sampler.getConfig(SAMPLING_COUNT_KEY)
							&& StringUtils.isNotBlank(sampler.getConfig(SAMPLING_COUNT_KEY))) {
						samplingLimit = Integer.parseInt(sampler.getConfig(SAMPLING_COUNT_KEY));
					}
				} catch (NumberFormatException ex) {
					samplingLimit = Integer.MAX_VALUE;
				}
				// Boolean.valueOf is true only for "true" in any letter case, so a present value
				// such as "yes" or "1" sets the flag to false.
				if (null != sampler.getConfig(SAMPLING_RANDOM_KEY)
						&& StringUtils.isNotBlank(String.valueOf(sampler.getConfig(SAMPLING_RANDOM_KEY)))) {
					fetchRandom = Boolean.valueOf(String.valueOf(sampler.getConfig(SAMPLING_RANDOM_KEY)));
				}
			}
			// Called after sampling is read, since subclass options use samplingLimit.
			configureProfileExecutionTasks();
		} catch (IOException e) {
			// Only IOException is wrapped here; a ProfilerRuntimeException from the subclass
			// passes through unchanged.
			log.error("Unable to create profile execution tasks", e);
			throw new ProfilerRuntimeException(e);
		}
		return profileExecutionTasks;
	}

	/**
	 * Implementations choose the tables and call configureAndRunPerTableJob once per table.
	 */
	protected abstract void configureProfileExecutionTasks() throws ProfilerRuntimeException;

	/**
	 * Prepares one table's task without starting it and returns whether a task was queued; on
	 * IOException or ProfilerRuntimeException it logs, marks the whole run ERROR with the
	 * exception message as its comments and returns false, so one failing table flags the run
	 * while callers carry on.
	 */
	boolean configureAndRunPerTableJob(String dataSourceName, String modelName, ModelType modelType,
			ProfileJobConfiguration profileJobConfiguration) {
		try {
			Map<String, String> dataFlowOptions = new HashMap<>();
			boolean toRun = populateDataFlowOptions(dataFlowOptions, profileJobConfiguration, modelName, modelType);
			if (toRun) {
				// The row is inserted only after the options are built, so a table whose
				// serialization fails leaves no table-run row; the id it returns links the
				// options, the task and the persisted row.
				ProfileRuntimeToTableEntity profileRuntimeToTableEntity = createProfileRuntimeToTableEntity(
						profileJobConfiguration.getTable(), dataSourceName);
				dataFlowOptions.put(PROFILER_TABLE_RUN_ID_KEY, profileRuntimeToTableEntity.getProfileTableRuntimeId());
				ProfileExecutionTask profileExecutionTask = new ProfileExecutionTask(dataFlowOptions,
						profileRuntimeToTableEntity.getProfileTableRuntimeId(), profileRunId, profileJobConfiguration);
				profileExecutionTasks.add(profileExecutionTask);
			}
			return toRun;
		} catch (IOException | ProfilerRuntimeException e) {
			log.error("Some issue occurred in setting up job for table " + profileJobConfiguration.getTable().getName(),
					e);
			profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status",
					ProfileRunStatus.ERROR.name());
			profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "comments", e.getMessage());
			return false;
		}
	}

	/**
	 * Base options shared by every source type; it always returns true, and an override may return
	 * false to have the table skipped without an error. A null RuntimeSettings would throw
	 * NullPointerException, which the caller's catch does not cover.
	 */
	protected boolean populateDataFlowOptions(Map<String, String> dataFlowOptions,
			ProfileJobConfiguration profileJobConfiguration, String modelName, ModelType modelType)
					throws IOException, ProfilerRuntimeException {
		Map<String, Map<String, RuleOptionValue>> applicableRules = getApplicableRules(
				profileJobConfiguration.getTable());
		TypeReference<Map<String, Map<String, RuleOptionValue>>> type = new TypeReference<Map<String, Map<String, RuleOptionValue>>>() {
		};
		// The writer uses the declared generic map type as the root type instead of the map's
		// runtime class.
		String rulesAsJSON = objectMapper.writerFor(type).writeValueAsString(applicableRules);
		dataFlowOptions.put(PROFILER_STAGE_RULES, rulesAsJSON);
		String internalFields = objectMapper.writeValueAsString(profileJobConfiguration.getTable().getColumns());
		dataFlowOptions.put(PROFILER_DATA_FLOW_FIELDS, internalFields);
		RuntimeSettings profilingRuntimeSettings = profileEntity.getRuntimeSettings();
		int threadsPerJob = profilingRuntimeSettings.getThreadCount();
		dataFlowOptions.put(PROFILER_THREADS_PER_JOB, String.valueOf(threadsPerJob));
		return true;
	}

	/**
	 * Forms a map of the rules applicable to the provided table. A rule with a
	 * selected-table option is kept only if that option matches the table name.
	 * A rule with a rule configuration is kept only with the service configuration
	 * whose file name matches the table name. All other rules are kept as they are.
	 * @param table table
	 * @return Map of rules.
	 */
	private Map<String, Map<String, RuleOptionValue>> getApplicableRules(Table table) {
		Map<String, Map<String, RuleOptionValue>> rules = profileEntity.getRules();
		Map<String, Map<String, RuleOptionValue>> applicableRules = new HashMap<>();
		// Example: for table orders with rules A {selectedTable: orders}, B {ruleconfiguration
		// listing files customers and orders} and C {neither option}, the result keeps A whole, B
		// trimmed to the orders entry, and C whole; for table customers, A is dropped.
		for (Map.Entry<String, Map<String, RuleOptionValue>> ruleEntry : rules.entrySet()) {
			Map<String, RuleOptionValue> ruleOptions = ruleEntry.getValue();

			RuleOptionValue selectedTableValue = ruleOptions.get("selectedTable");

			// A selectedTable option of any other type falls through to the ruleconfiguration
			// check.
			if (null != selectedTableValue && selectedTableValue instanceof StringRuleOptionValue) {
				String selectedTable = ((StringRuleOptionValue) selectedTableValue).getValue();

				if (selectedTable.equals(table.getName())) {
					applicableRules.put(ruleEntry.getKey(), ruleEntry.getValue());
				}
			} else {
				RuleOptionValue selectedMapobjectValue = ruleOptions.get("ruleconfiguration");
				if (null != selectedMapobjectValue && selectedMapobjectValue instanceof MapObjectRuleOptionValue) {
					Map<String, List<ServiceConfiguration>> config = (((MapObjectRuleOptionValue) selectedMapobjectValue)
							.getValue());
					// A ruleconfiguration without a serviceconfiguration list makes the loop below
					// throw NullPointerException.
					List<ServiceConfiguration> serviceconfigList = config.get("serviceconfiguration");
					// If no service configuration names this table, the rule is left out entirely.
					for (ServiceConfiguration serviceConfiguration : serviceconfigList) {
						if (serviceConfiguration.getFilename().equals(table.getName())) {
							// The trimmed rule holds only ruleconfiguration, so the rule's other
							// options are not passed on; the break keeps just the first matching
							// file.
							Map<String, RuleOptionValue> configMap = new HashMap<>();
							MapObjectRuleOptionValue mapObject = new MapObjectRuleOptionValue();
							Map<String, List<ServiceConfiguration>> map = new HashMap<>();
							List<ServiceConfiguration> list = new ArrayList<>();
							list.add(serviceConfiguration);
							map.put("serviceconfiguration", list);
							mapObject.setValue(map);
							configMap.put("ruleconfiguration", mapObject);
							applicableRules.put(ruleEntry.getKey(), configMap);
							break;
						}
					}

				} else {
					// Rules with neither option apply to every table.
					applicableRules.put(ruleEntry.getKey(), ruleEntry.getValue());
				}
			}
		}
		return applicableRules;
	}

	/**
	 * Persists the per-table run row as QUEUED, storing the data source name in its model name
	 * field.
	 */
	private ProfileRuntimeToTableEntity createProfileRuntimeToTableEntity(Table table, String dataSourceName) {
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = new ProfileRuntimeToTableEntity();
		profileRuntimeToTableEntity.setTableName(table.getName());
		profileRuntimeToTableEntity.setModelName(dataSourceName);
		profileRuntimeToTableEntity.setProfileRunId(profileRunId);
		profileRuntimeToTableEntity.setStatus(ProfileRunStatus.QUEUED.name());
		// The entity returned by the persistence manager, not the local one, supplies the table
		// runtime id the caller uses.
		return profilerRuntimePersistenceManager.insertRuntimeToTableEntity(profileRuntimeToTableEntity);
	}
}
