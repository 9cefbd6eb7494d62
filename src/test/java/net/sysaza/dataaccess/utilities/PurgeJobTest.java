/*
 * Sets up a purge before the server starts, then waits for the server's own scheduler to run it,
 * with no call made to trigger it. The properties, the PurgedRows table and schema row, its two
 * rows and the active PurgeConfiguration all exist before TestServer.start(). This way the first
 * scheduled run finds them.
 */
package net.sysaza.dataaccess.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The scheduled data purges run by themselves after the start: a due PurgeConfiguration deletes its
 * table's rows older than PurgeAge hours and records the run.
 */
class PurgeJobTest {

    @Test
    void aDuePurgeRunsByItself() throws Exception {
        // Before the start, so that the first run finds them.
        ConfigProperties.load(Path.of("src/main/resources/server.properties"));
        TestData.sql("SELECT nw_table('tenant', 'PurgedRows')");
        TestData.put("core", "TableSchemas", "TableSchema", new Document("TableSchema", "PurgedRows").append("SchemaCategory", "Tenant")
                .append("TableSchemaType", "Main").append("Lifecycle", "base").append("SystemGroup", "System")
                .append("TableSecurityGroup", "System").append("ObjectState", "Active"));
        TestData.sql("DELETE FROM tenant.purgedrows");
        // The "old" row is 72 hours old, past PurgeAge 24, so it is due for deletion. The "new"
        // row is 0 hours old and stays.
        TestData.sql("INSERT INTO tenant.purgedrows VALUES (uuid_generate_v1(), '{\"Age\": \"old\"}', NULL, '_base', now() - interval '3 days',"
                + " 'setup', now() - interval '3 days', 'setup', '00000000-0000-0000-0000-000000000000'), (uuid_generate_v1(), '{\"Age\": \"new\"}',"
                + " NULL, '_base', now(), 'setup', now(), 'setup', '00000000-0000-0000-0000-000000000000')");
        TestData.put("cloud", "PurgeConfiguration", "TableSchema", new Document("TableSchema", "PurgedRows").append("PurgeActive", true)
                .append("PurgeFrequency", 1).append("PurgeAge", 24));
        TestServer.start();
        final String runs = "SELECT nwData->>'RowsDeletedLastPurge' FROM cloud.purgeconfiguration WHERE nwData->>'TableSchema' = 'PurgedRows'";
        // Polls for up to 300 × 200 ms = 60 seconds. RowsDeletedLastPurge stays null until a purge
        // run records it.
        for (int wait = 0; wait < 300 && TestData.sql(runs) == null; wait++) {
            Thread.sleep(200);
        }
        // Exactly the one old row was deleted, and only "new" remains.
        assertEquals("1", TestData.sql(runs));
        assertEquals("new", TestData.sql("SELECT string_agg(nwData->>'Age', ',') FROM tenant.purgedrows"));
    }
}
