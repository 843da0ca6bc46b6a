/*
 * Contract for storing virtual column statistics and reading them by table run id, either all of a
 * run's statistics or one picked by its statistic id.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

public interface VirtualColumnStatisticsPersistenceManager {

    void persistStatistics(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity);

    List<VirtualColumnStatisticsEntity> fetchStatistics(String profileTableRunId);

    VirtualColumnStatisticsEntity fetchStatisticsByStatId(String profileTableRunId, String statisticsId) throws ProfilingException;
}
