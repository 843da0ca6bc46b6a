/*
 * Serializable user comment: its text together with the ids of the statistics it refers to.
 */
package com.pb.spectrum.profiling.comments.entities;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable {

    private String commentDetails;

    /**
     * A list, so one comment can point at several statistics; it stays null until set.
     */
    private List<String> statisticId;

    public String getCommentDetails() {
        return commentDetails;
    }

    public void setCommentDetails(String commentDetails) {
        this.commentDetails = commentDetails;
    }

    public List<String> getStatisticId() {
        return statisticId;
    }

    public void setStatisticId(List<String> statisticId) {
        this.statisticId = statisticId;
    }
}
