/*
 * Contract for storing table statistics and reading them by table run id, as the whole list or as
 * one statistic picked by its id.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

public interface TableStatisticsPersistenceManager {

    void persistStatistics(TableStatisticsEntity tableStatisticsEntity);

    List<TableStatisticsEntity> fetchStatistics(String profileTableRunId);

    TableStatisticsEntity fetchStatistics(String profileTableRunId, String statisticsId) throws ProfilingException;
}
