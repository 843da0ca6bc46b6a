/*
 * Builds the statistics manager and its persistence managers by hand over one shared
 * EntityManager, with a single run (id 7) that has table people of model shop. The tests then
 * store statistics and read them back through that manager, check the rule tree against the
 * statistics group map, and query an in-memory index of five records. Those queries exercise value
 * filters, paging and row-id lookups.
 */
package com.pb.spectrum.profiling.stats;

import static com.pb.spectrum.profiling.common.ProfilingConstants.PROFILE_ROW_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.common.RuleTree;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.InMemoryProfilingDataStore;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProviderImpl;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistenceManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsPersistenceManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsPersistenceManagerImpl;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** The module's statistics logic wired by hand over the stand-in entity store and in-memory index. */
public class StatisticsRulesTest {

    static final String FREQUENCY = "pb.metadata.profiling.server.stats.frequency";
    /**
     * JUnit creates a new instance for each test, so each test gets fresh managers and a fresh
     * store built by wire().
     */
    final StatisticsManagerImpl stats = new StatisticsManagerImpl();
    /**
     * The same provider is handed to the statistics manager and read directly by the rule tree
     * test.
     */
    final RulesDeploymentProviderImpl rules = new RulesDeploymentProviderImpl();
    /**
     * Filled in by wire() from the table record it inserts. Every statistics entity in the tests
     * is attached to it.
     */
    String tableRunId;

    @Before
    public void wire() {
        // All the persistence managers share this one EntityManager, so statistics stored by one
        // are visible to lookups that go through the run records of another.
        EntityManager em = new EntityManager();
        RelationshipManager relationships = new RelationshipManager();
        relationships.setEntityManager(em);
        ProfilerRuntimePersistenceManagerImpl runtime = new ProfilerRuntimePersistenceManagerImpl();
        runtime.setEntityManager(em);
        runtime.setRelationshipManager(relationships);
        runtime.setLockFactory(new LockFactory());
        // Each manager's initialize comes after its collaborators are set.
        runtime.initialize();
        ColumnStatisticsPersistenceManagerImpl columns = new ColumnStatisticsPersistenceManagerImpl();
        columns.setEntityManager(em);
        columns.initialize();
        VirtualColumnStatisticsPersistenceManagerImpl virtuals = new VirtualColumnStatisticsPersistenceManagerImpl();
        virtuals.setEntityManager(em);
        virtuals.initialize();
        TableStatisticsPersistenceManagerImpl tables = new TableStatisticsPersistenceManagerImpl();
        tables.setEntityManager(em);
        tables.initialize();
        stats.setProfilerRuntimePersistenceManager(runtime);
        stats.setColumnStatisticsPersistenceManager(columns);
        stats.setVirtualColumnStatisticsPersistenceManager(virtuals);
        stats.setTableStatisticsPersistenceManager(tables);
        stats.setProductSecurityManager(new ProductSecurityManager());
        stats.setRulesDeploymentProvider(rules);

        ProfileEntity profile = new ProfileEntity();
        profile.setName("shop");
        profile.setRules(Map.of("Frequency", Map.of()));
        profile.setSourceConfig(new FileSourceConfig());
        ProfileRuntimeEntity run = new ProfileRuntimeEntity();
        // Run id 7 is the id that every fetch call in the tests asks for.
        run.setProfileRunId(7);
        run.setProfileConfiguration(profile);
        runtime.insertRuntimeEntity(run);
        ProfileRuntimeToTableEntity table = new ProfileRuntimeToTableEntity();
        table.setProfileRunId(7);
        table.setModelName("shop");
        table.setTableName("people");
        // The table run id comes from the record that the insert returns.
        tableRunId = runtime.insertRuntimeToTableEntity(table).getProfileTableRuntimeId();
    }

    @Test
    public void tableStatisticFallsBackToTheVirtualColumnStatisticOfThatId() throws Exception {
        TableStatisticsEntity malformed = new TableStatisticsEntity();
        // Stored as a table statistic under its own id.
        malformed.setStatisticsID("InternalRule_Malformed");
        VirtualColumnStatisticsEntity virtual = new VirtualColumnStatisticsEntity();
        virtual.setStatisticsID("Geocode_pb.stats.matched");
        malformed.setProfileTableRunId(tableRunId);
        malformed.setAggregationResults(results("Malformed Records", 1));
        virtual.setProfileTableRunId(tableRunId);
        virtual.setAggregationResults(results("Matched", 9));
        // One call stores entities of both kinds.
        stats.storeStats(List.of(malformed, virtual));

        assertEquals(1, stats.fetchTableLevelStatistics(7, "shop", "people", "InternalRule_Malformed").getResult("Malformed Records"));
        assertEquals(9, stats.fetchTableLevelStatistics(7, "shop", "people", "Geocode_pb.stats.matched").getResult("Matched"));
    }

    @Test
    public void everyRuleLeafMapsItsStatisticsToTheirGroupAndColumnStatisticsCarryIt() throws Exception {
        Map<String, Map<String, String>> groupNames = rules.getStatisticsGroupNameMap();
        List<RuleTree> leaves = new ArrayList<>();
        collectLeaves(rules.getRulesTree(), leaves);
        // The tree must contain at least these five rules among its leaves.
        assertTrue(leaves.stream().map(RuleTree::getName).collect(Collectors.toSet())
                .containsAll(Set.of("Completeness", "Uniqueness", "KeyAnalysis", "NumericStatistics", "Frequency")));
        for (RuleTree leaf : leaves) {
            Map<String, String> expected = new HashMap<>();
            // For each leaf, builds the expected map from every statistic's statisticsName to its
            // groupName; the group map must hold exactly that for the leaf's name.
            leaf.getStatistics().forEach(s -> expected.put(s.get("statisticsName"), s.get("groupName")));
            assertEquals(leaf.getName(), expected, groupNames.get(leaf.getName()));
        }

        ColumnStatisticsEntity frequency = new ColumnStatisticsEntity();
        frequency.setProfileTableRunId(tableRunId);
        frequency.setColumnName("city");
        frequency.setRuleName("Frequency");
        frequency.setStatisticsName(FREQUENCY);
        frequency.setStatisticsID("Frequency_" + FREQUENCY);
        stats.storeStats(List.of(frequency));
        // The stored column statistic comes back with its id, and with a group name looked up from
        // the rule's group map.
        StatsInfo info = stats.fetchStatsInfoListForColumn(7, "shop", "people", "city").getStatsInfoList().get(0);
        assertEquals("Frequency_" + FREQUENCY, info.getId());
        assertEquals("pb.metadata.profiling.server.stats.groupname.frequency", info.getGroupName());
    }

    @Test
    public void previewFiltersByValueOrValuesThenPagesFromOneKeepingRequiredFields() throws Exception {
        ProfilingStoreClient client = storeWithPeople();
        ColumnResultsGenerator generator = new ColumnResultsGenerator();
        // Record 1 and record 3 are the two records whose city is Paris.
        assertEquals(List.of("1", "3"), ids(generator.getPreview(client, request("Paris", null, 1, 10))));
        // An empty value selects record 4, whose city is empty, and record 5, which has no city at
        // all.
        assertEquals(List.of("4", "5"), ids(generator.getPreview(client, request("", null, 1, 10))));
        PreviewResults page = generator.getPreview(client, request(null, List.of("Paris", "Oslo"), 2, 3));
        // The total counts all three matches for Paris or Oslo (ids 1, 2, 3), not just the page.
        assertEquals(3, page.getTotalCount());
        // from=2, to=3 returns the second and third matches, so paging counts from one and
        // includes both ends. Only the required fields id and city appear, without PROFILE_ROW_ID.
        assertEquals(List.of(Map.of("id", "2", "city", "Oslo"), Map.of("id", "3", "city", "Paris")), page.getResults());
    }

    @Test
    public void dataPreviewReadsTheRecordsOfTheGivenRowIds() throws Exception {
        // Rows 5 and 2 are asked for in that order.
        PreviewResults rows = new ColumnResultsGenerator().getDataPreview(storeWithPeople(), request(null, null, 1, 10), List.of("5", "2"));
        assertEquals(2, rows.getTotalCount());
        // The rows come back as 2 then 5, not in request order. Record 5 has no city, so its map
        // holds only id.
        assertEquals(List.of(Map.of("id", "2", "city", "Oslo"), Map.of("id", "5")), rows.getResults());
    }

    /**
     * A result set with one key and one value, used to tell the two stored statistics apart.
     */
    static AggregationResultsImpl results(String key, int value) {
        AggregationResultsImpl results = new AggregationResultsImpl();
        results.addResult(key, value);
        return results;
    }

    static void collectLeaves(List<RuleTree> nodes, List<RuleTree> leaves) {
        // A null child list counts as empty.
        for (RuleTree node : nodes == null ? List.<RuleTree>of() : nodes) {
            // A node with a statistics list is taken as a leaf, and its children are still
            // scanned, so a node can be both a leaf and a parent.
            if (node.getStatistics() != null) {
                leaves.add(node);
            }
            collectLeaves(node.getChildren(), leaves);
        }
    }

    // ids 1..5, city Paris, Oslo, Paris, empty, missing
    static ProfilingStoreClient storeWithPeople() throws Exception {
        ProfilingStoreClient client = new InMemoryProfilingDataStore().createESClient(new IndexConfiguration("run1", "prof_records"));
        List<Map<String, Object>> records = new ArrayList<>();
        for (String city : new String[] {"Paris", "Oslo", "Paris", "", null}) {
            // Ids count from one, by position, because the size is read before the add.
            String id = String.valueOf(records.size() + 1);
            // Map.of rejects null values, so the record with no city leaves the key out.
            // PROFILE_ROW_ID equals the id, which is how the data preview finds records by row id.
            records.add(city == null ? Map.of("id", id, PROFILE_ROW_ID, id) : Map.of("id", id, "city", city, PROFILE_ROW_ID, id));
        }
        client.addRecords(records);
        return client;
    }

    /**
     * Filters on city and asks for the id and city fields. Either value (one match) or values (any
     * of a list) is set. from and to bound the page.
     */
    static PreviewRequest request(String value, List<String> values, int from, int to) {
        PreviewRequest request = new PreviewRequest();
        request.setFieldName("city");
        request.setValue(value);
        request.setValues(values);
        request.setFrom(from);
        request.setTo(to);
        request.setRequiredFields(List.of("id", "city"));
        return request;
    }

    static List<Object> ids(PreviewResults results) {
        // Ids are taken in the order the results came back.
        return results.getResults().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }
}
