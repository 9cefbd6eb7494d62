package net.sysaza.zoneoverride;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Zone overrides: a configuration's detail for an endpoint (checked by ZoneOverrideConfigDetailTrigger
 * on insert and update) applies to the endpoint's URL and authentication once the configuration is
 * assigned to the zone, and the endpoint's record is marked with it (zoneoverrideaddworkfields); a
 * changed detail or a removed assignment applies once its cache entry is cleared.
 */
class ZoneOverrideJobTest {

    private static final String CONFIG = "OvrZoneConfig";
    private static final String ENDPOINT = "OvrEndpoint";

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Cleaning up first as well removes the records an aborted earlier run left under the same
        // configuration name.
        cleanUp();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        TestData.sql("DELETE FROM cloudauth.zoneoverrideconfigassignments WHERE nwData->>'ZoneOverrideConfigName' = ?", CONFIG);
        TestData.sql("DELETE FROM cloudauth.zoneoverrideconfigdetail WHERE nwData->>'ZoneOverrideConfigName' = ?", CONFIG);
    }

    /**
     * One field override, where the field's name is both the data item and the value's
     * dataItemName.
     */
    private static Document override(String field, String value) {
        return new Document("ZoneOverrideDataItem", field).append("ZoneOverrideValue", new Document("dataItemName", field)
                .append("dataItemType", "Text").append("dataItemValue", value));
    }

    /** A detail record as the client sends it, with its tenant (the key the check reads). */
    private static Document detail(String table, Document... overrides) {
        return new Document("nwTenantStripe", "_base").append("ZoneOverrideConfigName", CONFIG).append("TableSchema", table)
                .append("ZoneOverrideTableLookup", ENDPOINT).append("ZoneFieldOverridesSub", List.of(overrides));
    }

    /** The endpoint's URL and authentication as its calls take them in the zone. */
    private static List<String> endpoint() throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            final ExtEndptContext endpoint = new ExtEndptContext(ctx, ENDPOINT);
            return List.of(endpoint.getConfiguredURL(ENDPOINT, "http://default"), endpoint.getAuthN(ENDPOINT, Map.of()).getClass().getSimpleName());
        }
    }

    /**
     * The request must be refused with 400; the first error's code is returned.
     */
    private static String error(Document detail) throws Exception {
        return TestServer.call(400, "POST", "data/ZoneOverrideConfigDetail", detail.toJson()).getList("ErrorMessages", Document.class)
                .get(0).getString("ErrorCode");
    }

    @Test
    void aZonesOverridesApplyToItsEndpointUntilChangedAndCleared() throws Exception {
        final List<String> defaults = List.of("http://default", "ExtEndptAuthNone");
        final Document detail = post("data/ZoneOverrideConfigDetail", detail("EndpointConfig", override("EndpointURL", "http://zone-one"),
                override("EndpointAuthNType", "Basic Auth"), override("EndpointAuthNSecret", "OvrSecret")));
        // A detail alone changes nothing until its configuration is assigned to the zone.
        assertEquals(defaults, endpoint(), "the zone has no override configuration yet");
        final Document assignment = post("data/ZoneOverrideConfigAssignments", new Document("ZoneOverrideZone", "local")
                .append("ZoneOverrideConfigName", CONFIG));
        // Posting the assignment to the cache endpoint clears its cache entry, so the new
        // assignment is read.
        post("syslib/ZoneOverrideAssignmentsCache", assignment);
        assertEquals(List.of("http://zone-one", "ExtEndptAuthBasic"), endpoint());
        // The endpoint's record as the user reads it is marked with the override that applies to it.
        assertEquals(new Document("EndpointName", ENDPOINT).append("ZoneOverrideConfigDetailNwId", detail.getString("nwId")),
                post("syslib/zoneoverrideaddworkfields", new Document("EndpointName", ENDPOINT)));
        // An endpoint with no detail comes back without the work field.
        assertEquals(new Document("EndpointName", "OvrOther"), post("syslib/zoneoverrideaddworkfields", new Document("EndpointName", "OvrOther")));

        // A changed override is read once its cache entry is cleared.
        final Document changed = detail("EndpointConfig", override("EndpointURL", "http://zone-two"));
        TestServer.call(200, "PUT", "data/ZoneOverrideConfigDetail/" + detail.getString("nwId"), changed.toJson());
        // The cached detail still applies after the update.
        assertEquals(List.of("http://zone-one", "ExtEndptAuthBasic"), endpoint());
        post("syslib/ZoneOverrideConfigDetailCache", changed);
        // The PUT replaces the whole overrides list. With no authentication type override left,
        // the endpoint goes back to ExtEndptAuthNone.
        assertEquals(List.of("http://zone-two", "ExtEndptAuthNone"), endpoint());

        // Only the fields an endpoint allows, and only tables that have overrides, are accepted.
        assertEquals("UNSUPPORTED_FIELD", error(detail("EndpointConfig", override("EndpointTimeout", "5"))));
        assertEquals("UNSUPPORTED_TABLE", error(detail("Lifecycles", override("EndpointURL", "http://x"))));

        // The deleted assignment still applies until its cache entry is cleared.
        TestServer.call(200, "DELETE", "data/ZoneOverrideConfigAssignments/" + assignment.getString("nwId"), null);
        post("syslib/ZoneOverrideAssignmentsCache", assignment);
        assertEquals(defaults, endpoint());
    }
}
