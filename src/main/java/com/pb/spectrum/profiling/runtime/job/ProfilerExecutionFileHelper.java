/*
 * File-source variant of the execution helper: it builds a job configuration for each table in the
 * profile's file source config and passes it to the shared per-table setup, then adds a record cap
 * to the base dataflow options. samplingLimit must already be set, which
 * createProfileExecutionTasks does before calling configureProfileExecutionTasks.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfileJobConfiguration;

import java.io.IOException;
import java.util.Map;

public class ProfilerExecutionFileHelper extends ProfilerExecutionHelper {

	ProfilerExecutionFileHelper(long profileRunId, ProfileEntity profileEntity,
			ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		super(profileRunId, profileEntity, profilerRuntimePersistenceManager);
	}

	/**
	 * This method creates a separate dataflow task per table.
	 */
	@Override
	public void configureProfileExecutionTasks() {
		// The cast requires the profile's source config to be a FileSourceConfig; any other type
		// raises ClassCastException.
		FileSourceConfig fileSourceConfig = (FileSourceConfig) profileEntity.getSourceConfig();
		fileSourceConfig.getTables().forEach(table -> {
			ProfileJobConfiguration profileJobConfiguration = new ProfileJobConfiguration();
			profileJobConfiguration.setTable(table);
			profileJobConfiguration.setSourceConfig(fileSourceConfig);
			// Files pass no model type and use the table name as model name; a table whose setup
			// throws IOException or ProfilerRuntimeException is recorded as an error and the loop
			// goes on.
			configureAndRunPerTableJob(fileSourceConfig.getDataSource(), table.getName(), null,
					profileJobConfiguration);
		});
	}

	@Override
	protected boolean populateDataFlowOptions(Map<String, String> dataFlowOptions,
			ProfileJobConfiguration profileJobConfiguration, String modelName, ModelType modelType)
					throws IOException, ProfilerRuntimeException {
		super.populateDataFlowOptions(dataFlowOptions, profileJobConfiguration, modelName, modelType);
		// MaxRecords holds the sampling limit, e.g. 10000 by default or 2147483647 when the
		// sampler count could not be parsed.
		dataFlowOptions.put("MaxRecords", String.valueOf(samplingLimit));
		return true;
	}
}
