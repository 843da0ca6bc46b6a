// Stand-in for the metadata service's event telling how a model store deployment ended.
package com.pb.spectrum.metadata.integration.api.model;

import java.io.Serializable;

public class ModelStoreDeployEvent implements Serializable {

    public enum DeployStatus {
        Success, Error
    }

    private final String modelStoreName;
    private final DeployStatus status;

    public ModelStoreDeployEvent(String modelStoreName, DeployStatus status) {
        this.modelStoreName = modelStoreName;
        this.status = status;
    }

    public String getModelStoreName() {
        return modelStoreName;
    }

    public DeployStatus getStatus() {
        return status;
    }
}
