// Stand-in for the metadata service's entity description: an entity name and its properties.
package com.pb.spectrum.api.metadata.model;

import java.io.Serializable;
import java.util.Map;

public class EntityInfo implements Serializable {

    private String entityName;
    private Map<String, String> entityProperties;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, String> getEntityProperties() {
        return entityProperties;
    }

    public void setEntityProperties(Map<String, String> entityProperties) {
        this.entityProperties = entityProperties;
    }
}
