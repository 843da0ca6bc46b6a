/*
 * Declares the metadata operations the profiler needs. These are deploying a model store from
 * existing models or from a physical model configuration, undeploying it, and building a query for
 * one entity of a model. Every operation reports failure as ProfilerRuntimeException.
 */
package com.pb.spectrum.profiling.runtime.metadata;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.entity.QueryDefinition;
import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Exposed as a remote manager bean on runtime nodes and reached point to point with synchronous
 * calls, so callers wait for each result.
 */
@RemoteManager(
        beanName = "PROF.MetadataIntegrationManager",
        nodeType = NodeFilter.Runtime,
        destinationType = MessageType.PointToPoint,
        async = false)
public interface MetadataIntegrationManager {

    void deployModelStore(String modelStoreName, List<ModelInfo> modelInfoList) throws ProfilerRuntimeException;

    void deployModelStore(String modelStoreName, PhysicalModelConfiguration modelConfiguration) throws ProfilerRuntimeException;

    void undeployModelStore(String modelStoreName) throws ProfilerRuntimeException;

    QueryDefinition createQuery(String modelName, ModelType modelType, EntityDefinition entityDefinition, Map<String, Object> options) throws ProfilerRuntimeException;
}
