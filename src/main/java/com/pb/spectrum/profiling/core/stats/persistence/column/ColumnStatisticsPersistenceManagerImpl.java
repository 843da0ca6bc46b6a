/*
 * Builds column statistics queries from equality conditions on table run id and column name,
 * joined with AND and run through the base class. For single lookups it also matches the statistic
 * id. The two-argument fetch returns every match, which may be none. The three-argument fetch
 * returns the first match and throws ProfilingException naming the statistic, column and run when
 * nothing matches.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsPersistenceManagerBase;

import java.util.List;

public class ColumnStatisticsPersistenceManagerImpl extends StatisticsPersistenceManagerBase<ColumnStatisticsEntity>
        implements ColumnStatisticsPersistenceManager {

    public ColumnStatisticsPersistenceManagerImpl() {
        super(ColumnStatisticsEntity.class);
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(String profileTableRunId, String columnName) {
        return select(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                StatementBuilder.eq("columnName", columnName)));
    }

    @Override
    public ColumnStatisticsEntity fetchStatistics(String profileTableRunId, String columnName, String statisticsId) throws ProfilingException {
        return first(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("columnName", columnName),
                        StatementBuilder.eq("statisticsID", statisticsId)),
                "No statistic " + statisticsId + " for column " + columnName + " of table run " + profileTableRunId);
    }

    @Override
    public boolean containsSuggestions(ColumnStatisticsEntity columnStatisticsEntity) {
        // Reads the flag from the entity's aggregation results, so a null aggregation result makes
        // this throw NullPointerException.
        return columnStatisticsEntity.getAggregationResults().isContainsSuggestions();
    }
}
