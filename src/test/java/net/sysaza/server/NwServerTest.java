package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.cloudadmin.CloudServers;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The start: the server runs from its settings file, logs in the seeded admin and reads a seeded
 * record over HTTP; another server record, posted over HTTP, is read as the start reads its own.
 */
class NwServerTest {

    @Test
    void logsInAndReadsARecord() throws Exception {
        // Every test calls start; only the first call starts the server, and later calls return
        // the same token.
        TestServer.start();
        final Document read = TestServer.call(200, "GET", "data/Lifecycles?Lifecycle=base", null);
        final List<Document> records = read.get("Data", Document.class).getList("records", Document.class);
        assertEquals(List.of("base"), records.stream().map(record -> record.getString("Lifecycle")).toList());
    }

    @Test
    void anotherServerRecordIsPostedWithItsInstructions() throws Exception {
        TestServer.start();
        // Removes any SecondServer record from an earlier run, so the post below leaves exactly
        // one record of that name.
        TestData.sql("DELETE FROM cloudauth.znwservers WHERE nwData->>'ServerName' = 'SecondServer'");
        TestServer.post("data/znwServers", new Document("ServerName", "SecondServer").append("ServerInstructions", List.of("API", "AUTH")));
        final CloudServers second = CloudServers.createSvrDetails("SecondServer");
        // API and AUTH set the first two flags; with no instruction naming it, the async job
        // processor stays false.
        assertEquals(List.of(true, true, false), List.of(second.getApiServer(), second.getAuthenticationServer(),
                second.getAsyncJobProcessor()));
    }
}
