package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.bson.Document;

/**
 * The server of the job tests: started once in this process, as the README's command starts it, on
 * the database that src/main/resources/db/setup.sh sets up (as CI does), and stopped when the JVM ends.
 */
public final class TestServer {

    public static final String URL = "http://localhost:8080/v1/";
    /**
     * Pinned to HTTP/1.1, so the client sends no HTTP/2 upgrade request to the plain-http server.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Null until the first start has logged in; once set, it marks the server as started for the
     * rest of the JVM.
     */
    private static String adminToken;

    private TestServer() {
    }

    /** Starts the server once, logs in as the seeded admin and returns the access token. */
    public static String start() throws Exception {
        return start("src/main/resources/server.properties");
    }

    /** Starts the server once with the settings file and arguments given; as {@link #start()}. */
    public static synchronized String start(String settingsFile, String... args) throws Exception {
        // After the first start, the settings file and arguments of later calls have no effect.
        if (adminToken == null) {
            final NwServer server = new NwServer();
            server.start(Path.of(settingsFile), args);
            // Stops the server when the JVM ends, since no test stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            adminToken = logIn("admin", "admin").getString("AccessToken");
        }
        return adminToken;
    }

    /** Logs in with HTTP Basic and returns the reply's Data (AccessToken, RefreshToken). */
    public static Document logIn(String user, String password) throws Exception {
        // Basic credentials are "user:password" in UTF-8, Base64-encoded; for the admin this is
        // "admin:admin".
        final String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return send(200, HttpRequest.newBuilder(URI.create(URL + "Authenticate"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString("{}")))
                .get("Data", Document.class);
    }

    /** Sends a request with the admin's token; checks the status and returns the reply. */
    public static Document call(int status, String method, String path, String body) throws Exception {
        // start() returns the admin token, first starting the server if no test has done so yet.
        return call(start(), status, method, path, body);
    }

    /** Sends a request with the token given; checks the status and returns the reply. */
    public static Document call(String token, int status, String method, String path, String body) throws Exception {
        return send(status, HttpRequest.newBuilder(URI.create(URL + path)).header("Authorization", "Bearer " + token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    /** Sends a request; checks the status and returns the reply. */
    public static Document send(int status, HttpRequest.Builder request) throws Exception {
        final HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The reply body is the failure message, so a wrong status shows what the server answered.
        assertEquals(status, response.statusCode(), response.body());
        // An empty body yields an empty Document, so a caller's get("Data") returns null instead
        // of the parse failing.
        return response.body().isEmpty() ? new Document() : Document.parse(response.body());
    }

    /** The code of the reply's first error message. */
    public static String error(Document reply) {
        // Expects the reply to hold at least one error message.
        return reply.getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }

    /** Posts the body to the path (below /v1/), expecting 200; returns the reply's Data. */
    public static Document post(String path, Document body) throws Exception {
        return call(200, "POST", path, body.toJson()).get("Data", Document.class);
    }

    /** The records of a GET of data/ and the query (table and parameters). */
    public static List<Document> records(String query) throws Exception {
        return call(200, "GET", "data/" + query, null).get("Data", Document.class).getList("records", Document.class);
    }
}
