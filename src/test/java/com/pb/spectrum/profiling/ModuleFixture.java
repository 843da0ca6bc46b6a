/*
 * Shared base for the integration tests. A class-level setup starts the module through Launcher
 * once per test class and stops it afterwards. Static helpers send HTTP requests to the module,
 * read its beans, create profiles, and start and poll runs. All state is static, so each subclass
 * gets a fresh launcher and temporary data directory. A subclass's own class setup runs after
 * startModule and can rely on launcher and dataDir being set.
 */
package com.pb.spectrum.profiling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.host.Launcher;
import com.pb.spectrum.profiling.config.ProfilerConfigurationProvider;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the module as the launcher does, on a free port, and talks to it over HTTP. */
public abstract class ModuleFixture {

    /**
     * The helpers and subclasses use this to parse reply bodies.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static Launcher launcher;
    protected static Path dataDir;
    /**
     * One client is reused for every request of every test class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeClass
    public static void startModule() throws IOException {
        // Port 0 asks for any free port; URLs are built from the port the launcher reports
        // afterwards.
        System.setProperty("spectrum.http.port", "0");
        dataDir = Files.createTempDirectory("profiling-test");
        // Mail goes under dataDir/mail, where FileRunTest looks for the notification.
        System.setProperty("spectrum.mail.dir", dataDir.resolve("mail").toString());
        // Both properties are set before start so the launcher can pick them up.
        launcher = Launcher.start();
    }

    @AfterClass
    public static void stopModule() {
        // Closes this class's module; the next test class starts its own.
        launcher.close();
    }

    protected static <T> T bean(String name, Class<T> type) {
        // Beans come from the module context, not the platform context that
        // platformSecurityManager reads.
        return launcher.getModuleContext().getBean(name, type);
    }

    /** A sign-in service that refuses every permission on the named profile. */
    protected static ProductSecurityManager refusing(String profileName) {
        return new ProductSecurityManager() {
            @Override
            public void checkPermission(String name, String type, ProductSecurityPermission permission) {
                // Names are compared exactly, so every other profile passes.
                if (profileName.equals(name)) {
                    throw new ProductSecurityAccessDeniedException(permission + " refused on " + name);
                }
            }
        };
    }

    protected static ProductSecurityManager platformSecurityManager() {
        // Tests use this to restore the real manager after swapping in refusing.
        return launcher.getPlatformContext().getBean(ProductSecurityManager.class);
    }

    /** Sends a request; returns the status and the body. */
    protected static Reply call(String method, String path, String contentType, String body) throws Exception {
        // Always targets the loopback address on the launcher's port, so path must begin with a
        // slash.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + launcher.getPort() + path));
        // The method string is passed through, so PUT and DELETE work like POST; a null body sends
        // none.
        request.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (null != contentType) {
            request.header("Content-Type", contentType);
        }
        // No error is thrown for a non-2xx status; callers check Reply.status themselves.
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Reply(response.statusCode(), response.body());
    }

    protected static JsonNode get(String path) throws Exception {
        Reply reply = call("GET", path, null, null);
        // Any non-200 reply becomes an AssertionError that carries the path, status and body.
        if (reply.status != 200) {
            throw new AssertionError("GET " + path + " -> " + reply.status + " " + reply.body);
        }
        return JSON.readTree(reply.body);
    }

    protected static String createProfile(String profileJson) throws Exception {
        Reply reply = call("POST", "/configuration/profile/create", "application/json", profileJson);
        if (reply.status != 200) {
            throw new AssertionError("create -> " + reply.status + " " + reply.body);
        }
        // The new profile's id comes from the profileId field of the reply.
        return JSON.readTree(reply.body).get("profileId").asText();
    }

    /** Starts a run behind the licence check, as the run provider does after it. */
    protected static long startRun(String profileId) throws Exception {
        // The stored entity is read by id and then passed on; the returned value is the new run
        // id.
        return bean("profilerExecutionManager", ProfilerExecutionManager.class).configureAndRunProfile(
                bean("PROF.ProfilerConfigurationManager", ProfilerConfigurationProvider.class).getProfileEntity(profileId));
    }

    /** Polls GET /runtime/profile/status/{runId} until the run has ended. */
    protected static JsonNode awaitRun(long runId) throws Exception {
        // 300 polls 200 ms apart allow about 60 seconds before the run counts as stuck.
        for (int i = 0; i < 300; i++) {
            JsonNode status = get("/runtime/profile/status/" + runId);
            String state = status.get("profileStatus").asText();
            // Any state other than the three pending ones counts as ended, so ERROR returns here
            // just like COMPLETED.
            if (!state.equals("SUBMITTED") && !state.equals("QUEUED") && !state.equals("IN_PROGRESS")) {
                return status;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("run " + runId + " did not end");
    }

    protected static Path writeFile(String name, String content) throws IOException {
        // Replaces any earlier file of the same name in dataDir.
        return Files.writeString(dataDir.resolve(name), content);
    }

    /** A file profile over the given CSV tables: name, then for each table its name, path and columns. */
    protected static String fileProfile(String name, String rules, String tablesJson, String optionsJson) {
        // The data source takes the profile's name, and notification is enabled for one recipient;
        // values are concatenated without escaping.
        return "{\"name\":\"" + name + "\",\"rules\":" + rules + ",\"notification\":{\"enable\":true,\"emailIds\":[\"ann@example.com\"]},"
                + "\"sourceConfig\":{\"type\":\"file\",\"dataSource\":\"" + name + "\",\"dataSourceType\":\"file\",\"tables\":" + tablesJson
                + ",\"fileNameToOptions\":" + optionsJson + "}}";
    }

    protected static String fileOptions(Path file) {
        // Every table is read as a comma-delimited UTF-8 file with newline records and a header
        // row.
        return "{\"fileURL\":\"" + file + "\",\"recordType\":\"Delimited\",\"encoding\":\"UTF-8\",\"delimiter\":\",\","
                + "\"recordSeparator\":\"\\n\",\"textQualifier\":\"\\\"\",\"firstRowAsHeader\":\"true\"}";
    }

    /**
     * Holds the status code and raw body of one HTTP reply.
     */
    protected static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
