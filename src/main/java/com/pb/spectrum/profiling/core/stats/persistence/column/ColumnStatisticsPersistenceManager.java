/*
 * Contract for storing column statistics and reading them back by table run id and column name,
 * either every match or one statistic picked by its id, plus a check for suggestions on one
 * entity.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

public interface ColumnStatisticsPersistenceManager {

    void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity);

    List<ColumnStatisticsEntity> fetchStatistics(String profileTableRunId, String columnName);

    ColumnStatisticsEntity fetchStatistics(String profileTableRunId, String columnName, String statisticsId) throws ProfilingException;

    boolean containsSuggestions(ColumnStatisticsEntity columnStatisticsEntity);
}
