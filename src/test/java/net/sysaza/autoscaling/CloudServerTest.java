package net.sysaza.autoscaling;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import com.amazonaws.util.EC2MetadataUtils;

import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * A cloud server on this machine (server-cloud.properties, NW_SERVER_ID=cloud), whose AWS services
 * are the stand-ins: it reads its bootstrap database's credentials from the Secrets Manager, its
 * health check writes and reads back a tag of its instance, and a job it runs protects its instance
 * from scale-in.
 */
class CloudServerTest {

    @Test
    void theCloudServerUsesItsAwsServices() throws Exception {
        // Taken before the server starts, so since() keeps only the log lines of this run and
        // ignores lines that earlier runs left in the same files.
        final Instant start = Instant.now();
        TestServer.start("src/main/resources/server-cloud.properties", "NW_SERVER_ID=cloud");
        assertTrue(since("secretsmanager.log", start).contains("GetSecretValue sysaza-bootstrap"));

        TestServer.send(204, HttpRequest.newBuilder(URI.create(TestServer.URL + "internal/health")));
        // (?s) lets .* cross the newlines that since() joins lines with, so CreateTags on this
        // instance must come before a DeleteTags somewhere later in the file.
        assertTrue(since("ec2.log", start).matches("(?s).*CreateTags \\[" + EC2MetadataUtils.getInstanceId()
                + "] \\[\\{Key: AsyncServerHealthCheck.*DeleteTags.*"), since("ec2.log", start));

        // A job (here one of a migration that does not exist) runs under scale-in protection.
        TestServer.post("syslib/migrationrun", new Document("nwId", "00000000-0000-0000-0000-000000000022"));
        final String protect = "SetInstanceProtection [" + EC2MetadataUtils.getInstanceId() + "] true";
        // The job sets the protection asynchronously, so this polls every 200 ms for up to 150 ×
        // 200 ms = 30 s before the final assertion.
        for (int wait = 0; wait < 150 && !since("autoscaling.log", start).contains(protect); wait++) {
            Thread.sleep(200);
        }
        assertTrue(since("autoscaling.log", start).contains(protect), since("autoscaling.log", start));
    }

    /** The lines of the stand-ins' record file written since the time given. */
    private static String since(String file, Instant start) throws Exception {
        final Path path = Path.of("target/stand-ins", file);
        // A record file not yet written counts as no lines, so the assertions fail instead of
        // throwing.
        final List<String> lines = Files.exists(path) ? Files.readAllLines(path) : List.of();
        // Every line must start with an ISO-8601 instant, or Instant.parse throws. isAfter is
        // strict, so a line stamped exactly at start is dropped.
        return String.join("\n", lines.stream().filter(line -> Instant.parse(line.split(" ")[0]).isAfter(start)).toList());
    }
}
