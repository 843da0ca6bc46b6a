/*
 * Collects the string names the comment code uses as keys for comment properties and lookup
 * parameters.
 */
package com.pb.spectrum.profiling.comments.constant;

/**
 * Used as a constant class
 */
public class CommentConstants {

    public static final String COMMENT_ON = "commentOn";
    public static final String  COMMENT_ON_COLUMN= "commentOnColumn";
    public static final String PROFILE_TABLE_RUN_ID = "profileTableRunId";
    public static final String STATISTICS_ID = "statisticsID";
    public static final String COMMENT_ID = "commentId";
    /**
     * Same value as the field name that editComments hands to the persistence layer when it
     * changes a comment's text.
     */
    public static final String COMMENT_DETAILS = "commentDetails";
    public static final String PROFILE_RUN_ID= "profileRunId";
    public static final String TABLE_NAME = "tableName";
    public static final String COLUMN_NAME = "columnName";


}
