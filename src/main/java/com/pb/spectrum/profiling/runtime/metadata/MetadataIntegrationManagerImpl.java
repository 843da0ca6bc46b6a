/*
 * Implements the metadata operations by delegating to a ModelIntegrator and turning each
 * ModelProviderException into a ProfilerRuntimeException. Before either deploy, it makes sure an
 * internal model store connection exists, creating it through the ResourceConnectionConfigurator
 * when absent; initialize does the same check at startup. Both collaborators are injected through
 * setters and must be set before initialize or any other call.
 */
package com.pb.spectrum.profiling.runtime.metadata;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.entity.QueryDefinition;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelProviderException;
import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataIntegrationManagerImpl implements MetadataIntegrationManager {

    /**
     * Same name the execution helper passes as the data flow's Connection option.
     */
    private static final String DEFAULT_CONNECTION_NAME = "ProfilerInternalConnection";
    private static final String DEFAULT_CONNECTION_FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
    private static final String DEFAULT_CONNECTION_TYPE = "Model Store";
    private static final String SPECTRUM_INTERNAL_USE = "spectrumInternalUse";

    private ModelIntegrator modelIntegrator;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;

    public void setModelIntegrator(ModelIntegrator modelIntegrator) {
        this.modelIntegrator = modelIntegrator;
    }

    public void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    public void initialize() throws ProfilerRuntimeException {
        createProfilerConnection();
    }

    private void createProfilerConnection() throws ProfilerRuntimeException {
        // Only connections of the Model Store type are checked. The connection is created once,
        // later calls find it and do nothing, and if it has been removed it is created again on
        // the next deploy.
        Collection<String> connectionNames = resourceConnectionConfigurator.listConnectionNamesByType(DEFAULT_CONNECTION_TYPE);
        if (!connectionNames.contains(DEFAULT_CONNECTION_NAME)) {
            Map<String, Serializable> options = new HashMap<>();
            // The connection targets the store named ProfilerModelStore and is marked for internal
            // use through the spectrumInternalUse option.
            options.put("modelstore", "ProfilerModelStore");
            options.put(SPECTRUM_INTERNAL_USE, true);

            try {
                ResourceConnectionType type = new ResourceConnectionType(DEFAULT_CONNECTION_FACTORY, DEFAULT_CONNECTION_TYPE);
                resourceConnectionConfigurator.createConnection(type, DEFAULT_CONNECTION_NAME, false, options);
            } catch (ResourceConnectionException e) {
                throw new ProfilerRuntimeException("Error occurred while auto-creating Profiler connection on Model store", e);
            }
        }
    }

    @Override
    public void deployModelStore(String modelStoreName, List<ModelInfo> modelInfoList) throws ProfilerRuntimeException {
        // Creating the connection first means a deploy still works if the connection disappeared
        // after initialize.
        createProfilerConnection();
        try {
            modelIntegrator.deployModelStore(modelStoreName, modelInfoList);
        } catch (ModelProviderException e) {
            throw new ProfilerRuntimeException(e);
        }

    }

    @Override
    public void deployModelStore(String modelStoreName, PhysicalModelConfiguration modelConfiguration) throws ProfilerRuntimeException {
        createProfilerConnection();
        try {
            modelIntegrator.deployModelStore(modelStoreName, modelConfiguration);
        } catch (ModelProviderException e) {
            throw new ProfilerRuntimeException(e);
        }
    }

    /**
     * Unlike the deploy methods, undeploying does not check or create the internal connection.
     */
    @Override
    public void undeployModelStore(String modelStoreName) throws ProfilerRuntimeException {
        try {
            modelIntegrator.undeployModelStore(modelStoreName);
        } catch (ModelProviderException e) {
            throw new ProfilerRuntimeException(e);
        }
    }

    /**
     * The options map is passed through unchanged; the execution helper supplies count and random
     * in it.
     */
    @Override
    public QueryDefinition createQuery(String modelName, ModelType modelType, EntityDefinition entityDefinition, Map<String, Object> options) throws ProfilerRuntimeException {
        try {
            return modelIntegrator.createQuery(modelName, modelType, entityDefinition, options);
        } catch (ModelProviderException e) {
            throw new ProfilerRuntimeException(e);
        }
    }
}
