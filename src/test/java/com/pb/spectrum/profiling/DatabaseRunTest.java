/*
 * Integration tests of profile runs over a named in-memory H2 database. The class setup registers
 * the database URL as data source crm, creates and fills two tables, then creates a
 * connection-type profile and waits for its run to end. Later tests read the ids of that run and
 * profile from static fields. Each test checks results through HTTP or through beans from the
 * module context, so it relies on this setup and on ModuleFixture.startModule having run before
 * it.
 */
package com.pb.spectrum.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.api.ProfileRunMetadataProvider;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.config.ProfilerConfigurationProvider;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs over an H2 data source, through a connection source and a model source, and the lookups other modules make. */
public class DatabaseRunTest extends ModuleFixture {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup's connection closes, so
     * the later run still finds the tables.
     */
    static final String URL = "jdbc:h2:mem:crm;DB_CLOSE_DELAY=-1";
    /**
     * Both profiles share this table list; ORDERS lists a MISSING column that the created table
     * lacks.
     */
    static final String TABLES = "[{\"name\":\"CUSTOMERS\",\"columns\":[{\"name\":\"ID\",\"type\":\"integer\"},{\"name\":\"NAME\",\"type\":\"string\"}]},"
            + "{\"name\":\"ORDERS\",\"columns\":[{\"name\":\"ID\",\"type\":\"integer\"},{\"name\":\"AMOUNT\",\"type\":\"integer\"},"
            + "{\"name\":\"MISSING\",\"type\":\"string\"}]}]";
    /**
     * Filled once by createDataSource and read by connectionRunReadsTheDataSource and
     * runMetadataLookups.
     */
    static String connectionProfileId;
    static long connectionRunId;

    @BeforeClass
    public static void createDataSource() throws Exception {
        // The property name carries the data source name crm that every profile below refers to.
        System.setProperty("spectrum.datasource.crm.url", URL);
        // Three customers plus two orders give the five records the tests expect to be processed;
        // the NULL name leaves two complete names.
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE CUSTOMERS(ID INT, NAME VARCHAR(20))");
            statement.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, 'Bob'), (3, NULL)");
            statement.execute("CREATE TABLE ORDERS(ID INT, AMOUNT INT)");
            statement.execute("INSERT INTO ORDERS VALUES (1, 5), (2, 7)");
        }
        connectionProfileId = createProfile(profile("crm-connection", "crm",
                "\"type\":\"connection\",\"dataSourceInfo\":{\"dataSourceName\":\"crm\"}"));
        // awaitRun returns once the status leaves SUBMITTED, QUEUED and IN_PROGRESS.
        connectionRunId = startRun(connectionProfileId);
        awaitRun(connectionRunId);
    }

    /**
     * Builds the JSON by plain concatenation, so name and source must contain no quotes; source
     * becomes the first members of sourceConfig.
     */
    static String profile(String name, String dataSource, String source) {
        return "{\"name\":\"" + name + "\",\"rules\":{\"Completeness\":{},\"NumericStatistics\":{}},\"sourceConfig\":{" + source
                + ",\"dataSource\":\"" + dataSource + "\",\"dataSourceType\":\"database\",\"tables\":" + TABLES + "}}";
    }

    @Test
    public void connectionRunReadsTheDataSource() throws Exception {
        JsonNode status = get("/runtime/profile/status/" + connectionRunId);
        assertEquals(status.toString(), "COMPLETED", status.get("profileStatus").asText());
        // Five is three CUSTOMERS rows plus two ORDERS rows.
        assertEquals(5, status.get("recordsProcessed").asInt());
        String base = "/runtime/profile/stats/" + connectionRunId + "/crm/";
        // The statistic path is run, data source, table, column, then rule and statistic joined by
        // an underscore.
        assertEquals(2, get(base + "CUSTOMERS/NAME/Completeness_pb.metadata.profiling.server.stats.completeness")
                .get("results").get("pb.metadata.profiling.server.stats.complete").asInt());
        // The max of the AMOUNT values 5 and 7.
        assertEquals(7, get(base + "ORDERS/AMOUNT/NumericStatistics_pb.metadata.profiling.server.stats.max")
                .get("results").get("pb.metadata.profiling.server.stats.max").asInt());
        // a column the table does not have is left out of this run's configuration
        assertEquals(2, get("/runtime/profile/config/" + connectionRunId).get("sourceConfig").get("tables").get(1).get("columns").size());
    }

    /**
     * A model source names crm in place of a connection, and it is expected to read the same five
     * records.
     */
    @Test
    public void modelRunReadsTheModelsDataSource() throws Exception {
        String profileId = createProfile(profile("crm-model", "crm", "\"type\":\"model\",\"modelInfo\":{\"name\":\"crm\",\"type\":\"Physical\"}"));
        JsonNode status = awaitRun(startRun(profileId));
        assertEquals(status.toString(), "COMPLETED", status.get("profileStatus").asText());
        assertEquals(5, status.get("recordsProcessed").asInt());
    }

    /**
     * The profile's only table, NOPE, does not exist, so every table fails at set-up.
     */
    @Test
    public void runWhoseTablesAllFailAtSetUpEndsInError() throws Exception {
        String profileId = createProfile("{\"name\":\"crm-missing\",\"rules\":{\"Completeness\":{}},\"sourceConfig\":{\"type\":\"connection\","
                + "\"dataSourceInfo\":{\"dataSourceName\":\"crm\"},\"dataSource\":\"crm\",\"dataSourceType\":\"database\","
                + "\"tables\":[{\"name\":\"NOPE\",\"columns\":[{\"name\":\"X\",\"type\":\"string\"}]}]}}");
        long runId = startRun(profileId);
        Thread.sleep(3000); // past the run's first status check
        JsonNode status = get("/runtime/profile/status/" + runId);
        assertEquals(status.toString(), "ERROR", status.get("profileStatus").asText());
        // The error comments must name the table that failed.
        assertTrue(status.toString(), status.get("comments").asText().contains("NOPE"));
    }

    @Test
    public void runMetadataLookups() throws Exception {
        ProfileRunMetadata metadata = bean("PROF.ProfileRunConfigurationProvider", ProfileRunConfigurationProvider.class)
                .getProfileRunMetadata("database", "crm", "ORDERS");
        // Lookup by type, data source and table finds the completed run; the same names under type
        // file give null.
        assertEquals(ProfileRunStatus.COMPLETED, metadata.getProfileRunStatus());
        assertEquals("crm", metadata.getDataSource());
        assertNull(bean("PROF.ProfileRunConfigurationProvider", ProfileRunConfigurationProvider.class)
                .getProfileRunMetadata("file", "crm", "ORDERS"));

        // The provider is queried by data source and table, by type, data source, table and run
        // id, and by a source configuration; an unknown table under a valid run id gives null.
        ProfileRunMetadataProvider provider = bean("profileRunMetadataProvider", ProfileRunMetadataProvider.class);
        assertEquals(connectionRunId, provider.getProfileRunMetadata("crm", "CUSTOMERS").getProfileRunId());
        assertEquals(connectionRunId, provider.getProfileRunMetadata("database", "crm", "CUSTOMERS", connectionRunId).getProfileRunId());
        assertNull(provider.getProfileRunMetadata("database", "crm", "NO_TABLE", connectionRunId));
        // The stored connection profile's source configuration is cast to ConnectionSourceConfig
        // and then mapped back to its profile id.
        ConnectionSourceConfig sourceConfig = (ConnectionSourceConfig) bean("PROF.ProfilerConfigurationManager",
                ProfilerConfigurationProvider.class).getProfileEntity(connectionProfileId).getSourceConfig();
        assertEquals(connectionProfileId, provider.getProfileRunMetadata(sourceConfig).getProfileConfigurationId());
    }
}
