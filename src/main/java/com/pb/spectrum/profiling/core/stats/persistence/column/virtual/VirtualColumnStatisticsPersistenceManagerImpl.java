package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class VirtualColumnStatisticsPersistenceManagerImpl implements VirtualColumnStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(VirtualColumnStatisticsEntity.class);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity) {
        entityManager.persist(virtualColumnStatisticsEntity);
    }

    @Override
    public List<VirtualColumnStatisticsEntity> fetchStatistics(String profileTableRunId) {
        Select select = entityManager.createStatementBuilder().select(VirtualColumnStatisticsEntity.class)
                .where(StatementBuilder.eq("profileTableRunId", profileTableRunId));
        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(select);
        ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
        return results.asList();
    }

    @Override
    public VirtualColumnStatisticsEntity fetchStatisticsByStatId(String profileTableRunId, String statisticsId) throws ProfilingException {
        Select select = entityManager.createStatementBuilder().select(VirtualColumnStatisticsEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
                        StatementBuilder.eq("statisticsID", statisticsId)));
        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(select);
        List<VirtualColumnStatisticsEntity> results = query.execute().asList();
        if (results.isEmpty()) {
            throw new ProfilingException("No virtual column statistic " + statisticsId + " for table run " + profileTableRunId);
        }
        return results.get(0);
    }
}
