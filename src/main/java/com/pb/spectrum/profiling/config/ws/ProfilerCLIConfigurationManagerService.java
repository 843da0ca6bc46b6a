/*
 * Read-only JSON endpoints under cli/configuration/profile that look profiles up by name, ignoring
 * case. Three endpoints filter listProfileInfos from the configuration manager, while
 * allProfileRunIdsByName filters fetchHistory(null) from the run provider instead. Each result is
 * written to a JSON string by a fresh ObjectMapper that omits null fields. Any exception becomes a
 * WebApplicationException whose server-error response carries the exception. Both collaborators
 * arrive through setters and must be set before a request comes in.
 */
package com.pb.spectrum.profiling.config.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Manager
@Path("cli/configuration/profile")
@Produces(MediaType.APPLICATION_JSON)
public class ProfilerCLIConfigurationManagerService {

    private ProfilerConfigurationManager profilerConfigurationManager;
    private ProfileRunConfigurationProvider profilerRunConfigurationProvider;

    public void setProfilerConfigurationManager(ProfilerConfigurationManager profilerConfigurationManager) {
        this.profilerConfigurationManager = profilerConfigurationManager;
    }

    public void setProfilerRunConfigurationProvider(ProfileRunConfigurationProvider profilerRunConfigurationProvider){
        this.profilerRunConfigurationProvider= profilerRunConfigurationProvider;
    }

    @Path("/profileIdByName/{profileName}")
    @GET
    public String profileIdByName(@PathParam("profileName") String profileName) {
        try {
            // An info whose configuration or name is null throws NullPointerException, which is
            // then reported as a server error.
            List<ProfileInfo> profileInfos = profilerConfigurationManager.listProfileInfos().stream().filter(profileInfo -> profileInfo.getProfileConfiguration().getName().equalsIgnoreCase(profileName)).collect(Collectors.toList());
            List<String> profileIds = profileInfos.stream().map(profileInfo -> {
                return profileInfo.getProfileConfiguration().getProfileId();
            }).collect(Collectors.toList());

            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profileIds);
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/profileLatestRunIdByName/{profileName}")
    @GET
    public String profileLatestRunIdByName(@PathParam("profileName") String profileName) {
        try {
            List<ProfileInfo> profileInfos = profilerConfigurationManager.listProfileInfos().stream().filter(profileInfo -> profileInfo.getProfileConfiguration().getName().equalsIgnoreCase(profileName)).collect(Collectors.toList());
            List<Long> profileRunIds = profileInfos.stream().filter(profileInfoFilter -> profileInfoFilter.getProfileRuntimeEntity() != null).map(profileInfo -> {
                return profileInfo.getProfileRuntimeEntity().getProfileRunId();
            }).collect(Collectors.toList());

            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profileRunIds);
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/modelDetailsByName/{profileName}")
    @GET
    public String modelDetailsByName(@PathParam("profileName") String profileName) {
        try {
            List<ProfileInfo> profileInfos = profilerConfigurationManager.listProfileInfos().stream().filter(profileInfo -> profileInfo.getProfileConfiguration().getName().equalsIgnoreCase(profileName)).collect(Collectors.toList());

            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(getModelTableColumnMapping(profileInfos));
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/allProfileRunIdsByName/{profileName}")
    @GET
    public String getHistoryByName(@PathParam("profileName") String profileName) {
        try {
            List<ProfileInfo> profileInfos = profilerRunConfigurationProvider.fetchHistory(null).stream().filter(profileInfo -> profileInfo.getProfileConfiguration().getName().equalsIgnoreCase(profileName)).collect(Collectors.toList());
            List<Long> profileRunIds = profileInfos.stream().filter(profileInfoFilter -> profileInfoFilter.getProfileRuntimeEntity() != null).map(profileInfo -> {
                return profileInfo.getProfileRuntimeEntity().getProfileRunId();
            }).collect(Collectors.toList());
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profileRunIds);
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * When two matching profiles share a data source, the later one in list order replaces the
     * earlier entry rather than merging with it, and tables with the same name overwrite each
     * other in the same way. A null source config or table list throws NullPointerException.
     */
    private Map<String, Map<String, List<String>>> getModelTableColumnMapping(List<ProfileInfo> profileInfos) {
        Map<String, Map<String, List<String>>> modelTableColumn = new HashMap<>();

        for (ProfileInfo profileInfo : profileInfos) {
            ProfileEntity profileEntity = profileInfo.getProfileConfiguration();
            SourceConfig sourceConfig = profileEntity.getSourceConfig();
            Map<String, List<String>> tableColumnList = new HashMap<>();
            for (Table table : sourceConfig.getTables()) {
                tableColumnList.put(table.getName(), table.getColumns().stream().map(Field::getName).collect(Collectors.toList()));
            }
            modelTableColumn.put(sourceConfig.getDataSource(), tableColumnList);
        }
        return modelTableColumn;
    }
}
