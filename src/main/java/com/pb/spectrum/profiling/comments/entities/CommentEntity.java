/*
 * Persisted node for one comment, holding its text, author, time and column name; equality and
 * hashing depend only on the generated comment id.
 */
package com.pb.spectrum.profiling.comments.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Entity for Comment
 */
@NodeEntity
public class CommentEntity implements Serializable {

    /**
     * Assigned by the persistence layer when the node is stored, since createCommentEntity never
     * sets it; it stays null until then.
     */
    @Id(autoGenerate = true)
    @Property(name = "CommentId")
    private String commentId;

    @Property(name = "CommentDetails")
    private String commentDetails;

    @Property(name = "CommentedBy")
    String commentedBy;

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when createCommentEntity
     * builds the entity.
     */
    @Property(name = "CommentTime")
    private long commentTime;

    @Property(name = "ColumnName")
    private String columnName;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentDetails() {
        return commentDetails;
    }

    public void setCommentDetails(String commentDetails) {
        this.commentDetails = commentDetails;
    }

    public String getCommentedBy() {
        return commentedBy;
    }

    public void setCommentedBy(String commentedBy) {
        this.commentedBy = commentedBy;
    }

    public long getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(long commentTime) {
        this.commentTime = commentTime;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommentEntity that = (CommentEntity) o;
        // Two entities whose ids are both still null compare equal, so unsaved comments count as
        // one entry in a set or as one map key.
        return commentId != null ? commentId.equals(that.commentId) : that.commentId == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals treating all null-id
        // entities as equal.
        return (commentId != null ? commentId.hashCode() : 0);
    }

}
