package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The start: the server runs from its settings file, logs in the seeded admin and reads a seeded
 * record over HTTP.
 */
class NwServerTest {

    @Test
    void logsInAndReadsARecord() throws Exception {
        TestServer.start();
        final Document read = TestServer.call(200, "GET", "data/Lifecycles?Lifecycle=base", null);
        final List<Document> records = read.get("Data", Document.class).getList("records", Document.class);
        assertEquals(List.of("base"), records.stream().map(record -> record.getString("Lifecycle")).toList());
    }
}
