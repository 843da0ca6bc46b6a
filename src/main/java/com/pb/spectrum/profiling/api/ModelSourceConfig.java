/*
 * Adds a ModelInfo to the fields inherited from SourceConfig, for sources whose JSON type name is
 * "model".
 */
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;

public class ModelSourceConfig extends SourceConfig {

    private ModelInfo modelInfo;

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }
}
