// Stand-in for the metadata service's data source reference: a connection name.
package com.pb.spectrum.metadata.integration.api.model;

import java.io.Serializable;

public class DataSourceInfo implements Serializable {

    private String dataSourceName;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
