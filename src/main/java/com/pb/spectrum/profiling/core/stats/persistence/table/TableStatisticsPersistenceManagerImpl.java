package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class TableStatisticsPersistenceManagerImpl implements TableStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(TableStatisticsEntity.class);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(TableStatisticsEntity tableStatisticsEntity) {
        entityManager.persist(tableStatisticsEntity);
    }

    @Override
    public List<TableStatisticsEntity> fetchStatistics(String profileTableRunId) {
        Select select = entityManager.createStatementBuilder().select(TableStatisticsEntity.class)
                .where(StatementBuilder.eq("profileTableRunId", profileTableRunId));
        Query<TableStatisticsEntity> query = entityManager.createQuery(select);
        ResultSet<TableStatisticsEntity> results = query.execute();
        return results.asList();
    }

    @Override
    public TableStatisticsEntity fetchStatistics(String profileTableRunId, String statisticsId) throws ProfilingException {
        Select select = entityManager.createStatementBuilder().select(TableStatisticsEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("statisticsID", statisticsId)));
        Query<TableStatisticsEntity> query = entityManager.createQuery(select);
        List<TableStatisticsEntity> results = query.execute().asList();
        if (results.isEmpty()) {
            throw new ProfilingException("No table statistic " + statisticsId + " for table run " + profileTableRunId);
        }
        return results.get(0);
    }
}
