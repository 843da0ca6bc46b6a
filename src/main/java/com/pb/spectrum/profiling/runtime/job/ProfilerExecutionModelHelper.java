/*
 * Prepares profiling jobs whose data is read through a model store. configureProfileExecutionTasks
 * first deploys the store, then hands each table to the inherited per-table runner. For a model
 * source the store is deployed from the chosen model; for a connection source it is deployed from
 * a physical model built from the connection's tables. populateDataFlowOptions supplies that
 * runner's options: a sampling SQL query from the metadata manager, the internal connection name,
 * the store name and the fields to profile. Tables or columns the model cannot map are dropped
 * from the shared profile entity, which is then saved again as this run's configuration.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.entity.QueryDefinition;
import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;
import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.ModelSourceConfig;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfileJobConfiguration;
import com.pb.spectrum.profiling.runtime.metadata.MetadataIntegrationManager;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProfilerExecutionModelHelper extends ProfilerExecutionHelper {

    /**
     * Same name as the connection MetadataIntegrationManagerImpl creates; the Connection data flow
     * option below refers to it.
     */
    private static final String DEFAULT_CONNECTION_NAME = "ProfilerInternalConnection";

    private MetadataIntegrationManager metadataIntegrationManager;

    ProfilerExecutionModelHelper(long profileRunId, ProfileEntity profileEntity, ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager, MetadataIntegrationManager metadataIntegrationManager) {
        super(profileRunId, profileEntity, profilerRuntimePersistenceManager);
        this.metadataIntegrationManager = metadataIntegrationManager;
    }

    /**
     * The store is deployed before any table job is configured, because each job's query is built
     * against the model it holds. A source config of neither known type deploys nothing and gets
     * no jobs.
     */
    @Override
    public void configureProfileExecutionTasks() throws ProfilerRuntimeException {
        SourceConfig sourceConfig = profileEntity.getSourceConfig();

        try {
            deployModelStore(profileEntity.getModelStoreName(), sourceConfig);
        } catch (RuntimeException e) {
            String errorMessage = e.getMessage();
            // An UndeclaredThrowableException only wraps the real checked exception, for example
            // one thrown through a dynamic proxy, so the message is taken from the wrapped
            // throwable rather than from the wrapper.
            if (e instanceof UndeclaredThrowableException) {
                errorMessage = ((UndeclaredThrowableException) e).getUndeclaredThrowable().getMessage();
            }
            throw new ProfilerRuntimeException(errorMessage);
        }

        if (sourceConfig instanceof ModelSourceConfig) {
            ModelSourceConfig modelSourceConfig = (ModelSourceConfig) sourceConfig;
            // Unmapped tables are gathered here and removed after the loop, so the table list is
            // not changed while forEach walks it.
            List<Table> notMappedTables = new ArrayList<>();

            sourceConfig.getTables().forEach(table -> {
                ProfileJobConfiguration profileJobConfiguration = new ProfileJobConfiguration();
                profileJobConfiguration.setTable(table);
                profileJobConfiguration.setSourceConfig(modelSourceConfig);
                profileJobConfiguration.setModelStoreName(profileEntity.getModelStoreName());
                // Both name arguments get the model's own name. A false result means the table
                // could not be mapped, and it is queued for removal.
                boolean tableMapped = configureAndRunPerTableJob(modelSourceConfig.getModelInfo().getName(), modelSourceConfig.getModelInfo().getName(), modelSourceConfig.getModelInfo().getType(), profileJobConfiguration);

                if (!tableMapped) {
                    notMappedTables.add(table);
                }
            });

            //Remove unmapped tables
            boolean tablesRemoved = modelSourceConfig.getTables().removeAll(notMappedTables);
            // removeAll returns true only when at least one table was dropped, so the
            // configuration is saved again only if it changed.
            if (tablesRemoved) {
                //Persist modified source config
                updateProfileConfigurationForThisRun();
            }
        } else if (sourceConfig instanceof ConnectionSourceConfig) {
            ConnectionSourceConfig connectionSourceConfig = (ConnectionSourceConfig) sourceConfig;
            connectionSourceConfig.getTables().forEach(table -> {
                ProfileJobConfiguration profileJobConfiguration = new ProfileJobConfiguration();
                profileJobConfiguration.setTable(table);
                profileJobConfiguration.setSourceConfig(sourceConfig);
                profileJobConfiguration.setModelStoreName(profileEntity.getModelStoreName());

                // Uses the data source name and the temporary physical model built by
                // createPhysicalModelConfiguration. The mapping result is ignored, so no table is
                // removed in this branch.
                configureAndRunPerTableJob(connectionSourceConfig.getDataSourceInfo().getDataSourceName(), "ProfilerTempModel", ModelType.Physical, profileJobConfiguration);
            });
        }
    }

    private void deployModelStore(String modelStoreName, SourceConfig sourceConfig) throws ProfilerRuntimeException {
        if (sourceConfig instanceof ModelSourceConfig) {
            //Model Wizard
            ModelSourceConfig modelSourceConfig = (ModelSourceConfig) sourceConfig;
            List<ModelInfo> modelInfoList = new ArrayList<>();
            modelInfoList.add(modelSourceConfig.getModelInfo());
            metadataIntegrationManager.deployModelStore(modelStoreName, modelInfoList);
        } else if (sourceConfig instanceof ConnectionSourceConfig) {
            //Connection Wizard
            PhysicalModelConfiguration physicalModelConfiguration = createPhysicalModelConfiguration();
            metadataIntegrationManager.deployModelStore(modelStoreName, physicalModelConfiguration);
        }
    }

    /**
     * Adds the sampling query and field list on top of the superclass options. The query asks for
     * samplingLimit rows, randomly when fetchRandom is set. The method returns true whenever it
     * does not throw.
     */
    @Override
    protected boolean populateDataFlowOptions(Map<String, String> dataFlowOptions, ProfileJobConfiguration profileJobConfiguration, String modelName, ModelType modelType) throws IOException, ProfilerRuntimeException {
        super.populateDataFlowOptions(dataFlowOptions, profileJobConfiguration, modelName, modelType);
        dataFlowOptions.put("maxRows", String.valueOf(samplingLimit));
        dataFlowOptions.put("Connection", DEFAULT_CONNECTION_NAME);
        dataFlowOptions.put("modelstore", profileJobConfiguration.getModelStoreName());

        EntityDefinition entityDefinition = new EntityDefinition();
        entityDefinition.setColumnNames(profileJobConfiguration.getTable().getColumns().stream().map(Field::getName).collect(Collectors.toList()));
        EntityInfo entityInfo = new EntityInfo();
        entityInfo.setEntityName(profileJobConfiguration.getTable().getName());
        entityInfo.setEntityProperties(new HashMap<>());
        entityDefinition.setEntityInfo(entityInfo);
        Map<String, Object> options = new HashMap<>();
        options.put("count", samplingLimit);
        options.put("random", fetchRandom);

        QueryDefinition queryDefinition = metadataIntegrationManager.createQuery(modelName, modelType, entityDefinition, options);

        String sqlStatement = queryDefinition.getQuery();
        dataFlowOptions.put("sqlStatement", sqlStatement);

        List<String> outputColumns = queryDefinition.getOutputColumns();
        List<Field> fieldsToProfile = profileJobConfiguration.getTable().getColumns();
        // A null or empty output list means none of the table's columns map to the model, so the
        // whole table fails with an exception.
        if (null == outputColumns || outputColumns.size() == 0) {
            throw new ProfilerRuntimeException("No mapping found for columns in entity " + profileJobConfiguration.getTable().getName());

        }

        // Filtering happens only when the table lists more columns than the query returns. For
        // example, columns A, B and C with output columns A and C leave fields A and C, which
        // replace the table's columns and are saved.
        if (fieldsToProfile.size() > outputColumns.size()) {
            //Keep only the fields that the query actually returns
            fieldsToProfile = fieldsToProfile.stream().filter(field -> outputColumns.contains(field.getName())).collect(Collectors.toList());
            profileJobConfiguration.getTable().setColumns(fieldsToProfile);

            //Persist modified source config
            updateProfileConfigurationForThisRun();
        }

        String internalFields = objectMapper.writeValueAsString(fieldsToProfile);
        dataFlowOptions.put("internal_fields", internalFields);
        return true;
    }

    /**
     * Loads this run's runtime entity, attaches the profile entity as it now stands, including any
     * tables or columns removed above, and writes it back.
     */
    private void updateProfileConfigurationForThisRun() {
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        profileRuntimeEntity.setProfileConfiguration(profileEntity);
        profilerRuntimePersistenceManager.insertRuntimeEntity(profileRuntimeEntity);
    }

    /**
     * Only reached for connection sources, so the cast holds. The model name must equal the one
     * passed in the connection branch of configureProfileExecutionTasks, because per-table queries
     * are built against that name.
     */
    private PhysicalModelConfiguration createPhysicalModelConfiguration() {
        PhysicalModelConfiguration physicalModelConfiguration = new PhysicalModelConfiguration();
        ConnectionSourceConfig connectionSourceConfig = (ConnectionSourceConfig) profileEntity.getSourceConfig();
        physicalModelConfiguration.setDataSourceInfo(connectionSourceConfig.getDataSourceInfo());
        physicalModelConfiguration.setModelName("ProfilerTempModel");

        List<EntityDefinition> entityDefinitions = new ArrayList<>();
        List<Table> tables = connectionSourceConfig.getTables();

        // A null table list yields a model with no entity definitions rather than an error.
        if (null != tables) {
            tables.forEach(table -> {
                EntityDefinition entityDefinition = new EntityDefinition();
                EntityInfo entityInfo = new EntityInfo();
                entityInfo.setEntityName(table.getName());
                entityInfo.setEntityProperties(table.getTableProperties());
                entityDefinition.setEntityInfo(entityInfo);
                List<String> columnNames = table.getColumns().stream().map(Field::getName).collect(Collectors.toList());
                entityDefinition.setColumnNames(columnNames);
                entityDefinitions.add(entityDefinition);
            });
        }
        physicalModelConfiguration.setEntityDefinitions(entityDefinitions);

        return physicalModelConfiguration;
    }

}
