package com.pb.spectrum.profiling.stats;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.stats.summary.ColumnSummary;
import com.pb.spectrum.profiling.stats.summary.StatisticsSummaryManager;
import com.pb.spectrum.profiling.stats.summary.TableSummary;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Statistics Manager Service to get stats results for particular profile run in json format.
 */
@Manager
@Path("/runtime/profile/stats")
@Produces({"application/json"})
public class StatisticsManagerService {

    // Both managers arrive through the setters below and are dereferenced by every endpoint, so
    // both must be injected before requests are served.
    private StatisticsManager statisticsManager;
    private StatisticsSummaryManager statisticsSummaryManager;

    public void setStatisticsSummaryManager(StatisticsSummaryManager statisticsSummaryManager) {
        this.statisticsSummaryManager = statisticsSummaryManager;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager= statisticsManager;
    }


    /**
     * Fetch stats of a column for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @param columnName    Column Name String
     * @return Results Object
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileRunId") long profileRunId,
                                         @PathParam("modelName") String modelName,
                                         @PathParam("tableName") String fullTableName,
                                         @PathParam("columnName") String columnName,
                                         @PathParam("statsID") String statsId) {
        try {
            // Five path segments select this column overload; the table overload takes four and
            // the model overload three. Across all overloads, paths beginning with list or summary
            // go to those endpoints, because JAX-RS ranks literal segments above templates of the
            // same length.
            return statisticsManager.fetchColumnLevelStatistics(profileRunId, modelName, fullTableName, columnName, statsId);
        } catch (ProfilingException e) {
            // The exception object becomes the 500 entity; the endpoints in this class map
            // ProfilingException the same way.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch Preview of a column for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @param columnName    Column Name String
     * @return Results Object
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}/{statsID}/preview")
    public String fetchPreview(@PathParam("profileRunId") long profileRunId,
                               @PathParam("modelName") String modelName,
                               @PathParam("tableName") String fullTableName,
                               @PathParam("columnName") String columnName,
                               @PathParam("statsID") String statsID,
                               @QueryParam("value") String value,
                               @QueryParam("valueType") @DefaultValue("") String valueType,
                               @QueryParam("from") @DefaultValue("1") int from,
                               @QueryParam("to") @DefaultValue("100") int to) {
        try {
            // A fresh mapper with Include.ALWAYS keeps null fields in the preview JSON. The
            // trailing null means no value list, because this GET form carries a single value
            // only.
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.ALWAYS)
                    .writeValueAsString(statisticsManager.getColumnPreview(profileRunId, modelName, fullTableName, columnName, statsID, value, valueType, from, to, null));

        } catch (ProfilingException | JsonProcessingException e) {
            // A serialization failure is answered with 500 just like a profiling failure.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch Preview of a column for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @param columnName    Column Name String
     * @param previewRequest preview value(s), value type and range
     * @return Results Object
     */
    @POST
    @Consumes({"application/json"})
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}/{statsID}/preview")
    public String fetchMultiValuePreview(@PathParam("profileRunId") long profileRunId,
                               @PathParam("modelName") String modelName,
                               @PathParam("tableName") String fullTableName,
                               @PathParam("columnName") String columnName,
                               @PathParam("statsID") String statsID,
                               PreviewRequest previewRequest) {
        try {
            // A missing valueType becomes "" to match the GET default. from and to are passed
            // exactly as the request body gives them, without the GET defaults of 1 and 100.
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.ALWAYS)
                    .writeValueAsString(statisticsManager.getColumnPreview(profileRunId, modelName, fullTableName, columnName, statsID,
                            previewRequest.getValue(),previewRequest.getValueType() != null ? previewRequest.getValueType() : "" ,
                            previewRequest.getFrom(), previewRequest.getTo(), previewRequest.getValues()));

        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch stats of a table for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @return Results Object
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileRunId") long profileRunId,
                                         @PathParam("modelName") String modelName,
                                         @PathParam("tableName") String fullTableName,
                                         @PathParam("statsID") String statsId) {
        try {
            return statisticsManager.fetchTableLevelStatistics(profileRunId, modelName, fullTableName, statsId);

        } catch (ProductSecurityAccessDeniedException e) {
            // Access denial answers 403 with no entity. Only this endpoint, the table summary and
            // isKeyColumn map it this way.
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch Preview of a table for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @return Results Object
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{statsID}/preview")
    public String fetchPreview(@PathParam("profileRunId") long profileRunId,
                               @PathParam("modelName") String modelName,
                               @PathParam("tableName") String fullTableName,
                               @PathParam("statsID") String statsID,
                               @QueryParam("value") String value,
                               @QueryParam("valueType") @DefaultValue("") String valueType,
                               @QueryParam("from") @DefaultValue("1") int from,
                               @QueryParam("to") @DefaultValue("100") int to) {
        try {
            // Five-segment paths ending in the literal preview land here rather than in the column
            // stats overload, since the template with more literal characters wins. Omitted from,
            // to and valueType default to 1, 100 and "".
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.ALWAYS)
                    .writeValueAsString(statisticsManager.getTablePreview(profileRunId, modelName, fullTableName, statsID, value, valueType, from, to));

        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch stats of a Model for a specific profile run
     *
     * @param profileRunId profile run id
     * @param modelName    model name
     * @return Results Object
     */
    @GET
    @Path("{profileRunId}/{modelName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileRunId") long profileRunId,
                                         @PathParam("modelName") String modelName,
                                         @PathParam("statsID") String statsID) {
        try {
            // Three-segment paths starting with list or summary are routed to those endpoints
            // instead of this one.
            return statisticsManager.fetchModelLevelStatistics(profileRunId, modelName, statsID);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch available stat list for a specific column run for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @param columnName    Column Key String
     * @return stat ids with their properties
     */

    @GET
    @Path("list/{profileRunId}/{modelName}/{tableName}/{columnName}/")
    public StatsInfoWithProperties getAvailableStats(@PathParam("profileRunId") long profileRunId,
                                                     @PathParam("modelName") String modelName,
                                                     @PathParam("tableName") String fullTableName,
                                                     @PathParam("columnName") String columnName) {
        try {
            return statisticsManager.fetchStatsInfoListForColumn(profileRunId, modelName, fullTableName, columnName);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch available stat list for a specific table run for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @return stat ids with their properties
     */
    @GET
    @Path("list/{profileRunId}/{modelName}/{tableName}/")
    public StatsInfoWithProperties getAvailableStats(@PathParam("profileRunId") long profileRunId,
                                                     @PathParam("modelName") String modelName,
                                                     @PathParam("tableName") String fullTableName) {
        try {
            return statisticsManager.fetchStatsInfoListForTable(profileRunId, modelName, fullTableName);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch available stat list for a specific model run for a specific profile run
     *
     * @param profileRunId profile run id
     * @param modelName    model name
     * @return stat ids with their properties
     */
    @GET
    @Path("list/{profileRunId}/{modelName}/")
    public StatsInfoWithProperties getAvailableStats(@PathParam("profileRunId") long profileRunId,
                                                     @PathParam("modelName") String modelName) {
        try {
            return statisticsManager.fetchStatsInfoListForModel(profileRunId, modelName);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch summary for a specific profile run
     *
     * @param profileRunId profile run id
     * @param modelName    model name
     * @return List of table summaries.
     */
    @GET
    @Path("summary/{profileRunId}/{modelName}/")
    public List<TableSummary> getSummary(@PathParam("profileRunId") long profileRunId,
                                         @PathParam("modelName") String modelName) {
        try {
            // Summary for every table of the model. Access denial gets no separate 403 mapping
            // here, unlike the table summary.
            return statisticsSummaryManager.fetchSummaryForModel(profileRunId, modelName);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Fetch column summaries of a specific table for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @return List of column summaries.
     */
    @GET
    @Path("summary/{profileRunId}/{modelName}/{tableName}")
    public List<ColumnSummary> getSummary(@PathParam("profileRunId") long profileRunId,
                                          @PathParam("modelName") String modelName,
                                          @PathParam("tableName") String fullTableName) {
        try {
            // The same table summary list also backs isKeyColumn below.
            return statisticsSummaryManager.fetchSummaryForTable(profileRunId, modelName, fullTableName);
        } catch (ProductSecurityAccessDeniedException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Tell whether a column is a candidate key for a specific profile run
     *
     * @param profileRunId  profile run id
     * @param modelName     model name
     * @param fullTableName table name in FQN format
     * @param columnName    column name
     * @return TRUE if the column is a candidate key, FALSE otherwise.
     */
    @GET
    @Path("summary/{profileRunId}/{modelName}/{tableName}/{columnName}")
    public Boolean isKeyColumn(@PathParam("profileRunId") long profileRunId,
                                  @PathParam("modelName") String modelName,
                                  @PathParam("tableName") String fullTableName,
                                  @PathParam("columnName") String columnName) {
        // Starts FALSE, so an empty summary or a column name not found in it answers FALSE rather
        // than 404.
        Boolean isKey = Boolean.FALSE;
        try {
            // The whole table summary is fetched to answer for one column.
            List<ColumnSummary> columnSummaryList = statisticsSummaryManager.fetchSummaryForTable(profileRunId, modelName, fullTableName);
            for (ColumnSummary columnSummary : columnSummaryList) {
                // Exact, case-sensitive name match. A same-named entry that is not a candidate key
                // does not end the loop, so a later entry with that name can still make the answer
                // TRUE.
                if (columnSummary.getColumnName().equals(columnName)) {
                    if (columnSummary.isCandidateKey()) {
                        isKey = Boolean.TRUE;
                        // The first matching candidate key settles the answer.
                        break;
                    }
                }
            }
            return isKey;
        } catch (ProductSecurityAccessDeniedException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

}
