/*
 * Persists profiler options by delegating every call to an injected EntityManager.
 * setEntityManager has to run before initialize, which registers ProfilerOption with that manager;
 * otherwise initialize dereferences a null field.
 */
package com.pb.spectrum.profiling.options.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;

import org.springframework.transaction.annotation.Transactional;

public class ProfilerOptionPersistenceManagerImpl implements ProfilerOptionPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize(){
        entityManager.registerEntity(ProfilerOption.class);
    }

    /**
     * Rolls back on checked exceptions too, not just runtime ones.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void createOption(ProfilerOption profilerOption) throws ProfilingPersistenceException {
        entityManager.persist(profilerOption);
    }

    @Override
    public ProfilerOption getProfilerOption(String optionName) throws ProfilingPersistenceException {
        // Looks the entity up by its @Id, which is the name property, so optionName is the full
        // key.
        return entityManager.find(ProfilerOption.class,optionName);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(String optionName, String fieldName, Object value) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        // Sets fieldName to value on the rows whose name equals optionName; fieldName is passed
        // through as given, so it has to be a persisted property name such as optionsMapAsJson.
        Update updateStatement = builder.update(ProfilerOption.class).set(fieldName, value).where(StatementBuilder.eq("name",optionName));
        entityManager.update(updateStatement);
    }
}
