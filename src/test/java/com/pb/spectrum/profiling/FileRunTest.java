/*
 * Integration tests of one file profile run over two small CSV tables written to the fixture's
 * temporary directory. The class setup writes the files and creates a profile with five rules plus
 * a service rule whose configuration names only the file suppliers. It then registers a listener
 * that collects completion statuses, starts the run and waits for it to end. Each test reads that
 * single run through the REST paths for statistics, statistic lists, summaries, previews,
 * configuration and comments, so all tests share runId. The comments test adds comments to the
 * shared run.
 */
package com.pb.spectrum.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import com.pb.spectrum.profiling.runtime.job.ProfileStatus;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** One completed file run of two CSV tables, read back through the REST services. */
public class FileRunTest extends ModuleFixture {

    // with a service rule configured only for a file this profile does not read
    static final String RULES = "{\"Completeness\":{},\"Uniqueness\":{},\"KeyAnalysis\":{},\"NumericStatistics\":{},\"Frequency\":{},"
            + "\"Prof_Spectrum_Service\":{\"ruleconfiguration\":{\"type\":\"mapobject\",\"value\":{\"serviceconfiguration\":[{\"filename\":\"suppliers\",\"mapping\":[]}]}}}}";
    /**
     * Set once by runFileProfile and read by every test.
     */
    static String profileId;
    static long runId;

    @BeforeClass
    public static void runFileProfile() throws Exception {
        // people has four data rows; row 4 has an empty city, so three rows are complete, and
        // Paris appears twice.
        Path people = writeFile("people.csv", "id,city\n1,Paris\n2,Oslo\n3,Paris\n4,\n");
        // Row B has a third field, which makes it the one malformed record and leaves orders with
        // two well-formed rows.
        Path orders = writeFile("orders.csv", "order,amount\nA,10\nB,20,extra\nC,30\n");
        String tables = "[{\"name\":\"people\",\"columns\":[{\"name\":\"id\",\"type\":\"integer\"},{\"name\":\"city\",\"type\":\"string\"}]},"
                + "{\"name\":\"orders\",\"columns\":[{\"name\":\"order\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"integer\"}]}]";
        // Options are keyed by table name, the shape of the fileNameToOptions map in the file
        // source configuration.
        String options = "{\"people\":" + fileOptions(people) + ",\"orders\":" + fileOptions(orders) + "}";
        profileId = createProfile(fileProfile("shop", RULES, tables, options));
        // Registered before the run starts, so the completion for runId reaches the list. A
        // copy-on-write list is used because completion may be reported on another thread.
        bean("profilerExecutionManager", ProfilerExecutionManager.class).registerCompletionManager(completed::add);
        runId = startRun(profileId);
        awaitRun(runId);
    }

    /**
     * Although declared after runFileProfile, this list is initialised when the class loads,
     * before that setup runs.
     */
    static final List<ProfileStatus> completed = new CopyOnWriteArrayList<>();
    /**
     * A statistic id is the rule name and the statistic key joined by an underscore.
     */
    static final String FREQUENCY = "Frequency_pb.metadata.profiling.server.stats.frequency";
    /**
     * The row-level completeness statistic is listed under the rule name InternalRule.
     */
    static final String ROW_COMPLETENESS = "InternalRule_pb.metadata.profiling.server.stats.rowlevelcompleteness";

    @Test
    public void fileRunCompletesWithItsRecordsCounted() throws Exception {
        JsonNode status = get("/runtime/profile/status/" + runId);
        assertEquals(status.toString(), "COMPLETED", status.get("profileStatus").asText());
        // Four people rows plus the two well-formed orders rows.
        assertEquals(6, status.get("recordsProcessed").asLong());
        // One completed profile for each of the two tables.
        assertEquals(2, status.get("completedProfiles").asInt());
    }

    @Test
    public void columnTableAndModelStatistics() throws Exception {
        String base = "/runtime/profile/stats/" + runId + "/shop/";
        JsonNode frequency = get(base + "people/city/" + FREQUENCY).get("results");
        assertEquals(2, frequency.get("Paris").asInt());
        // The empty city of row 4 is counted under the empty-string key.
        assertEquals(1, frequency.get("").asInt());
        JsonNode rows = get(base + "people/" + ROW_COMPLETENESS).get("results");
        // Rows 1 to 3 of people have both fields filled.
        assertEquals(3, rows.get("Complete Rows").asInt());
        // the model sums the tables' row-level completeness: people 3 of 4, orders 2 of its 2 well-formed rows
        JsonNode model = get(base + "anything");
        // A last segment that names no table still returns the model result: 4 people rows plus 2
        // orders rows makes 6.
        assertEquals(6, model.get("totalRecordCount").asInt());
        assertEquals(5, model.get("results").get("Complete Rows").asInt());
        assertEquals(1, model.get("results").get("Incomplete Rows").asInt());
        // An unknown statistic name gives 500 rather than 404.
        assertEquals(500, call("GET", base + "people/city/NoSuchStatistic", null, null).status);
    }

    @Test
    public void availableStatisticsOfColumnTableAndModel() throws Exception {
        String base = "/runtime/profile/stats/list/" + runId + "/shop/";
        JsonNode column = get(base + "people/city/").get("statsInfoList");
        // Four statistics are expected for city under the rules set for this profile.
        assertEquals(4, column.size());
        assertTrue(column.toString().contains("\"id\":\"" + FREQUENCY + "\",\"label\":\"pb.metadata.profiling.server.stats.frequency\","
                + "\"groupName\":\"pb.metadata.profiling.server.stats.groupname.frequency\""));
        String table = get(base + "orders/").toString();
        assertTrue(table, table.contains("\"id\":\"" + ROW_COMPLETENESS + "\""));
        // Each table lists its malformed-record statistic under InternalRule_Malformed.
        assertTrue(table, table.contains("\"id\":\"InternalRule_Malformed\",\"label\":\"Malformed\","
                + "\"groupName\":\"pb.metadata.profiling.server.stats.groupname.tablemalformedgroupname\""));
        // With no table in the path, the list is the model's, and its first entry is the model
        // completeness statistic.
        assertEquals("InternalRule_pb.metadata.profiling.server.stats.completeness", get(base).get("statsInfoList").get(0).get("id").asText());
    }

    @Test
    public void summariesOfModelTableAndKeyColumn() throws Exception {
        String base = "/runtime/profile/stats/summary/" + runId + "/shop/";
        JsonNode model = get(base);
        // The model summary has people first and orders second, with 4 and 2 records.
        assertEquals("people", model.get(0).get("tableName").asText());
        assertEquals(4, model.get(0).get("numOfRecords").asInt());
        assertEquals(2, model.get(1).get("numOfRecords").asInt());
        JsonNode city = get(base + "people").get(1);
        assertEquals("city", city.get("columnName").asText());
        assertEquals(1, city.get("completenessKPI").get("results").get("pb.metadata.profiling.server.stats.incomplete").asInt());
        // Index 1 of the orders summary is amount; 30 is the larger of the well-formed values 10
        // and 30.
        assertEquals(30.0, get(base + "orders").get(1).get("otherStats").get("Max").asDouble(), 0.0);
        // The key-column summary is a bare boolean: true for id, whose values 1 to 4 are unique,
        // and false for city, which repeats Paris.
        assertTrue(get(base + "people/id").asBoolean());
        assertEquals(false, get(base + "people/city").asBoolean());
    }

    @Test
    public void previewsOfColumnTableAndMalformedRecords() throws Exception {
        String base = "/runtime/profile/stats/" + runId + "/shop/";
        JsonNode paris = get(base + "people/city/" + FREQUENCY + "/preview?value=Paris");
        // The Paris rows are ids 1 and 3, so the second result has id 3.
        assertEquals(2, paris.get("totalCount").asInt());
        assertEquals("3", paris.get("results").get(1).get("id").asText());
        // Paris and Oslo together match ids 1, 2 and 3; from 2 to 3 returns the second and third,
        // ids 2 and 3, while totalCount stays 3.
        Reply several = call("POST", base + "people/city/" + FREQUENCY + "/preview", "application/json",
                "{\"values\":[\"Paris\",\"Oslo\"],\"from\":2,\"to\":3}");
        JsonNode page = JSON.readTree(several.body);
        assertEquals(3, page.get("totalCount").asInt());
        assertEquals("[{\"id\":\"2\",\"city\":\"Oslo\"},{\"id\":\"3\",\"city\":\"Paris\"}]", page.get("results").toString());
        // With no value, the row-completeness preview covers all four rows.
        assertEquals(4, get(base + "people/" + ROW_COMPLETENESS + "/preview").get("totalCount").asInt());
        // Incomplete Rows selects only row 4; the space in the value is URL-encoded.
        assertEquals("[{\"id\":\"4\",\"city\":\"\"}]",
                get(base + "people/" + ROW_COMPLETENESS + "/preview?value=Incomplete%20Rows").get("results").toString());
        JsonNode malformed = get(base + "orders/InternalRule_Malformed/preview").get("results");
        assertEquals(1, malformed.size());
        // The malformed preview returns the raw line under the record key.
        assertEquals("B,20,extra", malformed.get(0).get("record").asText());
    }

    @Test
    public void afterTheRun() throws Exception {
        // The notification is written as a file under the mail directory the fixture sets. That
        // file must name the recipient and the profile and leave no ${ placeholder unfilled.
        String mail = Files.readString(Files.list(dataDir.resolve("mail")).findFirst().get());
        assertTrue(mail, mail.contains("ann@example.com") && mail.contains("shop") && !mail.contains("${"));
        // Exactly one Success completion for this run reached the listener registered in setup.
        assertEquals(1, completed.stream().filter(s -> s.getProfileRunId() == runId && "Success".equals(s.getStatus())).count());
        // No FileProfiling- working files may remain in the server temp directory after the run.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("g1.server.tmp.dir")))) {
            assertEquals(0, files.filter(f -> f.getFileName().toString().startsWith("FileProfiling-")).count());
        }
        JsonNode config = get("/runtime/profile/config/" + runId);
        assertEquals("shop", config.get("name").asText());
        // An unknown run id gives 404 for configuration, unlike the 500 for an unknown statistic.
        assertEquals(404, call("GET", "/runtime/profile/config/999", null, null).status);
    }

    @Test
    public void commentsOnModelTableAndColumn() throws Exception {
        String add = "/comments/profile/add/" + runId;
        // The path depth chooses the level of a comment: model, table or column. A statisticId
        // array ties the comment to those statistics at that level.
        String model = commentId(call("POST", add, "application/json", "{\"commentDetails\":\"model note\"}"));
        commentId(call("POST", add + "/shop/people", "application/json", "{\"commentDetails\":\"table note\"}"));
        commentId(call("POST", add + "/shop/people", "application/json",
                "{\"commentDetails\":\"on completeness\",\"statisticId\":[\"" + ROW_COMPLETENESS + "\"]}"));
        String column = commentId(call("POST", add + "/shop/people/city", "application/json", "{\"commentDetails\":\"column note\"}"));
        commentId(call("POST", add + "/shop/people/city", "application/json",
                "{\"commentDetails\":\"on frequency\",\"statisticId\":[\"" + FREQUENCY + "\"]}"));

        assertEquals("model note", get("/comments/profile/" + runId).get(0).get("commentDetails").asText());
        // The table listing holds the plain note and the completeness note on people, and none of
        // the comments on its column city.
        assertEquals(2, get("/comments/profile/" + runId + "/shop/people").size());
        assertEquals(2, get("/comments/profile/" + runId + "/shop/people/city").size());
        // A column with no comments gives an empty array, not an error.
        assertEquals(0, get("/comments/profile/" + runId + "/shop/people/id").size());

        // Edits by comment id alone, without the run or table path.
        assertEquals(200, call("PUT", "/comments/profile/" + column, "application/json", "{\"commentDetails\":\"edited\"}").status);
        assertTrue(get("/comments/profile/" + runId + "/shop/people/city").toString().contains("\"commentDetails\":\"edited\""));
        assertEquals(200, call("DELETE", "/comments/profile/" + model, null, null).status);
        // Deleting the only model comment leaves the model list empty.
        assertEquals(0, get("/comments/profile/" + runId).size());

        // Counts nest data source, then table, then column. The model count is 0 after the
        // deletion; people's own count of 2 leaves out city's 2, and orders has none.
        JsonNode counts = get("/comments/profile/count/" + runId).get("shop");
        assertEquals(0, counts.get("count").asInt());
        assertEquals(2, counts.get("table").get("people").get("count").asInt());
        assertEquals(2, counts.get("table").get("people").get("columns").get("city").asInt());
        assertEquals(0, counts.get("table").get("orders").get("count").asInt());
    }

    /**
     * Fails the calling test on any non-200 reply, showing the body, before commentId is read.
     */
    private static String commentId(Reply reply) throws Exception {
        assertEquals(reply.body, 200, reply.status);
        return JSON.readTree(reply.body).get("commentId").asText();
    }
}
