package net.sysaza.dataaccess.referentialintegrity;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Referential integrity over HTTP: the reload (system library call "integrity") makes a
 * ReferentialIntegrity record for each field of a table that looks up another table; once such a
 * record is enforced ("refon"), a delete of a record that another one refers to is refused, while an
 * unreferenced one is deleted; "refoff" lifts it. Orders refer to their customer by nwId
 * (RefIntCustomer) and by name (RefIntName, a text lookup).
 */
class ReferentialIntegrityTest {

    private static final String CUSTOMERS = "RefIntCustomers";
    private static final String ORDERS = "RefIntOrders";
    private static final String LINES = "RefIntLines";
    private static final String SOLUTION = "RefIntSolution";

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // The tables are of the family RefInt, which a default solution makes active: only the
        // references between tables of active families are enforced.
        TestData.put("core", "SolutionDefinitions", "SolutionName", new Document("SolutionName", SOLUTION)
                .append("SolutionIsDefault", true).append("SolutionFamilySubTable", List.of(new Document("SolutionFamily", "RefInt"))));
        TestServer.call(200, "POST", "syslib/purgeSolutionDefs", new Document("nwTenantStripe", "_base").toJson());
        final Document family = new Document("SystemGroup", "RefInt");
        TestData.table(CUSTOMERS, "Tenant", "Main", "RefIntName", new Document(family).append("LookupField", "RefIntName"));
        TestData.table(ORDERS, "Tenant", "Main", "RefIntNo,RefIntCustomer,RefIntName,RefIntTotal:Currency", family);
        TestData.table(LINES, "Tenant", "Sub", "RefIntCustomer", family);
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "RefIntCustomer").append("DataItemType", "Schema Lookup")
                .append("RelatedTableSchema", CUSTOMERS).append("Lifecycle", "base"));
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "RefIntName").append("DataItemType", "Text")
                .append("RelatedTableSchema", CUSTOMERS).append("Lifecycle", "base"));
        for (String table : new String[] {CUSTOMERS, ORDERS, LINES}) {
            TestData.clearTableCache(table);
        }
        TestData.sql("DELETE FROM tenant." + ORDERS.toLowerCase());
        TestData.sql("DELETE FROM tenant." + CUSTOMERS.toLowerCase());
        TestServer.call(200, "POST", "syslib/integrity", "{}");
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestData.sql("DELETE FROM core.solutiondefinitions WHERE nwData->>'SolutionName' = ?", SOLUTION);
    }

    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }

    private static String insert(String table, Document record) throws Exception {
        return data(TestServer.call(200, "POST", "data/" + table, record.toJson())).getString("nwId");
    }

    /** The nwId of the generated record of the base table and lookup field. */
    private static String ref(String base, String lookup) throws Exception {
        return TestData.sql("SELECT nwId::text FROM core.referentialintegrity WHERE nwData->>'RefBaseTable' = ?"
                + " AND nwData->>'RefDataItem' = ? AND nwTenantStripe = '_base'", base, lookup);
    }

    private static String status(String base, String lookup) throws Exception {
        return TestData.sql("SELECT nwData->>'RefStatus' FROM core.referentialintegrity WHERE nwId = ?::uuid", ref(base, lookup));
    }

    /** Turns the record on or off ("refon", "refoff"); returns the status answered. */
    private static String turn(String onOff, String base, String lookup) throws Exception {
        return data(TestServer.call(200, "POST", "syslib/" + onOff, new Document("nwId", ref(base, lookup)).toJson())).getString("RefStatus");
    }

    private static String count(String table) throws Exception {
        return TestData.sql("SELECT count(*) FROM tenant." + table.toLowerCase());
    }

    @Test
    void aReferencedCustomerIsNotDeleted() throws Exception {
        assertEquals("Off", turn("refoff", ORDERS, "RefIntCustomer"));
        final String ann = insert(CUSTOMERS, new Document("RefIntName", "Ann"));
        final String bob = insert(CUSTOMERS, new Document("RefIntName", "Bob"));
        final String cy = insert(CUSTOMERS, new Document("RefIntName", "Cy"));
        final String order = insert(ORDERS, new Document("RefIntNo", "1").append("RefIntCustomer", ann));
        insert(ORDERS, new Document("RefIntNo", "2").append("RefIntCustomer", cy));

        // Off: nothing stops the delete.
        TestServer.call(200, "DELETE", "data/" + CUSTOMERS + "/" + cy, null);
        assertEquals("Enforced", turn("refon", ORDERS, "RefIntCustomer"));
        assertEquals("Enforced", status(ORDERS, "RefIntCustomer"));
        final Document refused = TestServer.call(400, "DELETE", "data/" + CUSTOMERS + "/" + ann, null);
        assertEquals("GENERATED_ENFORCED", error(refused));
        assertEquals("REF_INT_00001: " + order + ", " + ORDERS + ", RefIntCustomer, 0",
                refused.getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage"), "the referring order is named");
        assertEquals("1", TestData.sql("SELECT count(*) FROM tenant.refintcustomers WHERE nwId = ?::uuid", ann));
        assertEquals(1, data(TestServer.call(200, "DELETE", "data/" + CUSTOMERS + "/" + bob, null)).getInteger("DeletedRows"));

        // Once the order is gone, its customer may go too.
        TestServer.call(200, "DELETE", "data/" + ORDERS + "/" + order, null);
        TestServer.call(200, "DELETE", "data/" + CUSTOMERS + "/" + ann, null);
        assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.refintcustomers WHERE nwId::text IN (?, ?, ?)", ann, bob, cy));
    }

    @Test
    void referencesByNameStatusesAndDefinitions() throws Exception {
        // A name lookup is enforced while no other customer carries the name.
        turn("refon", ORDERS, "RefIntName");
        final String dan = insert(CUSTOMERS, new Document("RefIntName", "Dan"));
        insert(ORDERS, new Document("RefIntNo", "3").append("RefIntName", "Dan"));
        final String customers = count(CUSTOMERS);
        assertEquals("USER_DEFINED_ENFORCED", error(TestServer.call(400, "DELETE", "data/" + CUSTOMERS + "/" + dan, null)));
        assertEquals(customers, count(CUSTOMERS));
        insert(CUSTOMERS, new Document("RefIntName", "Dan"));
        TestServer.call(200, "DELETE", "data/" + CUSTOMERS + "/" + dan, null);

        // A reload builds the records again and keeps their statuses; a subtable's is ineligible.
        final Document report = data(TestServer.call(200, "POST", "syslib/integrity", "{}")).get("Report", Document.class);
        assertEquals(List.of(true, true), List.of(report.getList("Created Refs", String.class).contains(ORDERS + "_RefIntName"),
                report.getList("Tables Processed", String.class).contains(LINES)));
        assertEquals(List.of("Enforced", "Ineligible"), List.of(status(ORDERS, "RefIntName"), status(LINES, "RefIntCustomer")));
        assertEquals("INELIGIBLE_RECORD", error(TestServer.call(400, "POST", "syslib/refon",
                new Document("nwId", ref(LINES, "RefIntCustomer")).toJson())));
        assertEquals("Off", turn("refoff", ORDERS, "RefIntName"));

        // A user defined record is checked before it is saved: its fields must exist.
        final Document defined = new Document("RefIntegrityUserDefined", true).append("RefBaseTable", ORDERS)
                .append("RefForeignTable", CUSTOMERS).append("RefIntegrityFieldMappings", List.of(new Document("UserDefinedBaseFields",
                        "RefIntNo").append("UserDefinedForeignFields", "RefIntName")));
        final Document valid = data(TestServer.call(200, "POST", "syslib/referentialintegrityvalidation", defined.toJson()));
        assertEquals(List.of("Default", "RefInt", "RefInt", "Main"), List.of(valid.getString("RefStatus"), valid.getString("RefBaseFamily"),
                valid.getString("RefForeignFamily"), valid.getString("RefSchemaType")));
        defined.getList("RefIntegrityFieldMappings", Document.class).get(0).append("UserDefinedForeignFields", "RefIntNo");
        assertEquals("FIELD_NOT_ON_FOREIGN_TABLE", error(TestServer.call(400, "POST", "syslib/referentialintegrityvalidation",
                defined.toJson())));
    }

    @Test
    void aUserDefinedRecordMapsNoCompositeField() throws Exception {
        final Document defined = new Document("RefIntegrityUserDefined", true).append("RefBaseTable", ORDERS)
                .append("RefForeignTable", CUSTOMERS).append("RefIntegrityFieldMappings", List.of(new Document("UserDefinedBaseFields",
                        "RefIntTotal").append("UserDefinedForeignFields", "RefIntName")));
        assertEquals("COMPOSITE_ITEMS_NOT_SUPPORTED", error(TestServer.call(400, "POST", "syslib/referentialintegrityvalidation",
                defined.toJson())), "a currency field");
    }
}
