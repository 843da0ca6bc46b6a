/*
 * Keeps one entity class and an injected entity manager, registers that class with the manager,
 * persists entities in a Spring transaction that rolls back on any exception, and runs condition
 * queries over that class. Each subclass passes its entity class to the constructor.
 * setEntityManager has to be called before initialize, persistStatistics or any query, because
 * each of them uses the manager field, which starts null.
 */
package com.pb.spectrum.profiling.core.stats.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Condition;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

// The entity-store work the column, virtual column and table statistics persistence managers share.
public abstract class StatisticsPersistenceManagerBase<T extends StatisticsEntity> {

    private final Class<T> type;
    private EntityManager entityManager;

    protected StatisticsPersistenceManagerBase(Class<T> type) {
        this.type = type;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(type);
    }

    @Transactional(rollbackFor = Exception.class)
    public void persistStatistics(T statisticsEntity) {
        entityManager.persist(statisticsEntity);
    }

    /**
     * Builds a select over the entity class, filters it by the condition and returns the matches
     * as a list; first relies on that list being empty when nothing matches.
     */
    protected List<T> select(Condition condition) {
        Select select = entityManager.createStatementBuilder().select(type).where(condition);
        Query<T> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    // the first statistic that matches, or a ProfilingException with the given message when none does
    protected T first(Condition condition, String missingMessage) throws ProfilingException {
        List<T> results = select(condition);
        if (results.isEmpty()) {
            throw new ProfilingException(missingMessage);
        }
        // When several match, the result order decides which one is returned, and the select sets
        // no ordering.
        return results.get(0);
    }
}
