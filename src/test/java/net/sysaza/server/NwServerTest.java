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

import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server in this process on the database that src/main/resources/db/setup.sh sets up
 * (as CI does), logs in as the seeded admin and reads a seeded record over HTTP.
 */
class NwServerTest {

    private static final NwServer SERVER = new NwServer();
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        SERVER.start(Path.of("src/main/resources/server.properties"));
    }

    @AfterAll
    static void stop() throws Exception {
        SERVER.stop();
        ConfigProperties.load(null);
    }

    @Test
    void logsInAndReadsARecord() throws Exception {
        final String basic = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        final Document login = send(HttpRequest.newBuilder(URI.create("http://localhost:8080/v1/Authenticate"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString("{}")));
        final String token = login.get("Data", Document.class).getString("AccessToken");

        final Document read = send(HttpRequest.newBuilder(URI.create("http://localhost:8080/v1/data/Lifecycles?Lifecycle=base"))
                .header("Authorization", "Bearer " + token).GET());
        final List<Document> records = read.get("Data", Document.class).getList("records", Document.class);
        assertEquals(List.of("base"), records.stream().map(record -> record.getString("Lifecycle")).toList());
    }

    private static Document send(HttpRequest.Builder request) throws Exception {
        final HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return Document.parse(response.body());
    }
}
