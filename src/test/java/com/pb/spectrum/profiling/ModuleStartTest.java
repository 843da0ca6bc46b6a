/*
 * Integration tests of module features that need no finished run, exercised over HTTP or through
 * module beans. They cover the option defaults and how updates are accepted, the lifecycle of a
 * profile configuration, permission checks on stored profiles, CLI lookups by name, the rule tree,
 * a run refused by the licence, and the empty run history. All tests share one module, so each
 * uses its own profile names, since a taken name is refused in any case. Tests that change shared
 * state restore it in finally blocks.
 */
package com.pb.spectrum.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManagerImpl;
import com.pb.spectrum.profiling.options.ProfilerOptionManagerImpl;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;
import com.pb.spectrum.profiling.options.persistence.ProfilerOptionPersistenceManager;

import org.junit.Test;

/** The module's options, profile configurations, CLI look-ups, rule tree and run refusal, through HTTP. */
public class ModuleStartTest extends ModuleFixture {

    /**
     * Two rules are enough, since no profile in this class completes a run.
     */
    static final String RULES = "{\"Completeness\":{},\"Frequency\":{}}";
    /**
     * The option values expected before any change and restored after each option test.
     */
    static final String DEFAULTS = "{\"purgeIndexLimit\":2,\"maxRuns\":5}";

    /** A file profile over one CSV table "people" (id, city); its data source has the profile's name. */
    static String profile(String name) {
        // people.csv is never written in this class; only its path is stored in the profile.
        String tables = "[{\"name\":\"people\",\"columns\":[{\"name\":\"id\",\"type\":\"integer\"},{\"name\":\"city\",\"type\":\"string\"}]}]";
        return fileProfile(name, RULES, tables, "{\"people\":" + fileOptions(dataDir.resolve("people.csv")) + "}");
    }

    static JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    @Test
    public void optionDefaultsAreChangedAndReadBack() throws Exception {
        // The comparison is between JSON trees, so key order does not matter.
        assertEquals(json(DEFAULTS), get("/option"));
        try {
            assertEquals(200, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":3,\"maxRuns\":7}").status);
            assertEquals(json("{\"purgeIndexLimit\":3,\"maxRuns\":7}"), get("/option"));
            // an update without maxRuns is refused before anything is stored
            assertEquals(500, call("PUT", "/option", "application/json", "{\"purgeIndexLimit\":4}").status);
            // The refused update leaves the previously stored values unchanged.
            assertEquals(json("{\"purgeIndexLimit\":3,\"maxRuns\":7}"), get("/option"));
        } finally {
            // Runs even after a failed assertion, so later tests see DEFAULTS again.
            call("PUT", "/option", "application/json", DEFAULTS);
        }
    }

    /** Rule: initialize() adds the missing default to an existing stored option and keeps the value it has. */
    @Test
    public void optionDefaultsAddedToAnExistingOptionThatLacksOne() throws Exception {
        // Stores an option named defaultOption that lacks maxRuns, then runs initialize() again
        // directly on the bean.
        ProfilerOption stored = new ProfilerOption();
        stored.setName("defaultOption");
        stored.setOptionsMapAsJson("{\"purgeIndexLimit\":4}");
        bean("profilerOptionPersistenceManager", ProfilerOptionPersistenceManager.class).createOption(stored);
        try {
            bean("PROF.ProfilerOptionManager", ProfilerOptionManagerImpl.class).initialize();
            // purgeIndexLimit keeps the stored 4, and maxRuns gains the default 5.
            assertEquals(json("{\"purgeIndexLimit\":4,\"maxRuns\":5}"), get("/option"));
        } finally {
            call("PUT", "/option", "application/json", DEFAULTS);
        }
    }

    @Test
    public void profileIsCreatedReadListedUpdatedAndDeleted() throws Exception {
        String id = createProfile(profile("orders"));
        // ORDERS differs from orders only in case and is still refused as a duplicate name.
        Reply sameName = call("POST", "/configuration/profile/create", "application/json", profile("ORDERS"));
        assertEquals(500, sameName.status);
        assertTrue(sameName.body, json(sameName.body).get("message").asText().contains("already exists with name orders"));

        JsonNode entity = get("/configuration/profile/" + id);
        assertEquals("orders", entity.get("name").asText());
        assertEquals("people", entity.get("sourceConfig").get("tables").get(0).get("name").asText());
        // Unknown ids give 500 here, not 404.
        assertEquals(500, call("GET", "/configuration/profile/no-such-id", null, null).status);
        assertTrue(containsProfile(get("/configuration/profile/list/all"), id));
        JsonNode infos = get("/configuration/profile/list/info/all");
        // The info list nests each profile under profileConfiguration; findValues searches the
        // whole tree for it.
        assertTrue(infos.toString(), infos.findValues("profileConfiguration").stream().anyMatch(c -> c.get("profileId").asText().equals(id)));
        JsonNode info = get("/configuration/profile/info/" + id);
        assertEquals("orders", info.get("profileConfiguration").get("name").asText());
        // A profile that never ran has no profileRuntimeEntity in its info.
        assertFalse(info.has("profileRuntimeEntity"));

        ((ObjectNode) entity).put("description", "weekly orders");
        // The whole entity read back, with description added, is sent as the update.
        assertEquals(200, call("PUT", "/configuration/profile/update", "application/json", entity.toString()).status);
        assertEquals("weekly orders", get("/configuration/profile/" + id).get("description").asText());

        assertEquals(200, call("DELETE", "/configuration/profile/" + id, null, null).status);
        // After the delete, the id reads as 500 like any unknown id.
        assertEquals(500, call("GET", "/configuration/profile/" + id, null, null).status);
        assertFalse(containsProfile(get("/configuration/profile/list/all"), id));
    }

    @Test
    public void profileWithoutRulesIsReadAndListed() throws Exception {
        // A profile with only a name is accepted, and its rules read back as an empty object.
        String id = createProfile("{\"name\":\"bare\"}");
        assertEquals(json("{}"), get("/configuration/profile/" + id).get("rules"));
        assertTrue(containsProfile(get("/configuration/profile/list/all"), id));
    }

    /** Rule: rights are checked on the stored profile's name, for an update and for a look-up by name. */
    @Test
    public void rightsAreCheckedOnTheStoredProfile() throws Exception {
        String own = createProfile(profile("own"));
        String other = createProfile(profile("other"));
        // Swaps the security manager on the live bean, so every call inside the try block goes
        // through refusing("other").
        ProfilerConfigurationManagerImpl manager = bean("PROF.ProfilerConfigurationManager", ProfilerConfigurationManagerImpl.class);
        manager.setSecurityManager(refusing("other"));
        try {
            ObjectNode entity = (ObjectNode) get("/configuration/profile/" + own);
            // The update carries the name own but the id of other; its refusal shows the check
            // uses the stored profile's name.
            entity.put("profileId", other).put("description", "taken over");
            assertEquals(500, call("PUT", "/configuration/profile/update", "application/json", entity.toString()).status);
            try {
                manager.getProfileEntityByName("other");
                fail("a profile the caller may not read must not be returned by name");
            } catch (ProductSecurityAccessDeniedException expected) {
            }
            assertEquals("own", manager.getProfileEntityByName("own").getName());
        } finally {
            // Puts back the platform manager so later tests are not refused.
            manager.setSecurityManager(platformSecurityManager());
        }
        JsonNode stored = get("/configuration/profile/" + other);
        assertEquals("other", stored.get("name").asText());
        // The refused update stored nothing, so there is still no description.
        assertFalse(stored.has("description"));
    }

    /**
     * Scans the array linearly for a matching profileId.
     */
    static boolean containsProfile(JsonNode profiles, String id) {
        for (JsonNode profile : profiles) {
            if (profile.get("profileId").asText().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cliLookupsByNameOfAProfileWithoutRuns() throws Exception {
        String id = createProfile(profile("customers"));
        String cli = "/cli/configuration/profile/";
        // The name lookup ignores case, so CUSTOMERS finds customers; replies are arrays of ids.
        assertEquals(json("[\"" + id + "\"]"), get(cli + "profileIdByName/CUSTOMERS"));
        // A profile without runs gives empty lists of latest and all run ids.
        assertEquals(json("[]"), get(cli + "profileLatestRunIdByName/customers"));
        assertEquals(json("[]"), get(cli + "allProfileRunIdsByName/customers"));
        // Model details map the profile name to its tables and each table to its column names.
        assertEquals(json("{\"customers\":{\"people\":[\"id\",\"city\"]}}"), get(cli + "modelDetailsByName/customers"));
        // An unknown name gives an empty array rather than an error.
        assertEquals(json("[]"), get(cli + "profileIdByName/nobody"));
    }

    @Test
    public void ruleTreeHasCategoriesWithRuleLeavesAndTheirStatistics() throws Exception {
        JsonNode tree = get("/configuration/rule/tree");
        // The categories come in the order Basic, then Numeric.
        assertEquals("Basic", tree.get(0).get("name").asText());
        assertEquals("Numeric", tree.get(1).get("name").asText());
        for (JsonNode category : tree) {
            // Every rule under a category must be a leaf, with no children and at least one
            // statistic.
            for (JsonNode rule : category.get("children")) {
                assertFalse(rule.toString(), rule.has("children"));
                assertTrue(rule.toString(), rule.get("statistics").size() > 0);
            }
        }
        // Basic holds four rules in this order, which puts Frequency at index 3.
        assertEquals("[Completeness, Uniqueness, KeyAnalysis, Frequency]", tree.get(0).get("children").findValuesAsText("name").toString());
        JsonNode frequency = tree.get(0).get("children").get(3).get("statistics").get(0);
        assertEquals("pb.metadata.profiling.server.stats.frequency", frequency.get("statisticsName").asText());
        assertEquals("pb.metadata.profiling.server.stats.groupname.frequency", frequency.get("groupName").asText());
        JsonNode numeric = tree.get(1).get("children").get(0);
        assertEquals("NumericStatistics", numeric.get("name").asText());
        // findValuesAsText gathers every aggregatorType under NumericStatistics, expected in the
        // order Min, Max, Avg.
        assertEquals("[Min, Max, Avg]", numeric.findValuesAsText("aggregatorType").toString());
    }

    /** Rule: the licence refusal - a run is refused before it starts, with the licence message in the body. */
    @Test
    public void runIsRefusedByTheLicence() throws Exception {
        String id = createProfile(profile("licensed"));
        // Uses the REST run endpoint and sends the bare profile id as text/plain.
        Reply reply = call("POST", "/runtime/profile/run", "text/plain", id);
        assertEquals(500, reply.status);
        assertTrue(reply.body, json(reply.body).get("message").asText().contains("no licence for the profiling feature"));
        // The refused profile has no recorded run id.
        assertEquals(json("[]"), get("/cli/configuration/profile/allProfileRunIdsByName/licensed"));
    }

    @Test
    public void historyIsEmptyBeforeAnyRun() throws Exception {
        // Holds only while no run has started in this module; the one run attempt in this class is
        // refused.
        assertEquals(json("[]"), get("/runtime/profile/getHistory"));
    }
}
