/*
 * REST resource under /option that exchanges profiler options as JSON. PUT forwards the posted map
 * to ProfilerOptionManager.updateOption, and GET returns the map from getProfilingOptions. Both
 * handlers turn a ProfilingException into a WebApplicationException whose server-error response
 * carries the exception as its entity.
 */
package com.pb.spectrum.profiling.options.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.options.ProfilerOptionManager;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Manager
@Path("/option")
@Produces("application/json")
public class ProfilerOptionsManagerService {
    /**
     * Injected through the setter; both handlers call it, so it has to be set before requests
     * arrive.
     */
    private ProfilerOptionManager profilerOptionManager;

    public void setProfilerOptionManager(ProfilerOptionManager profilerOptionManager) {
        this.profilerOptionManager = profilerOptionManager;
    }

    @PUT
    @Path("/")
    @Consumes("application/json")
    public Response updateProfile(Map<String,Object> profilerOption){
        try {
            profilerOptionManager.updateOption(profilerOption);
            // Success answers 200 with an empty body.
            return Response.ok().build();
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @GET
    @Path("/")
    public Map<String,Object> getDefaultProfilerOption(){
        try {
            return profilerOptionManager.getProfilingOptions();
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

}
