/*
 * Adds a DataSourceInfo to the data source, type and tables that SourceConfig holds, for sources
 * whose JSON type name is "connection".
 */
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.metadata.integration.api.model.DataSourceInfo;

public class ConnectionSourceConfig extends SourceConfig {

    private DataSourceInfo dataSourceInfo;

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }
}
