package com.pb.spectrum.profiling.comments.persistence;

import com.pb.spectrum.profiling.comments.entities.CommentEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;

import java.util.List;

/**
 * Interface for the CommentsPersistenceManager 
 * 
 */
public interface ProfilerCommentsPersistenceManager {
	/**
	 * Adding a comment on a model. A model comment is associated with the root model node only.
	 *@param commentEntity, the CommentEntity
	 *@param runId the run id for which a comment has to be added
	 *@return the persisted commentEntity
	 */
	public CommentEntity addCommentOnModel(CommentEntity commentEntity, long runId);
	
	/**
	 * Adding a comment on a table. Comments on a table can be added at :
	 * Table stats level, virtual column stats level or table level
	 *@param commentEntity, the CommentEntity
	 *@param runId the run id for which a comment has to be added
	 *@param tableName , on which a comment has to be added
	 *@param tableStatisticsTransactionId
	 *@param virtualColumnStatisticsTransactionId
	 *@return the persisted commentEntity
	 */
	public CommentEntity addCommentOnTable(CommentEntity commentEntity,long runId,String tableName,
			List<String> tableStatisticsTransactionId , List<String> virtualColumnStatisticsTransactionId);
	
	/**
	 * Adding a comment on a column. 
	 *@param commentEntity, the CommentEntity
	 *@param columnName on which a comment has to added
	 *@param columnStatisticsTransactionId
	 *@param runId the run id for which a comment has to be added
	 *@param tableName , on which a comment has to be added	 
	 *@return the persisted commentEntity
	 */
	public CommentEntity addCommentOnColumn(CommentEntity commentEntity,String columnName,List<String> columnStatisticsTransactionId,
			long runId,String tableName);
	
	/**
	 * Retrieving comments on the model
	 *@param runId
	 *@return commentEntities as List
	 */
	public List<CommentEntity> getCommentsOnModel(long runId) ;

	/**
	 * Retrieving comments on the table . This returns the comments on the table itself
	 * along with those on its table stats and virtual column stats nodes
	 *@param profileRuntimeToTableEntity
	 *@param tableStatisticsEntityList
	 *@param virtualTableStatisticsEntityList
	 *@return commentEntities as List
	 */
	public List<CommentEntity> getCommentsOnTable(ProfileRuntimeToTableEntity profileRuntimeToTableEntity,
			List<TableStatisticsEntity> tableStatisticsEntityList ,
			List<VirtualColumnStatisticsEntity> virtualTableStatisticsEntityList);
	
	/**
	 * Retrieving comments on the column . This returns the comments on the column stats nodes
	 * along with the column level comments of the parent table node for the given column
	 *@param profileRuntimeToTableEntity
	 *@param columnStatisticsEntityList
	 *@param columnName
	 *@return commentEntities as List
	 */
	
	public List<CommentEntity> getCommentsOnColumn(ProfileRuntimeToTableEntity profileRuntimeToTableEntity,
			List<ColumnStatisticsEntity> columnStatisticsEntityList , String columnName);
	

	/**
	 * Deleting comments on the comment object
	 *@param commentId
	 */
	public void deleteComments(String commentId);
	
	/**
	 * Editing comments on the the comment object
	 *@param commentId, fieldName,value
	 */
	public void editComments(String commentId,String fieldName,String value);
	
	/**
	 * Retrieving Table Statistics Entity based on profileTableRunId and statisticsId
	 *@param profileTableRunId
	 *@param statisticsId
	 *@return tableStatisticsEntities
	 */
	public List<TableStatisticsEntity> getTableStatisticsEntity(String profileTableRunId,String statisticsId);
	
	/**
	 * Retrieving Virtual Table Statistics Entity based on profileTableRunId and statisticsId
	 *@param profileTableRunId
	 *@param statisticsId
	 *@return virtualColumnStatisticsEntities
	 */
	public List<VirtualColumnStatisticsEntity> getVirtualTableStatisticsEntity(String profileTableRunId,String statisticsId);

	
	/**
	 * Retrieving Table Statistics Entity based on profileTableRunId 
	 *@param profileTableRunId
	 *@return tableStatisticsEntities
	 */
	public List<TableStatisticsEntity> getTableStatisticsEntity(String profileTableRunId);
	
	/**
	 * Retrieving Virtual Table Statistics Entity based on profileTableRunId 
	 *@param profileTableRunId
	 *@return virtualColumnStatisticsEntities
	 */
	public List<VirtualColumnStatisticsEntity> getVirtualTableStatisticsEntity(String profileTableRunId);
	
	/**
	 * Retrieving Column Statistics Entity based on profileTableRunId, columnName and statisticsId
	 *@param profileTableRunId
	 *@param columnName
	 *@param statisticsId
	 *@return columnStatisticsEntities
	 */
	public List<ColumnStatisticsEntity> getColumnStatisticsEntity(String profileTableRunId,String columnName,
			String statisticsId);
	
	/**
	 * Retrieving Column Statistics Entity based on profileTableRunId and columnName
	 *@param profileTableRunId
	 *@param columnName
	 *@return columnStatisticsEntities
	 */
	public List<ColumnStatisticsEntity> getColumnStatisticsEntity(String profileTableRunId,String columnName); 

}
