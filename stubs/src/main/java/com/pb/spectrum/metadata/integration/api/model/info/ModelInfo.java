// Stand-in for the metadata service's model reference: a model name and kind.
package com.pb.spectrum.metadata.integration.api.model.info;

import com.pb.spectrum.metadata.integration.api.model.ModelType;

import java.io.Serializable;

public class ModelInfo implements Serializable {

    private String name;
    private ModelType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ModelType getType() {
        return type;
    }

    public void setType(ModelType type) {
        this.type = type;
    }
}
