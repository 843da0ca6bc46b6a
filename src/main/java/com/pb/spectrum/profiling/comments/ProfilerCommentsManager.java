package com.pb.spectrum.profiling.comments;

import com.pb.spectrum.profiling.comments.entities.Comment;
import com.pb.spectrum.profiling.comments.entities.CommentEntity;
import com.pb.spectrum.profiling.comments.entities.ModelCommentsCountInfo;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;
import java.util.Map;

/**
 * Used to manage the Profiler comments
 */
public interface ProfilerCommentsManager {

    /**
     * To add the comments on model
     * @param profileRunId profile run ID
     * @param comment comment
     * @return commentID
     */
    String addCommentOnModel(long profileRunId, Comment comment);

    /**
     * To add the comments on table
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param comment comment
     * @return commentID
     */
    String addCommentOnTable(long profileRunId,String modelName,String tableName,Comment comment);

    /**
     * To add the comments on column
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param columnName column name
     * @param comment comment
     * @return commentID
     */
    String addCommentOnColumn(long profileRunId,String modelName,String tableName,String columnName, Comment comment);

    /**
     * To get the comments on model
     * @param profileRunId Profile run ID
     * @return list of comment entities
     */
    List<CommentEntity> getCommentsOnModel(long profileRunId);

    /**
     * To get the comments on table
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @return list of comment entities
     */
    List<CommentEntity> getCommentsOnTable(long profileRunId,String modelName,String tableName);

    /**
     * To get the comments on column
     * @param profileRunId profile run ID
     * @param modelName Data source name
     * @param tableName Table name
     * @param columnName column name
     * @return list of comment entities
     */
    List<CommentEntity> getCommentsOnColumn(long profileRunId,String modelName,String tableName,String columnName);

    /**
     * To delete the comments on the object
     * @param commentId comment id
     */
    void deleteComments(String commentId);
    /**
     *To edit the comment details
     * @param commentId comment id
     * @param commentDetails comment details
     */
    void editComments(String commentId,String commentDetails);
    /**
     * To get the define comment counts on models, table and column
     * @param profileRunId profileRunID
     * @return map
     * @throws ProfilingException
     */
    Map<String, ModelCommentsCountInfo> getCommentCounts(long profileRunId) throws ProfilingException;

}
