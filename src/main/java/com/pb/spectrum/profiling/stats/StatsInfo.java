/*
 * Serializable descriptor of one statistic as it is shown to users: an id, a label, a group name
 * and a chart type. All four are plain strings that stay null until a setter assigns them.
 */
package com.pb.spectrum.profiling.stats;

import java.io.Serializable;

public class StatsInfo implements Serializable {

    private String id;

    private String label;

    private String groupName;

    private String chartType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
}
