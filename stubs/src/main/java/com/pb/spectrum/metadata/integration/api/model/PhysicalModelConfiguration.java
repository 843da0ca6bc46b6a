// Stand-in for the metadata service's physical model: a data source, a model name and its entities.
package com.pb.spectrum.metadata.integration.api.model;

import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;

import java.util.List;

public class PhysicalModelConfiguration {

    private DataSourceInfo dataSourceInfo;
    private String modelName;
    private List<EntityDefinition> entityDefinitions;

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public List<EntityDefinition> getEntityDefinitions() {
        return entityDefinitions;
    }

    public void setEntityDefinitions(List<EntityDefinition> entityDefinitions) {
        this.entityDefinitions = entityDefinitions;
    }
}
