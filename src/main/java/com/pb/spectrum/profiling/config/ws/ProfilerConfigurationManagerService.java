/*
 * JSON endpoints under /configuration/profile that create, read, list, update and delete profiles,
 * each delegating to ProfilerConfigurationManager. Most GET endpoints serialize their result
 * themselves with a fresh ObjectMapper that omits nulls, and return the string. createProfile and
 * listProfileInfos instead return objects for the JAX-RS provider to write. Caught failures become
 * a WebApplicationException with a server-error response carrying the exception. An access denial
 * on a single run becomes 403.
 */
package com.pb.spectrum.profiling.config.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.profiling.common.ProfileNotFoundException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;

import java.io.IOException;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Manager
@Path("/configuration/profile")
@Produces(MediaType.APPLICATION_JSON)
public class ProfilerConfigurationManagerService {

    private ProfilerConfigurationManager profilerConfigurationManager;

    public void setProfilerConfigurationManager(ProfilerConfigurationManager profilerConfigurationManager) {
        this.profilerConfigurationManager = profilerConfigurationManager;
    }

    @Path("/create")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String,String> createProfile(ProfileEntity configuration) {
        try {
            String profileId = profilerConfigurationManager.createProfile(configuration);
            Map<String, String> response = new HashMap<>();
            response.put("profileId",String.valueOf(profileId));

            return response;
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/info/{profileId}")
    @GET
    public String getProfileInfo(@PathParam("profileId") String profileId) {
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileInfo(profileId));
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/info/{profileId}/{profileRunId}")
    @GET
    public String getProfileInfo(@PathParam("profileId") String profileId, @PathParam("profileRunId") long profileRunId) {
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileInfo(profileId, profileRunId));
        } catch (ProductSecurityAccessDeniedException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } catch (ProfilingException | IOException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/list/info/all")
    @GET
    public List<ProfileInfo> listProfileInfos() {
        return profilerConfigurationManager.listProfileInfos();
    }

    @Path("{profileId}")
    @GET
    public String getProfile(@PathParam("profileId") String profileId) {
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileEntity(profileId));
        } catch (JsonProcessingException | ProfileNotFoundException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/list/all")
    @GET
    public String listProfiles() {
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.listProfiles());
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/{profileId}")
    @DELETE
    public Response deleteProfile(@PathParam("profileId") String profileId) {
        try {
            profilerConfigurationManager.deleteProfile(profileId);
            return Response.ok().build();
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/update")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateProfile(ProfileEntity configuration) {
        try {
            profilerConfigurationManager.updateProfile(configuration);
            return Response.ok().build();
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }
}
