package com.pb.spectrum.profiling.comments.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.comments.entities.CommentEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the ProfilerCommentsPersistenceManager Interface
 * 
 */
public class ProfilerCommentsPersistenceManagerImpl implements ProfilerCommentsPersistenceManager {

	private EntityManager entityManager;
	private RelationshipManager relationshipManager;

	/**
	 * CommentEntity must be registered before any persist, find or query on it, so this has to run
	 * after setEntityManager and before first use.
	 */
	public void initialize() {
		entityManager.registerEntity(CommentEntity.class);
	}

	/**
	 * Adding a comment at a model level. A model comment is associated with the
	 * root model node only.
	 * 
	 * @param commentEntity,
	 *            the CommentEntity
	 * 
	 * @param profileRunId
	 *            the run id for which a comment has to be added
	 * 
	 * @return the persisted commentEntity
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public CommentEntity addCommentOnModel(CommentEntity commentEntity, long profileRunId) {

		// The comment is persisted before it is related, so the relationship links the persisted
		// instance that is returned.
		CommentEntity persistedCommentEntity = entityManager.persist(commentEntity);
		ProfileRuntimeEntity profileRuntimeEntityRelation = entityManager.find(ProfileRuntimeEntity.class, profileRunId);
		this.relationshipManager.relate(profileRuntimeEntityRelation, "commentOn", persistedCommentEntity);

		return persistedCommentEntity;
	}

	/**
	 * Adding a comment at a table level. Comments on a table are added at the
	 * table statistics and virtual column statistics level, or at the table
	 * itself when no statistics are given.
	 * 
	 * @param commentEntity,
	 *            the CommentEntity
	 * 
	 * @param profileRunId
	 *            the run id for which a comment has to be added
	 * 
	 * @param
	 * 			tableName , on which a comment has to be added 
	 * 
	 * @return the persisted commentEntity
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public CommentEntity addCommentOnTable(CommentEntity commentEntity, long profileRunId, String tableName,
			List<String> tableStatisticsTransactionId, List<String> virtualColumnStatisticsTransactionId) {

		// The comment is persisted once and the same entity is then related to every listed node,
		// so one comment can hang off many statistics nodes; getCommentsOnTable removes the
		// resulting repeats. Both lists must be non-null, since their sizes are read.
		CommentEntity persistedCommentEntity = entityManager.persist(commentEntity);
		// Virtual column statistics and table statistics are both related when both lists are
		// given; neither takes priority over the other.
		if (virtualColumnStatisticsTransactionId.size() > 0) {
			for (String transactionId : virtualColumnStatisticsTransactionId) {
				VirtualColumnStatisticsEntity virtualColumnStatisticsEntity = entityManager
						.find(VirtualColumnStatisticsEntity.class, transactionId);
				this.relationshipManager.relate(virtualColumnStatisticsEntity, "commentOn",
						persistedCommentEntity);
			}
		}
		if (tableStatisticsTransactionId.size() > 0) {
			for (String transactionId : tableStatisticsTransactionId) {
				TableStatisticsEntity tableStatisticsEntity = entityManager.find(TableStatisticsEntity.class,
						transactionId);
				this.relationshipManager.relate(tableStatisticsEntity, "commentOn",
						persistedCommentEntity);
			}
		}
		// The table node is used only when no statistics ids were given at all, so a comment never
		// lands on both the table and its statistics.
		if (virtualColumnStatisticsTransactionId.size() == 0 && tableStatisticsTransactionId.size() == 0) {
			Select selectProfileRuntimeToTableEntity = entityManager.createStatementBuilder()
					.select(ProfileRuntimeToTableEntity.class)
					.where(StatementBuilder.and(StatementBuilder.eq("profileRunId", profileRunId),
							StatementBuilder.eq("tableName", tableName)));
			Query<ProfileRuntimeToTableEntity> query = entityManager.createQuery(selectProfileRuntimeToTableEntity);
			ResultSet<ProfileRuntimeToTableEntity> resultSet = query.execute();
			// This takes the first row matching run and table name. With no such row get(0)
			// throws, and the transaction rolls back the persisted comment.
			this.relationshipManager.relate(resultSet.asList().get(0), "commentOn",
					persistedCommentEntity);
		}
		return persistedCommentEntity;
	}

	/**
	 * Adding a comment at a column level. The comment is related to the given
	 * column statistics, or, when none are given, to the table with the column
	 * name set on the comment.
	 * 
	 * @param commentEntity,
	 *            the CommentEntity
	 * 
	 * @param profileRunId
	 *            the run id for which a comment has to be added
	 * 
	 * @param
	 * 			columnName on which a comment has to be added 
	 * 
	 * @return  persisted commentEntity
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public CommentEntity addCommentOnColumn(CommentEntity commentEntity, String columnName,
			List<String> columnStatisticsTransactionId, long profileRunId, String tableName) {

		CommentEntity persistedCommentEntity = null;

		// A comment on column statistics is stored under "commentOn" without a column name,
		// because the statistics nodes already identify the column.
		if (columnStatisticsTransactionId.size() > 0) {
			persistedCommentEntity = entityManager.persist(commentEntity);
			for (String transactionId : columnStatisticsTransactionId) {
				ColumnStatisticsEntity columnStatisticsEntity = entityManager.find(ColumnStatisticsEntity.class,
						transactionId);
				this.relationshipManager.relate(columnStatisticsEntity, "commentOn",
						persistedCommentEntity);
			}
		} else {
			// The column name must be set before persisting. The comment is related to the table
			// node, not a column node, so this name is the only thing tying it to its column.
			commentEntity.setColumnName(columnName);
			persistedCommentEntity = entityManager.persist(commentEntity);
			Select selectProfileRuntimeToTableEntity = entityManager.createStatementBuilder()
					.select(ProfileRuntimeToTableEntity.class)
					.where(StatementBuilder.and(StatementBuilder.eq("profileRunId", profileRunId),
							StatementBuilder.eq("tableName", tableName)));
			Query<ProfileRuntimeToTableEntity> query = entityManager.createQuery(selectProfileRuntimeToTableEntity);
			ResultSet<ProfileRuntimeToTableEntity> resultSet = query.execute();
			// "commentOnColumn" keeps column-level comments apart from the table's own "commentOn"
			// comments. This way getCommentsOnTable does not return them, and getCommentsOnColumn
			// can filter them by name.
			this.relationshipManager.relate(resultSet.asList().get(0), "commentOnColumn",
					persistedCommentEntity);
		}
		return persistedCommentEntity;
	}

	/**
	 * Retrieving comments on the Model. Returns the comments related to the
	 * profile run node.
	 * 
	 * @param
	 *            profileRunId, the run id
	 * 
	 * @return commentEntities as List
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<CommentEntity> getCommentsOnModel(long profileRunId) {

		ProfileRuntimeEntity profileRuntimeEntityRelation = entityManager.find(ProfileRuntimeEntity.class, profileRunId);
		List<CommentEntity> commentEntities = relationshipManager.findRelated(profileRuntimeEntityRelation,
				"commentOn", CommentEntity.class).asList();
		return commentEntities;
	}

	/**
	 * Retrieving comments on the table. Returns the comments on the table node
	 * along with those on its table statistics and virtual column statistics
	 * nodes, without duplicates
	 * 
	 * @param
	 * 			profileRuntimeToTableEntity
	 * 
	 * @param 
	 * 			tableStatisticsEntityList of all table stats nodes under an associated table
	 * 
	 * @param 
	 * 			virtualTableStatisticsEntityList of all virtualcolumnstats nodes under an associated table
	 * 
	 * @return commentEntities as List
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<CommentEntity> getCommentsOnTable(ProfileRuntimeToTableEntity profileRuntimeToTableEntity,
			List<TableStatisticsEntity> tableStatisticsEntityList,
			List<VirtualColumnStatisticsEntity> virtualTableStatisticsEntityList) {

		List<CommentEntity> commentEntities = new ArrayList<CommentEntity>();
		commentEntities.addAll(relationshipManager.findRelated(profileRuntimeToTableEntity,
				"commentOn", CommentEntity.class).asList());

		for (TableStatisticsEntity tableStatisticsEntity : tableStatisticsEntityList) {
			commentEntities.addAll(relationshipManager.findRelated(tableStatisticsEntity,
					"commentOn", CommentEntity.class).asList());
		}
		for (VirtualColumnStatisticsEntity virtualTableStatisticsEntity : virtualTableStatisticsEntityList) {
			commentEntities.addAll(relationshipManager.findRelated(virtualTableStatisticsEntity,
					"commentOn", CommentEntity.class).asList());
		}

		// The same comment can be reached through several statistics nodes. Duplicates, as judged
		// by CommentEntity equality, are dropped while keeping first-seen order: table node, then
		// table stats, then virtual column stats.
		return commentEntities.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Retrieving comments on the column. This call should be initiated only on
	 * column level node. It should return comments from columnStatistics level
	 * , along with column level node
	 * 
	 * @param
	 * 			profileRuntimeToTableEntity
	 * 
	 * @param 
	 * 			columnStatisticsEntityList List of columnStatistics associated with the given column name
	 * 
	 * @param 
	 * 			columnName as String
	 * 
	 * @return commentEntities as List
	 */

	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<CommentEntity> getCommentsOnColumn(ProfileRuntimeToTableEntity profileRuntimeToTableEntity,
			List<ColumnStatisticsEntity> columnStatisticsEntityList, String columnName) {

		List<CommentEntity> commentEntities = new ArrayList<CommentEntity>();

		for (ColumnStatisticsEntity columnStatisticsEntity : columnStatisticsEntityList) {
			commentEntities.addAll(relationshipManager.findRelated(columnStatisticsEntity,
					"commentOn", CommentEntity.class).asList());
		}

		// All column-level comments of the table share one relation, so they are fetched together
		// and narrowed to the requested column below.
		List<CommentEntity> commentEntitiesColumn = relationshipManager.findRelated(profileRuntimeToTableEntity,
				"commentOnColumn", CommentEntity.class).asList();

		// columnName must be non-null because equals is called on it. Comments with no column name
		// are simply filtered out.
		commentEntities.addAll(commentEntitiesColumn.stream()
				.filter(entity -> columnName.equals(entity.getColumnName()))
				.collect(Collectors.toList()));

		// Distinct drops any comment reached both through several column statistics nodes and
		// through the table's column relation.
		return commentEntities.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Deleting comments on the comment object
	 * 
	 * @param
	 * 			commentId as String
	 * 
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteComments(String commentId) {
		// Only the comment entity is removed by id; no relationship is unlinked here.
		entityManager.remove(CommentEntity.class, commentId);
	}

	/**
	 * Editing comments on the comment object
	 * 
	 * @param
	 * 			commentId as String
	 * 
	 * @param 
	 * 			fieldName as String
	 * 
	 * @param 
	 * 			value as String
	 * 
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void editComments(String commentId, String fieldName, String value) {
		// fieldName is passed straight to set, so it must name a CommentEntity property. Only the
		// row whose commentId matches is updated, and an unknown id updates nothing.
		StatementBuilder builder = entityManager.createStatementBuilder();
		Update updateStatement = builder.update(CommentEntity.class)
				.set(fieldName, value)
				.where(StatementBuilder.eq("commentId", commentId));

		entityManager.update(updateStatement);
	}

	/**
	 * Retrieving Table Statistics Entity based on profileTableRunId and
	 * statisticsId
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @param 
	 * 			statisticsId
	 * 
	 * @return tableStatisticsEntities as List corresponding to the query
	 */

	@Override
	public List<TableStatisticsEntity> getTableStatisticsEntity(String profileTableRunId, String statisticsId) {

		// Property names such as "statisticsID" must match the entity exactly, including case.
		// These lookups carry no @Transactional annotation, unlike the comment methods.
		Select findProfileStats = entityManager.createStatementBuilder()
				.select(TableStatisticsEntity.class)
				.where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
						StatementBuilder.eq("statisticsID", statisticsId)));
		Query<TableStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<TableStatisticsEntity> results = query.execute();
		return results.asList();
	}

	
	/**
	 * Retrieving Virtual Table Statistics Entity based on profileTableRunId and
	 * statisticsId
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @param 
	 * 			statisticsId
	 * 
	 * @return virtualTableStatisticsEntities as List corresponding to the query
	 */

	@Override
	public List<VirtualColumnStatisticsEntity> getVirtualTableStatisticsEntity(String profileTableRunId, String statisticsId) {

		Select findProfileStats = entityManager.createStatementBuilder()
				.select(VirtualColumnStatisticsEntity.class)
				.where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
						StatementBuilder.eq("statisticsID", statisticsId)));
		Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
		return results.asList();
	}

	/**
	 * Retrieving Table Statistics Entity based on profileTableRunId
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @return tableStatisticsEntities as List corresponding to the query
	 */
	@Override
	public List<TableStatisticsEntity> getTableStatisticsEntity(String profileTableRunId) {

		Select findProfileStats = entityManager.createStatementBuilder().select(TableStatisticsEntity.class)
				.where(StatementBuilder.eq("profileTableRunId", profileTableRunId));
		Query<TableStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<TableStatisticsEntity> results = query.execute();
		return results.asList();
	}
	
	
	/**
	 * Retrieving Virtual Table Statistics Entity based on profileTableRunId
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @return virtualTableStatisticsEntities as List corresponding to the query
	 */

	@Override
	public List<VirtualColumnStatisticsEntity> getVirtualTableStatisticsEntity(String profileTableRunId) {

		Select findProfileStats = entityManager.createStatementBuilder().select(VirtualColumnStatisticsEntity.class)
				.where(StatementBuilder.eq("profileTableRunId", profileTableRunId));
		Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
		return results.asList();
	}

	
	/**
	 * Retrieving Column Statistics Entity based on profileTableRunId,
	 * columnName and
	 * statisticsId
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @param 
	 * 			columnName
	 * 
	 * @param 
	 * 			statisticsId
	 * 
	 * @return columnStatisticsEntities as List corresponding to the query
	 */

	@Override
	public List<ColumnStatisticsEntity> getColumnStatisticsEntity(String profileTableRunId, String columnName,
			String statisticsId) {

		// All three conditions must match. An empty list means no statistics exist for that column
		// and statistic in this table run.
		Select findProfileStats = entityManager.createStatementBuilder()
				.select(ColumnStatisticsEntity.class).where(StatementBuilder.and(
						StatementBuilder.eq("profileTableRunId", profileTableRunId),
						StatementBuilder.eq("statisticsID", statisticsId),
						StatementBuilder.eq("columnName", columnName)));
		Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<ColumnStatisticsEntity> results = query.execute();
		return results.asList();
	}

	/**
	 * Retrieving Column Statistics Entity based on profileTableRunId and
	 * columnName
	 * 
	 * @param
	 * 			profileTableRunId
	 * 
	 * @param 
	 * 			columnName
	 * 
	 * @return columnStatisticsEntities as List corresponding to the query
	 */
	@Override
	public List<ColumnStatisticsEntity> getColumnStatisticsEntity(String profileTableRunId, String columnName) {

		Select findProfileStats = entityManager.createStatementBuilder().select(ColumnStatisticsEntity.class)
				.where(StatementBuilder.and(StatementBuilder.eq("profileTableRunId", profileTableRunId),
						StatementBuilder.eq("columnName", columnName)));
		Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
		ResultSet<ColumnStatisticsEntity> results = query.execute();
		return results.asList();
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setRelationshipManager(RelationshipManager relationshipManager) {
		this.relationshipManager = relationshipManager;
	}

}
