/*
 * Exposes profile runs over JAX-RS under /runtime/profile: starting and cancelling runs, reading
 * run status, listing and deleting run history, and returning the configuration a run used. Each
 * endpoint delegates to the shared ProfileRunConfigurationProvider, which must be set through its
 * setter before any request arrives. Most endpoints turn checked failures into a
 * WebApplicationException whose server-error response carries the exception as its entity.
 */
package com.pb.spectrum.profiling.runtime.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.jsonviews.Views;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * ProfilerRuntimeManager Service to Start the Profile Run.
 */
@Manager
@Path("/runtime/profile")
@Produces({"application/json"})
public class ProfilerRuntimeManagerService {
    // Set only through the setter below; until then it is null and every endpoint would fail with
    // a NullPointerException.
    private ProfileRunConfigurationProvider profilerRunConfigurationProvider;

    public void setProfilerRunConfigurationProvider(ProfileRunConfigurationProvider profilerRunConfigurationProvider) {
        this.profilerRunConfigurationProvider = profilerRunConfigurationProvider;
    }

    // No-argument constructor so the hosting container can create the service and then inject the
    // provider.
    public ProfilerRuntimeManagerService() {
    }

    /**
     * Starts a new profile Run for the given profile configuration.
     *
     * @param profileConfigurationId Profile Configuration Guid.
     * @return Returns Map containing profileRunId for the started profile. Sample Response from the
     * service: {"profileRunId":"122"} Note : runtime exceptions are thrown from this method
     * as WebApplicationException. The WebApplicationException contains the exception as
     * response.
     */
    @POST
    @Path("/run")
    public Map<String,String> runProfile(String profileConfigurationId){
        try {
            // The unannotated parameter is the request body, passed unchanged as the configuration
            // id.
            long profileRunId = profilerRunConfigurationProvider.runProfile(profileConfigurationId);
            Map<String, String> response = new HashMap<>();
            // The long id is stored as a String, so the JSON field is a string and not a number.
            response.put("profileRunId", String.valueOf(profileRunId));
            return response;
        } catch (ProfilerRuntimeException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }

    }

    /**
     * Cancels the running profile with given profileRunId
     * @param profileRunId profile run id
     */
    @POST
    @Path("/cancel")
    public Response cancelProfileRun(long profileRunId){
     // No try/catch here, so any exception from the provider propagates without being wrapped in a
     // server-error response.
     profilerRunConfigurationProvider.cancelProfileRun(profileRunId);
        return Response.ok().build();
    }

    @GET
    @Path("/status/{profileRunId}")
    @Consumes({"application/json"})
    public ProfileExecutionResponse getStatus(@PathParam("profileRunId") long profileRunId) {
        // The order matters: the profile name is resolved first because the status lookup needs
        // both the run id and that name.
        try {
            String profileName = profilerRunConfigurationProvider.getProfileNameForRun(profileRunId);
            return profilerRunConfigurationProvider.getProfileStatus(profileRunId, profileName);
        } catch (ProfilerRuntimeException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }

    }

    /**
     * GetHistory for the given profile configurations, serialized as JSON without null fields.
     */
    @GET
    @Path("/getHistory")
    @JsonView({Views.TableView.class})
    public String fetchHistory(@QueryParam("profileConfigurationIds") List<String> profileConfigurationIds) {
        try {
            // A new mapper is built on every call, and NON_NULL omits null fields from the history
            // JSON instead of writing them as null.
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .writeValueAsString(profilerRunConfigurationProvider.fetchHistory(profileConfigurationIds));

        } catch (ProfilingException | JsonProcessingException e) {
            // Failures from the provider and from serialization both become the same server-error
            // response.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Delete the history for the given set of profile run ids.
     */
    @DELETE
    @Path("/deleteHistory")
    public Response deleteHistory(@QueryParam("profileRunIds") List<Long> profileRunIds) {
        try {
            // The fixed true flag is always passed for every id in the list.
            profilerRunConfigurationProvider.deleteHistory(profileRunIds, true);
            return Response.ok().build();
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @GET
    @Path("/config/{profileRunId}")
    public Response getSourceConfig(@PathParam("profileRunId") long profileRunId) {
        try {
            ProfileRuntimeEntity profileRuntimeEntity = profilerRunConfigurationProvider.getProfileRuntimeEntity(profileRunId);
            // A run id with no stored runtime entity gives 404 and not an error; for example, an
            // unknown id yields NOT_FOUND with an empty body.
            if (null != profileRuntimeEntity) {
                ProfileEntity profileConfiguration = profileRuntimeEntity.getProfileConfiguration();
                // The response entity is the profile configuration held on the runtime entity, not
                // the runtime entity itself.
                return Response.ok().entity(profileConfiguration).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

}
