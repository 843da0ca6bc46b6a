/*
 * Builds virtual column statistics queries that filter on table run id alone, or on run id and
 * statistic id for a single lookup, and runs them through the base class.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsPersistenceManagerBase;

import java.util.List;

public class VirtualColumnStatisticsPersistenceManagerImpl extends StatisticsPersistenceManagerBase<VirtualColumnStatisticsEntity>
        implements VirtualColumnStatisticsPersistenceManager {

    public VirtualColumnStatisticsPersistenceManagerImpl() {
        super(VirtualColumnStatisticsEntity.class);
    }

    @Override
    public List<VirtualColumnStatisticsEntity> fetchStatistics(String profileTableRunId) {
        // Returns every virtual column statistic of the run, and an empty list when it has none.
        return select(StatementBuilder.eq("profileTableRunId", profileTableRunId));
    }

    @Override
    public VirtualColumnStatisticsEntity fetchStatisticsByStatId(String profileTableRunId, String statisticsId) throws ProfilingException {
        // When nothing matches it throws ProfilingException naming the statistic and the run; when
        // several match it returns the first one the query gives.
        return first(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("statisticsID", statisticsId)),
                "No virtual column statistic " + statisticsId + " for table run " + profileTableRunId);
    }
}
