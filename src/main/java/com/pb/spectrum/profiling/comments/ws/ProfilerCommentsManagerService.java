/*
 * JAX-RS resource that serves profiling comments as JSON under /comments/profile, passing each
 * request straight to the injected ProfilerCommentsManager. Comments can be added to and listed
 * for a profile run at three depths: the run as a whole, a table within a model, and a column
 * within that table. Deletion, editing and per-model counts are also exposed. Each add endpoint
 * wraps the new ID in a one-entry map, so clients receive {"commentId": ...} rather than a bare
 * string.
 */
package com.pb.spectrum.profiling.comments.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.comments.ProfilerCommentsManager;
import com.pb.spectrum.profiling.comments.entities.Comment;
import com.pb.spectrum.profiling.comments.entities.CommentEntity;
import com.pb.spectrum.profiling.comments.entities.ModelCommentsCountInfo;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/comments/profile")
@Produces(MediaType.APPLICATION_JSON)
@Manager
public class ProfilerCommentsManagerService {
    /**
     * Set through the setter before any request is served; no method here checks it for null.
     */
    private ProfilerCommentsManager profilerCommentsManager;

    public void setProfilerCommentsManager(ProfilerCommentsManager profilerCommentsManager) {
        this.profilerCommentsManager = profilerCommentsManager;
    }

    @POST
    @Path("/add/{profileRunId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, String> addCommentOnModel(@PathParam("profileRunId") long profileRunId, Comment newComment) {
        // A run-level comment is keyed only by the numeric run ID; model, table and column are not
        // part of the request.
        String commentId = profilerCommentsManager.addCommentOnModel(profileRunId, newComment);
        Map<String, String> response = new HashMap<>();
        response.put("commentId", commentId);
        return response;
    }

    @GET
    @Path("{profileRunId}")
    public List<CommentEntity> getCommentsOnModel(@PathParam("profileRunId") long profileRunId) {
        return profilerCommentsManager.getCommentsOnModel(profileRunId);
    }

    @POST
    @Path("/add/{profileRunId}/{modelName}/{tableName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, String> addCommentOnTable(@PathParam("profileRunId") long profileRunId, @PathParam("tableName") String tableName,
                                                @PathParam("modelName") String modelName, Comment newComment) {
        // Path parameters bind by name, so the signature lists tableName before modelName, yet the
        // manager still receives (modelName, tableName) in path order.
        String commentId = profilerCommentsManager.addCommentOnTable(profileRunId, modelName, tableName, newComment);
        Map<String, String> response = new HashMap<>();
        response.put("commentId", commentId);
        return response;

    }

    @GET
    @Path("{profileRunId}/{modelName}/{tableName}")
    public List<CommentEntity> getCommentsOnTable(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                     @PathParam("tableName") String tableName) {
        return profilerCommentsManager.getCommentsOnTable(profileRunId, modelName, tableName);

    }

    @POST
    @Path("/add/{profileRunId}/{modelName}/{tableName}/{columnName}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, String> addCommentOnColumn(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                                 @PathParam("tableName") String tableName, @PathParam("columnName") String columnName,
                                                 Comment newComment) {
        String commentId = profilerCommentsManager.addCommentOnColumn(profileRunId, modelName, tableName, columnName, newComment);
        Map<String, String> response = new HashMap<>();
        response.put("commentId", commentId);
        return response;
    }

    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}")
    public List<CommentEntity> getCommentsOnColumn(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                     @PathParam("tableName") String tableName, @PathParam("columnName") String columnName) {
        // A GET path of two to four segments selects the run, table or column listing;
        // "count/{id}" is the only other two-segment GET.
        return profilerCommentsManager.getCommentsOnColumn(profileRunId, modelName, tableName, columnName);
    }

    @DELETE
    @Path("{commentId}")
    public Response deleteComment(@PathParam("commentId") String commentId) {
        // Returns 200 with an empty body whenever the manager call returns without throwing.
        profilerCommentsManager.deleteComments(commentId);
        return Response.ok().build();
    }

    @PUT
    @Path("{commentId}")
    public Response editComment(@PathParam("commentId") String commentId, Comment descriptionComment) {
        // Only the details text of the request body is forwarded; any other fields in the posted
        // Comment are ignored.
        profilerCommentsManager.editComments(commentId, descriptionComment.getCommentDetails());
        return Response.ok().build();
    }

    @GET
    @Path("count/{profileRunId}")
    public Map<String, ModelCommentsCountInfo> getCommentCounts(@PathParam("profileRunId") long profileRunId) throws ProfilingException {
        // Counts are keyed by a string and held in ModelCommentsCountInfo values;
        // ProfilingException propagates to the JAX-RS runtime unchanged.
        return profilerCommentsManager.getCommentCounts(profileRunId);
    }
}
