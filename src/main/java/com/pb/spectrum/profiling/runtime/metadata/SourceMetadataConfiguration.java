/*
 * Holds a source's instance name and connection name as a plain settable pair, with no logic or
 * validation applied.
 */
package com.pb.spectrum.profiling.runtime.metadata;

public class SourceMetadataConfiguration {

    private String instanceName;
    private String connectionName;

    public void setConnectionName(String connectionName) {
    	this.connectionName = connectionName;
    }

    public String getInstanceName() {
        return instanceName;
    }
    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getConnectionName() {
        return connectionName;
    }
}
