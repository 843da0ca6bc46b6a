/*
 * Static helpers that pick the profile run with the latest start time from a list, and build
 * placeholder stats and aggregation results to stand in when a profile has no data.
 */
package com.pb.spectrum.profiling.util;

import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.stats.StatsInfo;

import java.util.List;

public class ProfilerCommonUtil {
    /**
     * Returns null for an empty list; because the comparison is strict, ties keep the earlier list
     * entry, so start times 5, 9, 9 return the first 9.
     */
    public static ProfileRuntimeEntity getLatestProfileRuntimeEntity(
            List<ProfileRuntimeEntity> profileRuntimeEntityList) {
        ProfileRuntimeEntity latestProfileRuntimeEntity = null;
        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntityList) {
            if (null == latestProfileRuntimeEntity
                    || profileRuntimeEntity.getStartTime() > latestProfileRuntimeEntity.getStartTime()) {
                latestProfileRuntimeEntity = profileRuntimeEntity;
            }
        }
        return latestProfileRuntimeEntity;
    }

    /**
     * Each call builds a fresh StatsInfo with the NoData chart type and a fixed label key and id,
     * filed under the given group name.
     */
    public static StatsInfo getNoDataStatsInfo(final String defaultGroupName) {
        final StatsInfo statsInfo = new StatsInfo();
        statsInfo.setGroupName(defaultGroupName);
        statsInfo.setChartType(ChartsType.NoData.toString());
        statsInfo.setLabel("pb.metadata.profiling.server.stats.nodata");
        statsInfo.setId("No_Data_Stats_Id");
        return statsInfo;

    }

    public static AggregationResults getNoDataAggregationResult() {
        final AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        // Only the description key is set here.
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.nodata");
        return aggregationResults;

    }

}
