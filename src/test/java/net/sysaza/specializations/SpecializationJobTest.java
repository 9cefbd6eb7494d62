package net.sysaza.specializations;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Specializations: a solution of the tenant and zone (a SpecializationHeader made with its form
 * init, and a solution detail) is activated by its logic block, which brings the solution's family,
 * and with it a table extension, into what the user reads of the base table; deactivated by the
 * header's row action through a background job, which takes it out again; and purged, which removes
 * the family's metadata and the extension's values from the tenant's records. Transitions that the
 * detail's state does not allow are refused.
 */
class SpecializationJobTest {

    private static final String SOLUTION = "SpecSolution";
    private static final String FAMILY = "SpecFamily";
    /**
     * Tenant _base and zone local joined by '-'. The detail's TenantZoneSpecializationKey adds the
     * solution: _base-local-SpecSolution.
     */
    private static final String KEY = "_base-local";

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Header and detail rows of earlier runs are removed, so state() reads only the detail
        // this test posts.
        TestData.sql("DELETE FROM cloud.specializationheader WHERE nwData->>'TenantZoneKey' = ?", KEY);
        TestData.sql("DELETE FROM cloud.specializationsolutiondetail WHERE nwData->>'TenantZoneKey' = ?", KEY);
        TestData.put("core", "SolutionDefinitions", "SolutionName", new Document("SolutionName", SOLUTION).append("SystemGroup", "System")
                .append("Lifecycle", "base").append("SolutionFamilySubTable", List.of(new Document("SolutionFamily", FAMILY))));
        // A base table, and an extension of it in the solution's family.
        TestData.table("SpecOrders", "Tenant", "Main", "SpecOrderNo", new Document("Indexes", List.of(new Document("IndexId", "1")
                .append("PrimaryIndex", true).append("Unique", true))).append("IndexFields", List.of(new Document("IndexId", "1")
                .append("IndexFieldName", "SpecOrderNo"))));
        // SystemGroup is overridden to the family, which ties the extension to the solution and is
        // what the purge count below looks for.
        TestData.table("SpecOrdersRegion", "Tenant", "Main", "SpecRegion", new Document("IsExtensionV3", true)
                .append("ExtensionBaseTable", "SpecOrders").append("SystemGroup", FAMILY).append("Indexes", new ArrayList<>())
                .append("IndexFields", new ArrayList<>()).append("Triggers", new ArrayList<>()));
        // Orders from earlier runs would otherwise appear in the lists that order() returns.
        TestData.sql("DELETE FROM tenant.specorders");
    }

    /** Stores an order with a region over HTTP and returns the orders as read: number and region. */
    private static List<String> order(String number) throws Exception {
        post("data/SpecOrders", new Document("SpecOrderNo", number).append("SpecRegion", "East"));
        // Sorted by number; an order without a region reads as its number alone, for example "1"
        // beside "2East".
        return TestServer.call(200, "GET", "data/SpecOrders?sort=SpecOrderNo", null).get("Data", Document.class)
                .getList("records", Document.class).stream().map(order -> order.getString("SpecOrderNo") + order.getString("SpecRegion", ""))
                .toList();
    }

    private static String state() throws Exception {
        // Reads the first detail row of the key; setUp leaves at most the one this test posts.
        return TestData.sql("SELECT nwData->>'SpecializationStateLL' FROM cloud.specializationsolutiondetail"
                + " WHERE nwData->>'TenantZoneKey' = ?", KEY);
    }

    /** The detail as the user sets its state over HTTP, as stored. */
    private static Document state(Document detail, String state) throws Exception {
        // new Document(detail) puts the state on a copy, so detail itself keeps its first state
        // for later calls.
        return TestServer.call(200, "PUT", "data/SpecializationSolutionDetail/" + detail.getString("nwId"),
                new Document(detail).append("SpecializationStateLL", state).toJson()).get("Data", Document.class);
    }

    private static List<String> errors(Document answer) {
        return answer.getList("ErrorMessages", Document.class).stream().map(error -> error.getString("ErrorCode")).toList();
    }

    @Test
    void aSolutionIsActivatedDeactivatedAndPurged() throws Exception {
        assertEquals(List.of("1"), order("1"), "the extension's field is not the table's while its family is not active");

        // The form init's reply, with zone and key added, is posted as the header; its tenant
        // comes from the init.
        final Document header = post("data/SpecializationHeader", post("syslib/specheaderinit", new Document())
                .append("SpecializationZone", "local").append("TenantZoneKey", KEY));
        assertEquals("_base", header.getString("SpecializationTenant"));
        final Document detail = post("data/SpecializationSolutionDetail", new Document("nwHeaderId", header.getString("nwId"))
                .append("SolutionsDefinitionsLookup", SOLUTION).append("SpecializationStateLL", "INACTIVE").append("TenantZoneKey", KEY)
                .append("TenantZoneSpecializationKey", KEY + "-" + SOLUTION));
        // Clears the server's header cache after the header and detail are posted, so the logic
        // blocks below read them.
        post("syslib/clearSpecializationsHeaderCache", header);
        // Activating a detail still in INACTIVE is refused with status 200 and an error code; the
        // detail must be ACTIVATING first.
        assertEquals(List.of("INCORRECT_STARTING_STATE"), errors(TestServer.call(200, "POST",
                "logicblock/SpecializationSolutionDetail/SpecializationActivationLB", detail.toJson())));

        // The detail is first stored as ACTIVATING, and the stored reply is then passed to the
        // logic block.
        post("logicblock/SpecializationSolutionDetail/SpecializationActivationLB", state(detail, "ACTIVATING"));
        assertEquals("ACTIVE", state());
        // Order 1 stays without a region; only order 2, written while the family is active, has
        // one.
        assertEquals(List.of("1", "2East"), order("2"));

        final Document deactivate = new Document("nwDriverDoc", header).append("nwDetailId", detail.getString("nwId"));
        post("logicblock/SpecializationHeader/SpecializationDeactivationRowActionLB", deactivate);
        // Deactivation runs as a background job, so its state is polled for up to 300 × 200 ms =
        // 60 s before the assertion.
        for (int wait = 0; wait < 300 && !state().equals("DEACTIVATED"); wait++) {
            Thread.sleep(200);
        }
        assertEquals("DEACTIVATED", state());
        assertEquals(List.of("1", "2East", "3"), order("3"), "the field is no longer written; what was stored stays until purged");
        // Once DEACTIVATED, a second deactivation of the same detail is refused.
        assertEquals(List.of("INVALID_STATE_TRANSITION_REQUEST"), errors(TestServer.call(200, "POST",
                "logicblock/SpecializationHeader/SpecializationDeactivationRowActionLB", deactivate.toJson())));

        post("logicblock/SpecializationSolutionDetail/SpecializationDataPurgeLB", state(detail, "PURGING_DATA"));
        assertEquals("PURGED", state());
        assertEquals(List.of("1", "2", "3", "4"), order("4"));
        // Both counts are zero: no order keeps SpecRegion and no schema of the family remains,
        // giving "0 0".
        assertEquals("0 0", TestData.sql("SELECT (SELECT count(*) FROM tenant.specorders WHERE jsonb_exists(nwData, 'SpecRegion')) || ' '"
                + " || (SELECT count(*) FROM core.tableschemas WHERE nwData->>'SystemGroup' = ?)", FAMILY));
    }
}
