package net.sysaza.optin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Opt-in features through the registered OptInUtility (OptInFeatureImpl): an OptInFeatures row of
 * the zone and lifecycle, else of the zone alone, turns a feature on; here "NTL", under which a read
 * field whose name holds an underscore is that field rather than the lookup of the field before it.
 */
class OptInFeatureTest {

    /**
     * A per-run value, so that the query reads only the row this run stored and not rows left by
     * earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    /** The field read, or the error of a read as a lookup through OptIn, which the table lacks. */
    private static String read(int status) throws Exception {
        // Status 200 gives the value of OptIn_Code on the first record; any other status gives the
        // error code of the reply.
        final Document reply = TestServer.call(status, "GET", "data/OptInRows?OptInRun=" + RUN + "&fields=OptIn_Code", null);
        return status == 200 ? reply.get("Data", Document.class).getList("records", Document.class).get(0).getString("OptIn_Code")
                : TestServer.error(reply);
    }

    private static void optIn(Document... rows) throws Exception {
        // Replaces every NTL row with the given rows, so each step starts from exactly the rows it
        // names.
        TestData.sql("DELETE FROM cloudauth.optinfeatures WHERE nwData->>'OptInFeatureLookupText' = 'NTL'");
        for (Document row : rows) {
            // Each row is tagged with the NTL lookup text, which the delete above and the check at
            // the end select by.
            TestData.sql("INSERT INTO cloudauth.optinfeatures VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base', now(), 'setup', now(),"
                    + " 'setup', '00000000-0000-0000-0000-000000000000')", row.append("OptInFeatureLookupText", "NTL").toJson());
        }
        // The rows change behind the feature lookup, so its cache is cleared for the next read to
        // go by them.
        OptInFeature.clearCache();
    }

    @Test
    void aFeatureIsOnWhereItsZoneAndLifecycleOptedIn() throws Exception {
        TestServer.start();
        TestData.table("OptInRows", "Tenant", "Main", "OptInRun,OptIn_Code", null);
        TestServer.call(200, "POST", "data/OptInRows", new Document("OptInRun", RUN).append("OptIn_Code", "own").toJson());
        try {
            // No row: off, the name is read as a lookup through OptIn.
            optIn();
            assertEquals("FIELD_DOES_NOT_EXIST_ON_TABLE", read(400));
            optIn(new Document("Zone", "local").append("Lifecycle", "base").append("EnableFeature", true));
            assertEquals("own", read(200));
            // Turned off for the lifecycle; another lifecycle's row does not count; the zone's own row does.
            optIn(new Document("Zone", "local").append("Lifecycle", "base").append("EnableFeature", false));
            assertEquals("FIELD_DOES_NOT_EXIST_ON_TABLE", read(400));
            optIn(new Document("Zone", "local").append("Lifecycle", "optinother").append("EnableFeature", true));
            assertEquals("FIELD_DOES_NOT_EXIST_ON_TABLE", read(400));
            optIn(new Document("Zone", "local").append("EnableFeature", true));
            assertEquals("own", read(200));
        } finally {
            // Leaves no NTL row, so other tests read underscore names as lookups again.
            optIn();
        }
        assertEquals(List.of(), TestData.rows("SELECT nwId FROM cloudauth.optinfeatures WHERE nwData->>'OptInFeatureLookupText' = 'NTL'"));
    }
}
