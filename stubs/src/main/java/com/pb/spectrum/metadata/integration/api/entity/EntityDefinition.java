// Stand-in for the metadata service's entity definition: the entity and the columns wanted from it.
package com.pb.spectrum.metadata.integration.api.entity;

import com.pb.spectrum.api.metadata.model.EntityInfo;

import java.util.List;

public class EntityDefinition {

    private List<String> columnNames;
    private EntityInfo entityInfo;

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }
}
