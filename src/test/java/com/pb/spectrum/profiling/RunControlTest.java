/*
 * Exercises the run lifecycle of the profiling module through its REST endpoints, Spring beans and
 * run store: starting, refusing, queueing, cancelling, purging, deleting, recovering and
 * partitioning runs. Each test builds its own profile over a small CSV with one table t holding
 * columns a and b. Several tests change the shared /option settings (purgeIndexLimit, maxRuns) and
 * set them back to 2 and 5 in a finally block. This matters because later tests count on those
 * values: the first test asserts maxRuns is still 5. Runs are started with startRun and waited on
 * with awaitRun.
 */
package com.pb.spectrum.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationManagerImpl;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfilerExecutorImpl;
import com.pb.spectrum.profiling.runtime.executor.ProfilerQueueProcessor;
import com.pb.spectrum.profiling.runtime.executor.ProfilerStatusPublisher;
import com.pb.spectrum.profiling.runtime.executor.ProfileRunStatusDetails;
import com.pb.spectrum.profiling.runtime.job.ProfileCancelEvent;
import com.pb.spectrum.profiling.runtime.job.ProfileStatus;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Starting, refusing, cancelling, purging and deleting runs, and the run calls other modules make. */
public class RunControlTest extends ModuleFixture {

    static final String TABLES = "[{\"name\":\"t\",\"columns\":[{\"name\":\"a\",\"type\":\"string\"},{\"name\":\"b\",\"type\":\"string\"}]}]";

    /**
     * Builds a file profile with only the Completeness rule and the TABLES layout, mapping table t
     * to the options for the given file. The returned id is what callers pass to startRun and to
     * the configuration endpoints.
     */
    static String profile(String name, Path file) throws Exception {
        return createProfile(fileProfile(name, "{\"Completeness\":{}}", TABLES, "{\"t\":" + fileOptions(file) + "}"));
    }

    /**
     * Looks the run provider up by its bean name on each call, so every test reads the current
     * bean rather than a cached one.
     */
    static ProfileRunConfigurationProvider runs() {
        return bean("PROF.ProfileRunConfigurationProvider", ProfileRunConfigurationProvider.class);
    }

    /**
     * Checks the data store itself rather than the run record's flag. It resolves the table run id
     * of table t for the run, builds that id's default index configuration, and asks the store
     * client whether the index exists.
     */
    static boolean indexExists(long runId) throws Exception {
        String tableRunId = runs().getProfileRuntimeTableEntity(runId, "t").getProfileTableRuntimeId();
        return launcher.getPlatformContext().getBean(ProfilingDataStoreClientFactory.class)
                .createESClient(ProfilingUtil.getDefaultIndexConfiguration(tableRunId)).isIndexExists();
    }

    /**
     * The second startRun must happen while the first run is still in progress. The test therefore
     * relies on the run taking longer than the calls that follow it.
     */
    @Test
    public void runInProgressRefusesASecondRunOptionChangesAndDeletion() throws Exception {
        String profileId = profile("busy", writeFile("busy.csv", "a,b\nx,y\n"));
        long runId = startRun(profileId);
        try {
            startRun(profileId);
            fail("a second run of a profile in progress must be refused");
        } catch (ProfilerRuntimeException e) {
            assertTrue(e.getMessage().contains("already in progress"));
        }
        assertEquals(500, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":2,\"maxRuns\":4}").status);
        // The delete's own status is not checked; the GET that follows shows that the profile is
        // still there.
        call("DELETE", "/configuration/profile/" + profileId, null, null);
        assertEquals(200, call("GET", "/configuration/profile/" + profileId, null, null).status);
        assertEquals("COMPLETED", awaitRun(runId).get("profileStatus").asText());
        assertEquals(5, get("/option").get("maxRuns").asInt());
    }

    /**
     * With maxRuns at 1, the second run is expected to wait behind the first, so the cancel
     * reaches it while it is still queued.
     */
    @Test
    public void queuedRunIsCancelled() throws Exception {
        assertEquals(200, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":2,\"maxRuns\":1}").status);
        try {
            long first = startRun(profile("first", writeFile("first.csv", "a,b\nx,y\n")));
            long queued = startRun(profile("queued", writeFile("queued.csv", "a,b\nx,y\n")));
            // The cancel endpoint takes the bare run id as plain text.
            assertEquals(200, call("POST", "/runtime/profile/cancel", "text/plain", String.valueOf(queued)).status);
            JsonNode cancelled = awaitRun(queued);
            assertEquals("CANCELLED", cancelled.get("profileStatus").asText());
            assertTrue(cancelled.get("comments").asText().contains("cancelled by admin"));
            // Cancelling the queued run must not disturb the run that was already going.
            assertEquals("COMPLETED", awaitRun(first).get("profileStatus").asText());
        } finally {
            // Puts back the defaults that the other tests assume, so a failure above does not
            // leave maxRuns at 1.
            assertEquals(200, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":2,\"maxRuns\":5}").status);
        }
    }

    /** Rule: after a run, the indexes of the profile's runs beyond purgeIndexLimit are deleted; deleteHistory removes runs and indexes. */
    @Test
    public void oldIndexesArePurgedAndHistoryIsDeleted() throws Exception {
        // A limit of 1 keeps the index of the newest run only. After the second run, the first
        // run's index must be gone both from the store and from its run record's flag.
        assertEquals(200, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":1,\"maxRuns\":5}").status);
        try {
            String profileId = profile("purged", writeFile("purged.csv", "a,b\nx,y\n"));
            long older = startRun(profileId);
            awaitRun(older);
            assertTrue(indexExists(older));
            long newer = startRun(profileId);
            awaitRun(newer);
            assertFalse(runs().getProfileRuntimeEntity(older).isIndexExist());
            assertFalse(indexExists(older));
            assertTrue(indexExists(newer));

            // deleting history needs the right to delete the run's profile
            ProfileRunConfigurationManagerImpl provider = bean("PROF.ProfileRunConfigurationProvider", ProfileRunConfigurationManagerImpl.class);
            // The manager from refusing("purged") stands in so that the delete right is denied for
            // this profile. The finally block restores the platform manager so later calls are
            // allowed again.
            provider.setSecurityManager(refusing("purged"));
            try {
                assertEquals(500, call("DELETE", "/runtime/profile/deleteHistory?profileRunIds=" + newer, null, null).status);
            } finally {
                provider.setSecurityManager(platformSecurityManager());
            }
            // The refused delete must leave the newer run's index in place.
            assertTrue(indexExists(newer));

            assertEquals(200, call("DELETE", "/runtime/profile/deleteHistory?profileRunIds=" + newer, null, null).status);
            assertFalse(get("/runtime/profile/getHistory?profileConfigurationIds=" + profileId).toString().contains("\"profileRunId\":" + newer));
            // A successful delete removes the run from the history listing and from the run store
            // alike.
            assertNull(runs().getProfileRuntimeEntity(newer));
        } finally {
            call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":2,\"maxRuns\":5}");
        }
    }

    /** Rule: new workers take over the tasks still queued, and the old workers end. */
    @Test
    public void refreshKeepsQueuedTasksAndEndsTheOldWorkers() throws Exception {
        // The executor bean is viewed through its ProfilerStatusPublisher type in order to reach
        // refresh.
        ProfilerStatusPublisher executor = bean("PROF.ProfilerExecutor", ProfilerStatusPublisher.class);
        // refresh(0) leaves no worker to pick the run up, so the run started next stays queued
        // until refresh(5) brings in new workers.
        executor.refresh(0);
        long runId = startRun(profile("paused", writeFile("paused.csv", "a,b\nx,y\n")));
        executor.refresh(5);
        assertEquals("COMPLETED", awaitRun(runId).get("profileStatus").asText());
        // Old worker threads may take a moment to finish. The loop polls up to 50 times, 100 ms
        // apart (about 5 s), until the count reaches 6.
        for (int i = 0; i < 50 && workers() != 6; i++) {
            Thread.sleep(100);
        }
        // 6 is the total of queue processor and status update threads after refresh(5). Any
        // workers left over from earlier pools would push the count above it.
        assertEquals(6, workers());
    }

    /** Threads in a queue processor or the status update processor. */
    private static long workers() {
        // Scans the stack of every live thread for a frame of either class. It counts threads, not
        // frames, so a thread matching both is counted once.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(ProfilerQueueProcessor.class.getName())
                        || frame.getClassName().equals(ProfilerExecutorImpl.class.getName() + "$ProfileStatusUpdateProcessor"))).count();
    }

    /**
     * Writes a run record straight into the store and then overwrites its profileConfiguration
     * with truncated JSON that cannot be parsed. The history call must then leave that run out
     * rather than list it.
     */
    @Test
    public void historySkipsARunWhoseConfigurationCannotBeRead() throws Exception {
        profile("listed", writeFile("listed.csv", "a,b\nx,y\n"));
        ProfilerRuntimePersistenceManager store = bean("PROF.ProfilerRuntimePersistenceManager", ProfilerRuntimePersistenceManager.class);
        ProfileRuntimeEntity unreadable = new ProfileRuntimeEntity();
        unreadable.setProfileRunId(store.getNextSequenceNumber());
        unreadable.setProfileConfiguration(new com.pb.spectrum.profiling.config.entities.ProfileEntity());
        unreadable.setStatus("COMPLETED");
        store.insertRuntimeEntity(unreadable);
        store.updateRuntimeEntity(unreadable.getProfileRunId(), "profileConfiguration", "{\"name\":");
        assertFalse(get("/runtime/profile/getHistory").toString().contains("\"profileRunId\":" + unreadable.getProfileRunId()));
    }

    @Test
    public void failedTableEndsTheRunInError() throws Exception {
        // The list is thread-safe because the completion callback may be called from a thread
        // other than the test's.
        List<ProfileStatus> told = new CopyOnWriteArrayList<>();
        bean("profilerExecutionManager", ProfilerExecutionManager.class).registerCompletionManager(told::add);
        // Points table t at a file that does not exist, so reading that table fails.
        long runId = startRun(profile("broken", dataDir.resolve("no-such-file.csv")));
        JsonNode status = awaitRun(runId);
        assertEquals("ERROR", status.get("profileStatus").asText());
        // The comment text is passed as the assertion message so a failure shows what the run
        // actually reported.
        assertTrue(status.get("comments").asText(), status.get("comments").asText().startsWith("Table t: "));
        // The completion callback reports "Failed" while the run record says "ERROR".
        // findFirst().get() throws if no status arrived for this run id.
        assertEquals("Failed", told.stream().filter(s -> s.getProfileRunId() == runId).findFirst().get().getStatus());
    }

    @Test
    public void runsLeftInProgressAreMarkedErrorAtStart() throws Exception {
        ProfilerRuntimePersistenceManager store = bean("PROF.ProfilerRuntimePersistenceManager", ProfilerRuntimePersistenceManager.class);
        ProfileRuntimeEntity left = new ProfileRuntimeEntity();
        left.setProfileRunId(store.getNextSequenceNumber());
        // The run record is built from the JSON of a file profile parsed into the entity class,
        // then stored as IN_PROGRESS, as a crashed run would leave it.
        left.setProfileConfiguration(JSON.readValue(fileProfile("left", "{}", TABLES, "{}"),
                com.pb.spectrum.profiling.config.entities.ProfileEntity.class));
        left.setStatus("IN_PROGRESS");
        store.insertRuntimeEntity(left);
        // Starts and closes a fresh module context over the platform context. Its startup must
        // find the leftover run in the shared store and mark it ERROR.
        new ClassPathXmlApplicationContext(new String[]{"profiling-context.xml"}, launcher.getPlatformContext()).close();
        assertEquals("ERROR", store.getProfileRuntimeEntity(left.getProfileRunId()).getStatus());
    }

    /** Rule: leftover columns are spread one by one over the partitions, or each gets its own when there are fewer columns than partitions. */
    @Test
    public void partitionColumnsAndUpdateTableJobStatus() throws Exception {
        long runId = startRun(profile("parts", writeFile("parts.csv", "a,b\nx,y\n")));
        awaitRun(runId);
        // The partition calls below need the table run id of a finished run.
        String tableRunId = runs().getProfileRuntimeTableEntity(runId, "t").getProfileTableRuntimeId();
        List<Field> five = new ArrayList<>();
        for (String name : Arrays.asList("c1", "c2", "c3", "c4", "c5")) {
            five.add(new Field(name, "string"));
        }
        // Five columns over two partitions give sizes 2 and 3. Two columns over three partitions
        // give 1 and 1, so no empty partition appears.
        assertEquals(Arrays.asList(2, 3), sizes(runs().partitionColumns(tableRunId, five, 2)));
        assertEquals(Arrays.asList(1, 1), sizes(runs().partitionColumns(tableRunId, five.subList(0, 2), 3)));
        // Counts the job entities recorded for table t once the run has finished and both
        // partition calls have been made.
        assertEquals(4, bean("PROF.ProfilerRuntimePersistenceManager", ProfilerRuntimePersistenceManager.class)
                .getTableJobEntities(runs().getProfileRuntimeTableEntity(runId, "t")).size());

        ProfileRunStatusDetails details = new ProfileRunStatusDetails();
        details.setTableRuntimeId(tableRunId);
        details.setStatus("ERROR");
        details.setComments("engine lost");
        runs().updateTableJobStatus(details);
        assertEquals("ERROR", runs().getProfileRuntimeTableEntity(runId, "t").getStatus());
        assertEquals("engine lost", runs().getProfileRuntimeTableEntity(runId, "t").getComments());
        // The CSV holds one data row after its header, so one record was processed.
        assertEquals(1, runs().getTotalRecordsProcessed(runId));
    }

    /**
     * Sorts the partition sizes so the comparison does not depend on the map's key order.
     */
    private static List<Integer> sizes(Map<String, List<Field>> partitions) {
        return partitions.values().stream().map(List::size).sorted().collect(Collectors.toList());
    }

    @Test
    public void cancelEventCancelsItsJobs() throws Exception {
        // The in-memory H2 database is named in a system property, and DB_CLOSE_DELAY=-1 keeps it
        // alive after the connection below closes.
        System.setProperty("spectrum.datasource.slow.url", "jdbc:h2:mem:slow;DB_CLOSE_DELAY=-1");
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:slow;DB_CLOSE_DELAY=-1")) {
            // Maps SQL SLEEP to Thread.sleep, so SELECT SLEEP(5000) holds the reader for five
            // seconds and the job is still running when the cancel arrives.
            connection.createStatement().execute("CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep'");
        }
        ModelInfo model = new ModelInfo();
        model.setName("slow");
        launcher.getPlatformContext().getBean(ModelIntegrator.class).deployModelStore("slowstore", Collections.singletonList(model));
        ProductJobExecutor executor = launcher.getPlatformContext().getBean(ProductJobExecutor.class);
        String jobId = executor.startJob("ProfilerJobInternal",
                "{\"stages\":[{\"name\":\"Read\",\"type\":\"DatabaseReader\"},{\"name\":\"Profile\",\"type\":\"Profiler\"}]}",
                Map.of("sqlStatement", "SELECT SLEEP(5000) AS X", "modelstore", "slowstore", "maxRows", "1",
                        "profile_table_run_id", "slow", "internal_fields", "[{\"name\":\"X\",\"type\":\"string\"}]", "profile_rules", "{}"),
                null, null);
        // The event bus in this build calls listeners on the publishing thread, so the job's state
        // can be checked right after publish.
        launcher.getPlatformContext().getBean(ProductEventManager.class).publish(new ProfileCancelEvent(Collections.singletonList(jobId), "stop"));
        assertEquals("cancelled", executor.getExecutionState(jobId).getStatus());
        assertEquals("stop", executor.getExecutionState(jobId).getComments());
    }
}
