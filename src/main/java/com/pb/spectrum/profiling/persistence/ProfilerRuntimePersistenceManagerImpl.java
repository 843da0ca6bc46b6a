/*
 * Stores and queries profiling runs, per-table run records, the links from table runs to jobs, and
 * one sequence counter, using an injected entity manager and relationship manager. The three
 * setters must be called before initialize, which registers the four entity classes and creates a
 * semaphore with one permit. getNextSequenceNumber depends on that semaphore, and on
 * initializeSequenceEntity having created the counter row. Lookups of runs by profile load every
 * run sorted by completedTime and filter in memory, so callers such as getLatestProfileEntity and
 * getOldProfileEntitiesHavingIndex receive runs in that order. Methods marked transactional roll
 * back on any exception.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class ProfilerRuntimePersistenceManagerImpl implements
		ProfilerRuntimePersistenceManager {
	private EntityManager entityManager;
	private RelationshipManager relationshipManager;
	private Log log = LogFactory.getLog(getClass());

	/**
	 * relateJobToTableRuntime writes links under this name and getTableJobEntities reads them back
	 * under it, so both must keep the same value or stored links stop being found.
	 */
	private static final String JOB_RELATIONSHIP_NAME = "TableJob";
	/**
	 * Name under which lockFactory creates the semaphore that guards sequence increments; the log
	 * messages in getNextSequenceNumber call it a cluster semaphore.
	 */
	private static final String PROF_SEQ_SEMAPHORE = "Profiling-Sequence-Semaphore";
	private LockFactory lockFactory;
	/**
	 * Stays null until initialize runs, so getNextSequenceNumber throws NullPointerException if
	 * called before then.
	 */
	private SemaphoreInterface semaphoreInterface;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setRelationshipManager(RelationshipManager relationshipManager) {
		this.relationshipManager = relationshipManager;
	}

	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}

	/**
	 * lockFactory must already be set, or creating the semaphore throws NullPointerException;
	 * init(1) allows only one holder at a time.
	 */
	public void initialize() {
		this.entityManager.registerEntity(ProfileRuntimeEntity.class);
		this.entityManager.registerEntity(ProfileRuntimeToTableEntity.class);
		this.entityManager.registerEntity(ProfileTableJobEntity.class);
		this.entityManager.registerEntity(SequenceNumberEntity.class);
		this.semaphoreInterface = this.lockFactory
				.createSemaphore(PROF_SEQ_SEMAPHORE);
		this.semaphoreInterface.init(1);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ProfileRuntimeEntity insertRuntimeEntity(
			ProfileRuntimeEntity profileRuntimeEntity) {
		return this.entityManager.persist(profileRuntimeEntity);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ProfileRuntimeToTableEntity insertRuntimeToTableEntity(
			ProfileRuntimeToTableEntity runtimeToTableEntity) {
		return this.entityManager.persist(runtimeToTableEntity);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateRuntimeEntity(long profileRunId, String fieldName,
			Object value) {
		StatementBuilder stmtBuilder = this.entityManager
				.createStatementBuilder();
		// fieldName must be a property name of ProfileRuntimeEntity; every row whose profileRunId
		// matches gets the value.
		Update updateStmt = stmtBuilder
				.update(ProfileRuntimeEntity.class)
				.set(fieldName, value)
				.where(StatementBuilder.eq("profileRunId", profileRunId));

		this.entityManager.update(updateStmt);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateRuntimeToTableEntity(String profileTableRuntimeId,
			String fieldName, Object value) {
		StatementBuilder stmtBuilder = this.entityManager
				.createStatementBuilder();
		// Works like updateRuntimeEntity, but selects rows by the string profileTableRuntimeId
		// instead of the numeric run id.
		Update updateStmt = stmtBuilder
				.update(ProfileRuntimeToTableEntity.class)
				.set(fieldName, value)
				.where(StatementBuilder.eq("profileTableRuntimeId",
						profileTableRuntimeId));
		this.entityManager.update(updateStmt);
	}

	@Override
	public ProfileRuntimeEntity getLatestProfileEntity(
			String profileId) {

		// Passes this profile's runs, in completedTime order, to ProfilerCommonUtil, which chooses
		// the latest one.
		List<ProfileRuntimeEntity> profileRuntimeEntities = getProfileRuntimeEntities(Collections
						.singletonList(profileId));
		return ProfilerCommonUtil
				.getLatestProfileRuntimeEntity(profileRuntimeEntities);
	}

	// Returns the oldest indexed runs beyond the newest "threshold" ones, or null if there are none.
	@Override
	public List<ProfileRuntimeEntity> getOldProfileEntitiesHavingIndex(
			String profileId, int threshold) {
		List<ProfileRuntimeEntity> profileRuntimeEntities = getProfileRuntimeEntities(Collections
				.singletonList(profileId));
		List<ProfileRuntimeEntity> profileRuntimeEntityList = profileRuntimeEntities
				.stream()
				.filter(ProfileRuntimeEntity::isIndexExist)
				.collect(
						Collectors.toList());
		// Example: with five indexed runs and threshold 2, subList(0, 3) keeps the first three in
		// completedTime order. With two or fewer, null is returned. A negative threshold makes the
		// end index exceed the size, and subList throws. The copy separates the result from the
		// filtered list.
		List<ProfileRuntimeEntity> oldProfileRuntimeEntities = null;
		if (profileRuntimeEntityList != null
				&& profileRuntimeEntityList.size() > 0) {
			int existingEntities = profileRuntimeEntityList.size();
			if (existingEntities > threshold) {
				oldProfileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>(
						profileRuntimeEntityList.subList(0, existingEntities
								- threshold));
			}
		}
		return oldProfileRuntimeEntities;
	}

	/**
	 * Sorting here is the only ordering, so every profile-based lookup keeps runs in completedTime
	 * order after filtering.
	 */
	private List<ProfileRuntimeEntity> getAllProfileRuntimeEntities() {
		Select findAllProfiles = this.entityManager.createStatementBuilder()
				.select(ProfileRuntimeEntity.class).orderBy("completedTime");
		Query<ProfileRuntimeEntity> query = this.entityManager
				.createQuery(findAllProfiles);
		ResultSet<ProfileRuntimeEntity> results = query.execute();

		return results.asList();
	}

	@Override
	public List<ProfileRuntimeEntity> getProfileRuntimeEntities(
			List<String> profileIds) {

		// With ids given, a single full load is filtered to runs whose stored configuration has
		// one of those profile ids. Otherwise every stored profile is visited through one
		// recursive call each, and each call reloads all runs. The result is then grouped by
		// profile in query order, each group sorted by completedTime. Runs with no readable
		// configuration, or whose profile is not stored, are left out.
		if (null != profileIds && 0 != profileIds.size()) {
			List<ProfileRuntimeEntity> profileRuntimeEntities = getAllProfileRuntimeEntities();
			return profileRuntimeEntities
					.stream()
					.filter(profileRuntimeEntity -> {
						// a run whose stored configuration cannot be read belongs to no profile
						ProfileEntity profileConfiguration = profileRuntimeEntity.getProfileConfiguration();
						return null != profileConfiguration && profileIds.contains(profileConfiguration.getProfileId());
					}).collect(Collectors.toList());
		} else {
			List<ProfileRuntimeEntity> profileRuntimeEntities = new ArrayList<>();
			List<ProfileEntity> profileEntities = getProfileEntityList();
			profileEntities
					.stream()
					.map(profileConfiguration -> getProfileRuntimeEntities(Collections
							.singletonList(profileConfiguration.getProfileId())))
					.forEach(profileRuntimeEntities::addAll);
			return profileRuntimeEntities;
		}
	}

	@Override
	public List<ProfileRuntimeToTableEntity> getProfileRuntimeTableEntities(
			long profileRunId) {
		// Returns every per-table record of one run, across all models.
		Select selectProfileEntity = this.entityManager
				.createStatementBuilder()
				.select(ProfileRuntimeToTableEntity.class)
				.where(StatementBuilder.eq("profileRunId", profileRunId));
		Query<ProfileRuntimeToTableEntity> query = this.entityManager
				.createQuery(selectProfileEntity);
		ResultSet<ProfileRuntimeToTableEntity> results = query.execute();

		return results.asList();
	}

	@Override
	public ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) {

		Select selectProfileEntity = this.entityManager
				.createStatementBuilder().select(ProfileRuntimeEntity.class)
				.where(StatementBuilder.eq("profileRunId", profileRunId));
		Query<ProfileRuntimeEntity> query = this.entityManager
				.createQuery(selectProfileEntity);
		ResultSet<ProfileRuntimeEntity> results = query.execute();
		List<ProfileRuntimeEntity> profileRuntimeEntities = results.asList();
		// Returns the first row found, or null when no run has this id.
		if (CollectionUtils.isNotEmpty(profileRuntimeEntities)) {
			return profileRuntimeEntities.get(0);
		}
		return null;
	}

	@Override
	public ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(
			long profileRunId, String modelName, String tableName) {
		// Returns a row only if run id, table and model all match.
		Select selectProfileEntity = this.entityManager
				.createStatementBuilder()
				.select(ProfileRuntimeToTableEntity.class)
				.where(StatementBuilder.and(
						StatementBuilder.eq("profileRunId", profileRunId),
						StatementBuilder.eq("tableName", tableName),
						StatementBuilder.eq("modelName", modelName)));
		Query<ProfileRuntimeToTableEntity> query = this.entityManager
				.createQuery(selectProfileEntity);
		ResultSet<ProfileRuntimeToTableEntity> results = query.execute();
		List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntityList = results
				.asList();

		// Returns null when nothing matches; if several rows match, the first one the query
		// returns is used.
		if (profileRuntimeToTableEntityList.size() < 1)
			return null;

		return profileRuntimeToTableEntityList.get(0);

	}

	@Override
	public List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(
			long profileRunId, String modelName) {
		// Matches on run id and model only, so every table of that model within the run is
		// returned.
		Select selectProfileEntity = this.entityManager
				.createStatementBuilder()
				.select(ProfileRuntimeToTableEntity.class)
				.where(StatementBuilder.and(
						StatementBuilder.eq("profileRunId", profileRunId),
						StatementBuilder.eq("modelName", modelName)));
		Query<ProfileRuntimeToTableEntity> query = this.entityManager
				.createQuery(selectProfileEntity);
		ResultSet<ProfileRuntimeToTableEntity> results = query.execute();
		return results.asList();

	}

	@Override
	public List<ProfileRuntimeEntity> getProfilesByStatus(List<String> status) {

		// Selects runs whose status is any of the given values; a null list throws
		// NullPointerException at toArray.
		Select selectProfileEntity = this.entityManager
				.createStatementBuilder().select(ProfileRuntimeEntity.class)
				.where(StatementBuilder.and(StatementBuilder.in("status", status.toArray())));
		Query<ProfileRuntimeEntity> query = this.entityManager
				.createQuery(selectProfileEntity);
		ResultSet<ProfileRuntimeEntity> results = query.execute();

		return results.asList();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ProfileTableJobEntity insertProfileTableJobEntity(
			ProfileTableJobEntity profileTableJobEntity) {
		return this.entityManager.persist(profileTableJobEntity);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void relateJobToTableRuntime(
			ProfileTableJobEntity profileTableJobEntity,
			ProfileRuntimeToTableEntity profileRuntimeToTableEntity) {
		// Links the table runtime to the job with no relationship properties, in the direction
		// that getTableJobEntities follows.
		this.relationshipManager.relate(profileRuntimeToTableEntity,
				JOB_RELATIONSHIP_NAME, profileTableJobEntity,
				new RelationshipProperty[0]);
	}

	@Override
	public ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(
			String profileTableRuntimeId) {
		// Looks up the record by its id; the overload taking run id, model and table queries by
		// fields instead.
		return entityManager
				.find(ProfileRuntimeToTableEntity.class, profileTableRuntimeId);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<ProfileTableJobEntity> getTableJobEntities(
			ProfileRuntimeToTableEntity profileRuntimeToTableEntity) {
		// Follows JOB_RELATIONSHIP_NAME from the table runtime to every job linked by
		// relateJobToTableRuntime.
		return relationshipManager.findRelated(profileRuntimeToTableEntity,
				JOB_RELATIONSHIP_NAME, ProfileTableJobEntity.class).asList();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteProfileRuns(List<Long> profileRunIds) {
		// A null or empty list returns without building a delete statement; otherwise a single IN
		// statement removes every listed run.
		if (profileRunIds != null && profileRunIds.size() > 0) {
			Delete statement = this.entityManager.createStatementBuilder()
					.delete(ProfileRuntimeEntity.class)
					.where(StatementBuilder.in("profileRunId", profileRunIds.toArray()));
			this.entityManager.remove(statement);
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void initializeSequenceEntity() {
		// Calling this again does nothing: the counter row is created at 0 only when no row
		// exists, so a running count is never reset.
		List<SequenceNumberEntity> sequenceNumberEntities = this
				.getSequenceNumberEntities();
		if (sequenceNumberEntities.size() == 0) {
			SequenceNumberEntity entity = new SequenceNumberEntity();
			entity.setSequenceNumber(0l);
			this.entityManager.persist(entity);
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public long getNextSequenceNumber() {
		boolean acquiredLock = false;
		// If acquire fails, the error is logged and rethrown as IllegalStateException before the
		// counter is touched.
		try {
			this.semaphoreInterface.acquire();
			acquiredLock = true;
		} catch (InterruptedException | IllegalStateException ex) {
			log.error("Error in cluster semaphore acquisition: "
					+ ex.getMessage());
			throw new IllegalStateException("Error in cluster semaphore acquisition", ex);
		}
		try {
			// get(0) requires the counter row from initializeSequenceEntity; without it an
			// IndexOutOfBoundsException is thrown inside the try, and the finally block still
			// releases the permit.
			List<SequenceNumberEntity> sequenceNumberEntities = this
					.getSequenceNumberEntities();
			log.debug("BEFORE SequenceId: "
					+ sequenceNumberEntities.get(0).getSequenceNumber());
			StatementBuilder stmtBuilder = this.entityManager
					.createStatementBuilder();
			// Having no where clause, the increment applies to every SequenceNumberEntity row;
			// initializeSequenceEntity creates only one.
			Update updateStmt = stmtBuilder.update(SequenceNumberEntity.class)
					.increment("sequenceNumber", 1);
			this.entityManager.update(updateStmt);
			// Re-reading after the update returns the new value: a counter at 41 becomes 42 and 42
			// is returned. Holding the permit across the increment and the read gives each caller
			// a distinct number.
			sequenceNumberEntities = this.getSequenceNumberEntities();
			log.debug("AFTER SequenceId: "
					+ sequenceNumberEntities.get(0).getSequenceNumber());
			return sequenceNumberEntities.get(0).getSequenceNumber();
		} finally {
			if (acquiredLock) {
				this.semaphoreInterface.release();
			}
		}
	}

	/**
	 * Reads every counter row with no filter; callers use only the first.
	 */
	private List<SequenceNumberEntity> getSequenceNumberEntities() {
		Select selectSequenceNumberEntity = this.entityManager
				.createStatementBuilder().select(SequenceNumberEntity.class);
		Query<SequenceNumberEntity> query = this.entityManager
				.createQuery(selectSequenceNumberEntity);
		ResultSet<SequenceNumberEntity> results = query.execute();
		return results.asList();
	}

	/**
	 * Loads every stored profile configuration; used only when getProfileRuntimeEntities gets no
	 * profile ids.
	 */
	private List<ProfileEntity> getProfileEntityList() {
		Select findAllProfiles = this.entityManager.createStatementBuilder()
				.select(ProfileEntity.class);
		Query<ProfileEntity> query = this.entityManager
				.createQuery(findAllProfiles);
		ResultSet<ProfileEntity> results = query.execute();
		return results.asList();
	}

}
