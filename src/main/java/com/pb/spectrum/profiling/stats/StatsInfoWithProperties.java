/*
 * Serializable wrapper around a list of StatsInfo; the list is null until it is set and is stored
 * and returned as the same reference.
 */
package com.pb.spectrum.profiling.stats;

import java.io.Serializable;
import java.util.List;

public class StatsInfoWithProperties implements Serializable {

    private List<StatsInfo> statsInfoList;

    public List<StatsInfo> getStatsInfoList() {
        return statsInfoList;
    }

    public void setStatsInfoList(List<StatsInfo> statsInfoList) {
        this.statsInfoList = statsInfoList;
    }
}
