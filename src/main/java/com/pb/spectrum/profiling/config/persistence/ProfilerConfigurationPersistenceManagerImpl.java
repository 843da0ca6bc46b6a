/*
 * Stores profiles through an injected EntityManager. setEntityManager must run before initialize,
 * which registers ProfileEntity with it. Writes run inside transactions, and reads either build a
 * Select statement or look an entity up by id. Both create and update go through persist.
 */
package com.pb.spectrum.profiling.config.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ProfilerConfigurationPersistenceManagerImpl
        implements ProfilerConfigurationPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(ProfileEntity.class);
    }

    /**
     * rollbackFor = Exception.class also rolls back on checked exceptions, not only on runtime
     * ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public ProfileEntity createProfile(ProfileEntity profileEntity) {
        // Returns the entity that persist hands back, rather than the argument.
        return entityManager.persist(profileEntity);
    }

    public List<ProfileEntity> fetchAllProfiles() {
        // A select without a where clause, so every stored profile is returned.
        Select findAllProfiles  = entityManager.createStatementBuilder().select(ProfileEntity.class);
        Query<ProfileEntity> query = entityManager.createQuery(findAllProfiles);
        ResultSet<ProfileEntity> results = query.execute();
        return results.asList();
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteProfile(String id) {
        entityManager.remove(ProfileEntity.class, id);
    }

    public ProfileEntity getProfile(String profileId) {
        return entityManager.find(ProfileEntity.class, profileId);
    }

    /**
     * Builds a Select with an equality condition on the name property.
     */
    public ProfileEntity getProfileByName(String profileName) {
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileEntity.class)
                .where(StatementBuilder.eq("name", profileName));

        Query<ProfileEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileEntity> results = query.execute();
        List<ProfileEntity> resultsList = results.asList();
        // When several profiles share the name, the first one in result order is returned. No
        // match gives null.
        if(resultsList.size()>0)
            return resultsList.get(0);
        return null;
    }

    @Transactional(rollbackFor = Exception.class)
    public void update(ProfileEntity profileEntity) {

        // Uses the same persist call as createProfile and discards the returned entity.
        entityManager.persist(profileEntity);
    }
}
