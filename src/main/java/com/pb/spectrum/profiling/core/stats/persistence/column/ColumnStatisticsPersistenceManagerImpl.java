package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ColumnStatisticsPersistenceManagerImpl implements ColumnStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(ColumnStatisticsEntity.class);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity) {
        entityManager.persist(columnStatisticsEntity);
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(String profileTableRunId, String columnName) {
        Select select = entityManager.createStatementBuilder().select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("columnName", columnName)));
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(select);
        ResultSet<ColumnStatisticsEntity> results = query.execute();
        return results.asList();
    }

    @Override
    public ColumnStatisticsEntity fetchStatistics(String profileTableRunId, String columnName, String statisticsId) throws ProfilingException {
        Select select = entityManager.createStatementBuilder().select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("columnName", columnName),
                        StatementBuilder.eq("statisticsID", statisticsId)));
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(select);
        List<ColumnStatisticsEntity> results = query.execute().asList();
        if (results.isEmpty()) {
            throw new ProfilingException("No statistic " + statisticsId + " for column " + columnName + " of table run " + profileTableRunId);
        }
        return results.get(0);
    }

    @Override
    public boolean containsSuggestions(ColumnStatisticsEntity columnStatisticsEntity) {
        AggregationResults aggregationResults = columnStatisticsEntity.getAggregationResults();
        return aggregationResults != null && aggregationResults.isContainsSuggestions();
    }
}
