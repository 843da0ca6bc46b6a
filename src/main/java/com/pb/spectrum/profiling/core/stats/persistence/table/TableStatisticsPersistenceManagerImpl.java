/*
 * Builds table statistics queries that match on table run id, and on statistic id too for single
 * lookups, and hands them to the base class's select and first.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsPersistenceManagerBase;

import java.util.List;

public class TableStatisticsPersistenceManagerImpl extends StatisticsPersistenceManagerBase<TableStatisticsEntity>
        implements TableStatisticsPersistenceManager {

    public TableStatisticsPersistenceManagerImpl() {
        super(TableStatisticsEntity.class);
    }

    @Override
    public List<TableStatisticsEntity> fetchStatistics(String profileTableRunId) {
        // Gives an empty list, not an exception, when the run has no table statistics.
        return select(StatementBuilder.eq("profileTableRunId", profileTableRunId));
    }

    @Override
    public TableStatisticsEntity fetchStatistics(String profileTableRunId, String statisticsId) throws ProfilingException {
        // Both conditions must hold. A miss throws ProfilingException with the statistic id and
        // run id in its message.
        return first(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("statisticsID", statisticsId)),
                "No table statistic " + statisticsId + " for table run " + profileTableRunId);
    }
}
