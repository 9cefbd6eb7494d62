package net.sysaza.dataaccess.autofields;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Automatic numbering over HTTP: a table's next-number fields (data items with IsNextNumber) get,
 * on insert, the next number of the AutomaticNumberDefinition that matches the record's category,
 * kept in an AutomaticNumberValue row; a text field's number is shaped by an automatic format.
 */
class AutomaticNumberingTest {

    private static final String TABLE = "NumOrders";
    /**
     * The value of NumKind, a dash, then the number zero-padded on the left to 5 digits: kind A
     * and number 7 give "A-00007".
     */
    private static final Document FORMAT = new Document("AutoFormat", "NumFormat").append("AutoFormatPartsST", List.of(
            new Document("DataItem", "NumKind"), new Document("AutoFormatPartsSTSpecial", "AUTO_NUMBER")
                    .append("AutoFormatPartsSTLength", 5).append("AutoFormatPartsSTPadType", "ZERO")
                    .append("AutoFormatPartsSTPadSide", "LEFT").append("AutoFormatPartsSTPrefix", "DASH")));

    private static Document definition(String name, String item, String kind, int start, int increment) {
        final Document definition = new Document("AutomaticNumberName", name).append("StartSequence", start)
                .append("Increment", increment).append("TableSchema", TABLE).append("DataItem", item);
        // With no kind, the definition has no category and numbers every record, as NumRef does.
        return kind == null ? definition : definition.append("CategoryField", "NumKind").append("CategoryValue", kind);
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "NumNo:Number,NumRef,NumKind", null);
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "NumNo").append("DataItemType", "Number")
                .append("IsNextNumber", true).append("Lifecycle", "base"));
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "NumRef").append("DataItemType", "Text")
                .append("IsNextNumber", true).append("Lifecycle", "base"));
        // Orders of kind A count from 100 by 5, of kind B from 1 by 1 (again from 1 each year);
        // every order's reference counts from 7, as "<kind>-<number of 5 digits>".
        TestData.put("core", "AutomaticNumberDefinition", "AutomaticNumberName", definition("NumA", "NumNo", "A", 100, 5));
        TestData.put("core", "AutomaticNumberDefinition", "AutomaticNumberName", definition("NumB", "NumNo", "B", 1, 1)
                .append("ResetToStartingValueOnNewYear", true));
        TestData.put("core", "AutomaticNumberDefinition", "AutomaticNumberName", definition("NumRef", "NumRef", null, 7, 1)
                .append("AutoFormat", "NumFormat"));
        TestData.put("core", "AutomaticFormats", "AutoFormat", FORMAT);
        // The table was built before its items and definitions were put; clearing its cache lets
        // later requests see them.
        TestData.clearTableCache(TABLE);
    }

    /** Each test starts with no orders and with counters that have not been used. */
    @BeforeEach
    void clear() throws Exception {
        // With the value rows gone, every counter starts again from its StartSequence.
        TestData.sql("DELETE FROM tenant.automaticnumbervalue WHERE nwData->>'TableSchema' = ?", TABLE);
        TestData.sql("DELETE FROM tenant." + TABLE.toLowerCase());
    }

    private static Document insert(int status, Document record) throws Exception {
        return TestServer.call(status, "POST", "data/" + TABLE, record.toJson());
    }

    /** "number reference" of each stored order, in the order of insertion. */
    private static List<String> stored() throws Exception {
        // An empty table gives a list of one empty string, not an empty list. concat_ws skips a
        // missing NumRef.
        return List.of(TestData.sql("SELECT coalesce(string_agg(concat_ws(' ', nwData->>'NumNo', nwData->>'NumRef'), ','"
                + " ORDER BY nwCreatedDate), '') FROM tenant." + TABLE.toLowerCase()).split(","));
    }

    /** The stored next number and status of the value row of the definition. */
    private static String value(String name) throws Exception {
        // NextNumber holds the last number given: NumA holds 110 after giving 100, 105 and 110.
        return TestData.sql("SELECT concat_ws(' ', nwData->>'NextNumber', nwData->>'AutomaticNumberStatus') FROM tenant.automaticnumbervalue"
                + " WHERE nwData->>'AutomaticNumberName' = ?", name);
    }

    @Test
    void insertedOrdersAreNumberedInOrder() throws Exception {
        final List<Object> answered = new ArrayList<>();
        // NumNo counts separately for each kind (A: 100, 105, 110; B: 1). NumRef counts across all
        // kinds (7 to 10).
        for (String kind : new String[] {"A", "A", "B", "A"}) {
            final Document data = insert(200, new Document("NumKind", kind)).get("Data", Document.class);
            answered.add(data.get("NumNo") + " " + data.get("NumRef"));
        }
        assertEquals(List.of("100 A-00007", "105 A-00008", "1 B-00009", "110 A-00010"), answered);
        assertEquals(answered, stored());
        assertEquals(List.of("110 In Use", "1 In Use", "10 In Use"), List.of(value("NumA"), value("NumB"), value("NumRef")));
    }

    private static Object number(Document record) throws Exception {
        return insert(200, record).get("Data", Document.class).get("NumNo");
    }

    @Test
    void numbersGivenRefusedLockedAndRenewed() throws Exception {
        // A number given is kept; a kind that no definition numbers is refused and stores nothing.
        assertEquals(42, number(new Document("NumKind", "A").append("NumNo", 42).append("NumRef", "R1")));
        assertEquals("PATTERN_ERROR_NO_MATCH", error(insert(400, new Document("NumKind", "C"))));
        assertEquals(List.of("42 R1"), stored());
        // Still 100, because neither the given 42 nor the refused kind C used a number.
        assertEquals(100, number(new Document("NumKind", "A")), "neither drew a number of kind A");

        // Kind B counts from its start again in a new year.
        assertEquals(List.of(1, 2), List.of(number(new Document("NumKind", "B")), number(new Document("NumKind", "B"))));
        // A past LastIncrementYear makes the next number of kind B start again from 1.
        TestData.sql("UPDATE tenant.automaticnumbervalue SET nwData = nwData || '{\"LastIncrementYear\": 2000}'"
                + " WHERE nwData->>'AutomaticNumberName' = 'NumB'");
        final Document renewed = insert(200, new Document("NumKind", "B")).get("Data", Document.class);
        assertEquals(1, renewed.get("NumNo"));

        // An order keeps its number when it changes, and its number cannot be changed.
        final String path = "data/" + TABLE + "/" + renewed.getString("nwId");
        // Changing the kind keeps the number already given (checked below as "1 A").
        TestServer.call(200, "PUT", path, new Document("NumKind", "A").toJson());
        assertEquals("RESTRICTED_FIELD_UPDATED", error(TestServer.call(400, "PUT", path, new Document("NumNo", 999).toJson())));
        assertEquals("1 A", TestData.sql("SELECT concat_ws(' ', nwData->>'NumNo', nwData->>'NumKind') FROM tenant."
                + TABLE.toLowerCase() + " WHERE nwId = ?::uuid", renewed.getString("nwId")));
    }

    @Test
    void formatsAndCountersWithoutDefinition() throws Exception {
        // A format is checked before it is saved, and shown by an example.
        assertEquals("NumKind-01234", TestServer.call(200, "POST", "syslib/autoFieldValidateAutoFormat", FORMAT.toJson())
                .get("Data", Document.class).getString("AutoFormatExample"));
        // A ZERO pad type without a pad side is refused.
        assertEquals("VALIDATION_ERROR_MISSING_PAD_SIDE", error(TestServer.call(400, "POST", "syslib/autoFieldValidateAutoFormat",
                new Document(FORMAT).append("AutoFormatPartsST", List.of(new Document("AutoFormatPartsSTSpecial", "AUTO_NUMBER")
                        .append("AutoFormatPartsSTLength", 5).append("AutoFormatPartsSTPadType", "ZERO"))).toJson())));

        // A counter left by a definition that is gone is marked Not Used; a defined one is left.
        number(new Document("NumKind", "B"));
        // Written straight to the table, so no definition NumGone exists for this row.
        TestData.sql("INSERT INTO tenant.automaticnumbervalue VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base', now(), 'setup',"
                + " now(), 'setup', '00000000-0000-0000-0000-000000000000')", definition("NumGone", "NumNo", "Gone", 1, 1)
                .append("AutomaticNumberKey", 1).append("NextNumber", 5).append("AutomaticNumberStatus", "In Use").toJson());
        for (String name : new String[] {"NumGone", "NumB"}) {
            // The call takes the value row as a record, with its nwId merged into the data.
            TestServer.call(200, "POST", "syslib/updatevaluelinkstatus", TestData.sql("SELECT (nwData || jsonb_build_object('nwId', nwId))::text"
                    + " FROM tenant.automaticnumbervalue WHERE nwData->>'AutomaticNumberName' = ?", name));
        }
        // NumGone becomes Not Used and keeps its NextNumber of 5; NumB, which has a definition,
        // stays In Use.
        assertEquals(List.of("5 Not Used", "1 In Use"), List.of(value("NumGone"), value("NumB")));
    }
}
