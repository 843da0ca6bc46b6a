/*
 * Statistics entity for a single column that adds the column name, stored under the property name
 * ColumnName.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

@NodeEntity
public class ColumnStatisticsEntity extends StatisticsEntity {

    /**
     * The column managers filter on this together with the table run id.
     */
    @Property(name = "ColumnName")
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
