package com.pb.spectrum.profiling.comments;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.comments.entities.Comment;
import com.pb.spectrum.profiling.comments.entities.CommentEntity;
import com.pb.spectrum.profiling.comments.entities.ModelCommentsCountInfo;
import com.pb.spectrum.profiling.comments.entities.TableCommentsCountInfo;
import com.pb.spectrum.profiling.comments.persistence.ProfilerCommentsPersistenceManager;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to manage the Profiler comments
 */
public class ProfilerCommentsManagerImpl implements ProfilerCommentsManager {

    /**
     * Injected through the setters below; each must be set before any method that uses it is
     * called.
     */
    private ProfilerCommentsPersistenceManager profilerCommentsPersistenceManager;

    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;

    private ProductSecurityManager productSecurityManager;

    /**
     * To add the comments on model
     * @param profileRunId profile run ID
     * @param comment comment
     * @return commentID
     */
    @Override
    public String addCommentOnModel(long profileRunId, Comment comment) {
        return profilerCommentsPersistenceManager.addCommentOnModel(createCommentEntity(comment), profileRunId).getCommentId();
    }

    /**
     * To add the comments on table
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param comment comment
     * @return commentID
     */
    @Override
    public String addCommentOnTable(long profileRunId, String modelName, String tableName, Comment comment) {
        // Each requested statistic ID ends up in exactly one of these lists: table statistics are
        // checked first, virtual column statistics only if none match.
        List<String> tableStatisticsTransactionId = new ArrayList<>();
        List<String> virtualColumnStatisticsTransactionId = new ArrayList<>();
        // A null statistic list stores the comment with both lists empty.
        if(comment.getStatisticId() != null) {
            for (String statisticsId : comment.getStatisticId()) {
                List<TableStatisticsEntity> tableStatisticsEntities = getTableStatisticsTransactionId(profileRunId, modelName, tableName, statisticsId);
                // Only the first matching table statistic is used when several share the ID.
                if(tableStatisticsEntities.size() > 0) {
                    tableStatisticsTransactionId.add(tableStatisticsEntities.get(0).getTransactionId());
                } else {
                    // Fallback for statistic IDs with no table statistic. If no virtual statistic
                    // matches either, get(0) throws IndexOutOfBoundsException and the comment is
                    // not added.
                    ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
                    List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntities = profilerCommentsPersistenceManager.getVirtualTableStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(),statisticsId);
                    virtualColumnStatisticsTransactionId.add(virtualColumnStatisticsEntities.get(0).getTransactionId());
                }
            }
        }

        // Only tableName, not modelName, goes to storage; the model name serves only to resolve
        // statistic IDs above.
        return profilerCommentsPersistenceManager.addCommentOnTable(createCommentEntity(comment), profileRunId, tableName, tableStatisticsTransactionId, virtualColumnStatisticsTransactionId).getCommentId();

    }

    /**
     * To add the comments on column
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param columnName column name
     * @param comment comment
     * @return commentID
     */
    @Override
    public String addCommentOnColumn(long profileRunId, String modelName, String tableName, String columnName, Comment comment) {
        // One transaction ID per statistic ID, in the same order. A null statistic list stores the
        // comment with an empty list.
        List<String> columnStatisticsTransactionId = new ArrayList<>();
        if(comment.getStatisticId() != null) {
            for (String statisticsId : comment.getStatisticId()) {
                columnStatisticsTransactionId.add(getColumnStatisticsTransactionId(profileRunId, modelName, tableName, columnName, statisticsId));
            }
        }
        return profilerCommentsPersistenceManager.addCommentOnColumn(createCommentEntity(comment), columnName, columnStatisticsTransactionId, profileRunId, tableName).getCommentId();

    }

    /**
     * To get the comments on model
     * @param profileRunId Profile run ID
     * @return list of comment entities
     */
    @Override
    public List<CommentEntity> getCommentsOnModel(long profileRunId) {
        return profilerCommentsPersistenceManager.getCommentsOnModel(profileRunId);
    }

    /**
     * To get the comments on table
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @return list of comment entities
     */
    @Override
    public List<CommentEntity> getCommentsOnTable(long profileRunId, String modelName, String tableName) {
        // Gathers both table statistics and virtual column statistics of this table run, the same
        // two kinds addCommentOnTable links to.
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        List<TableStatisticsEntity> tableStatisticsEntity = profilerCommentsPersistenceManager.getTableStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId());
        List<VirtualColumnStatisticsEntity> virtualTableStatisticsEntity = profilerCommentsPersistenceManager.getVirtualTableStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId());
        return profilerCommentsPersistenceManager.getCommentsOnTable(profileRuntimeToTableEntity,tableStatisticsEntity,virtualTableStatisticsEntity);
    }

    /**
     * To get the comments on column
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param columnName column name
     * @return list of comment entities
     */
    @Override
    public List<CommentEntity> getCommentsOnColumn(long profileRunId, String modelName, String tableName, String columnName) {
        // Only regular column statistics are consulted here, as in addCommentOnColumn.
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        List<ColumnStatisticsEntity> columnStatisticsEntity = profilerCommentsPersistenceManager.getColumnStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName);
        return profilerCommentsPersistenceManager.getCommentsOnColumn(profileRuntimeToTableEntity,columnStatisticsEntity,columnName);
    }

    /**
     * To delete the comments on the object
     * @param commentId Comment id
     */
    @Override
    public void deleteComments(String commentId) {
        profilerCommentsPersistenceManager.deleteComments( commentId);
    }

    /**
     * To edit the comment details
     * @param commentId comment id
     * @param commentDetails comment details
     */
    @Override
    public void editComments(String commentId, String commentDetails) {
        // The literal names the field to update and is the same text as
        // CommentConstants.COMMENT_DETAILS.
        profilerCommentsPersistenceManager.editComments(commentId, "commentDetails", commentDetails);
    }

    /**
     * Returns a single-entry map keyed by the profile's data source name, holding comment counts
     * for the model, each configured table and each of its columns.
     */
    @Override
    public Map<String, ModelCommentsCountInfo> getCommentCounts(long profileRunId) {
        Map<String, ModelCommentsCountInfo> response = new HashMap<>();
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
        SourceConfig sourceConfig = profileEntity.getSourceConfig();
        response.put(sourceConfig.getDataSource(),populateCommentsCount(profileRunId,sourceConfig.getDataSource(),sourceConfig.getTables()));
        return response;
    }

    /**
     * Each column and each table triggers its own runtime-table lookup and comment query. For
     * example, 2 tables of 10 columns make 22 count calls, plus 1 for the model.
     */
    private ModelCommentsCountInfo populateCommentsCount(long profileRunId,String modelName,List<Table> tableList){
        ModelCommentsCountInfo modelCommentsCountInfo = new ModelCommentsCountInfo();
        // LinkedHashMap keeps tables in source-configuration order; column counts use HashMap and
        // have no defined order. A repeated table or column name overwrites the earlier count.
        Map<String, TableCommentsCountInfo> commentTables = new LinkedHashMap<>();
        for(Table table : tableList) {
            TableCommentsCountInfo tableCommentsCountInfo = new TableCommentsCountInfo();
            List<Field> columnList = table.getColumns();
            Map<String, Integer> columnCommentCount = new HashMap<>();
            for(Field field : columnList){
                columnCommentCount.put(field.getName(),getCommentsOnColumn(profileRunId, modelName, table.getName(), field.getName()).size());
            }
            tableCommentsCountInfo.setCount(getCommentsOnTable(profileRunId, modelName, table.getName()).size());
            tableCommentsCountInfo.setColumns(columnCommentCount);
            commentTables.put(table.getName(),tableCommentsCountInfo);
        }
        modelCommentsCountInfo.setCount(getCommentsOnModel(profileRunId).size());
        modelCommentsCountInfo.setTable(commentTables);
        return modelCommentsCountInfo;
    }

    /**
     * Create the comment entity
     * @param comment comment
     * @return CommentEntity
     */
    private CommentEntity createCommentEntity(Comment comment) {

        // commentId stays unset because the entity's @Id is autoGenerate. Author and time always
        // come from the current login and the clock (epoch milliseconds), never from the incoming
        // Comment.
        CommentEntity commentEntity = new CommentEntity();
        commentEntity.setCommentDetails(comment.getCommentDetails());
        commentEntity.setCommentedBy(productSecurityManager.getCurrentLoggedInUsername());
        commentEntity.setCommentTime(System.currentTimeMillis());
        return commentEntity;
    }

    /**
     * Returns the matching entities, possibly empty; the caller uses emptiness to choose between
     * table and virtual statistics.
     */
    private List<TableStatisticsEntity> getTableStatisticsTransactionId(long profileRunId, String modelName, String tableName, String statisticsId) {
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        return profilerCommentsPersistenceManager.getTableStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(), statisticsId);
    }

    /**
     * Takes the first matching column statistic. An unknown statistic ID makes get(0) throw
     * IndexOutOfBoundsException, so the whole add fails before anything is stored.
     */
    private String getColumnStatisticsTransactionId(long profileRunId, String modelName, String tableName, String columnName, String statisticsId) {
        ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
        List<ColumnStatisticsEntity> columnStatisticsEntity =  profilerCommentsPersistenceManager.getColumnStatisticsEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName, statisticsId);
        return columnStatisticsEntity.get(0).getTransactionId();
    }

    /**
     * Used to set profilerCommentsPersistenceManager on the current implementation
     * @param profilerCommentsPersistenceManager profilerCommentsPersistenceManager to be set
     */
    public void setProfilerCommentsPersistenceManager(ProfilerCommentsPersistenceManager profilerCommentsPersistenceManager) {
        this.profilerCommentsPersistenceManager = profilerCommentsPersistenceManager;
    }

    /**
     * Used to set productSecurityManager on the current implementation
     * @param productSecurityManager ProductSecurityManager
     */
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    /**
     * Used to set profilerRuntimePersistenceManager on the current implementation
     * @param profilerRuntimePersistenceManager profilerRuntimePersistenceManager to be set
     */
    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }
}
