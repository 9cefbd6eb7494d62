/*
 * Exercises records over HTTP against a table that the server creates during class setup: create,
 * read, update, delete, queries, validation, stale-date checks, a row rule, currency amounts,
 * index suggestions and fuzzy search. makeTable registers four data items of different types and a
 * TableSchemas row, then has the server build the physical table. Every test uses field names
 * derived from one timestamped table name. Helpers wrap the HTTP calls and also read stored rows
 * with SQL, so checks compare the API's answers with what the database holds. Tests leave their
 * rows behind, so each filter matches on name values that no other test uses.
 */
package net.sysaza.dataaccess;

import static net.sysaza.server.TestData.rows;
import static net.sysaza.server.TestData.sql;
import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Records over HTTP in a table that the program made (TableSchemaDDLSync through the system library
 * call tssync_insert) from the TableSchemas row and DataItems that the test inserted through the API.
 * The records live in tenant.&lt;table&gt;; the table name is new on every run.
 */
class RecordsTest {

    /**
     * Set once in makeTable; name, qty, day and price are this name plus a suffix, for example
     * "RecTableabc" gives "RecTableabcQty".
     */
    private static String table;
    private static String name;
    private static String qty;
    private static String day;
    private static String price;

    @BeforeAll
    static void makeTable() throws Exception {
        TestServer.start();
        // The base-36 current time gives a new table on every run; columns() and stored()
        // lowercase the whole name to match the database table name.
        table = "RecTable" + Long.toString(System.currentTimeMillis(), 36);
        name = table + "Name";
        qty = table + "Qty";
        day = table + "Day";
        price = table + "Price";
        // Four data items of types Text, Number, Date and Currency, each created before the schema
        // that lists them.
        TestServer.call(200, "POST", "data/DataItems", new Document("DataItem", name).append("DataItemType", "Text")
                .append("Lifecycle", "base").toJson());
        TestServer.call(200, "POST", "data/DataItems", new Document("DataItem", qty).append("DataItemType", "Number")
                .append("Lifecycle", "base").toJson());
        TestServer.call(200, "POST", "data/DataItems", new Document("DataItem", day).append("DataItemType", "Date")
                .append("Lifecycle", "base").toJson());
        TestServer.post("data/DataItems", new Document("DataItem", price).append("DataItemType", "Currency").append("Lifecycle", "base"));
        // Only the name field is sent as Required; data() unwraps the Data part of the reply.
        final Document schema = data(TestServer.call(200, "POST", "data/TableSchemas", new Document("TableSchema", table)
                .append("SchemaCategory", "Tenant").append("TableSchemaType", "Main").append("Lifecycle", "base")
                .append("SystemGroup", "System").append("TableSecurityGroup", "System").append("ObjectState", "Active")
                .append("Fields", List.of(new Document("Field", name).append("Required", true), new Document("Field", qty),
                        new Document("Field", day), new Document("Field", price)))
                .toJson()));
        // The fields sent without Required come back as false, so the stored row carries the flag
        // for every field.
        assertEquals(List.of(true, false, false, false), schema.getList("Fields", Document.class).stream()
                .map(field -> field.getBoolean("Required")).toList(), "the TableSchemas row keeps its fields");
        // Storing the TableSchemas row alone creates no database table.
        assertEquals(List.of(), columns());
        // Sends the schema as stored, and this call creates tenant.<table>.
        TestServer.call(200, "POST", "syslib/tssync_insert", schema.toJson());
    }

    @Test
    void insertReadUpdateAndDeleteARecord() throws Exception {
        // Nine system columns, in ordinal order; the record's fields live inside nwdata and get no
        // columns of their own.
        assertEquals(List.of("nwid", "nwdata", "nwcustom", "nwtenantstripe", "nwcreateddate", "nwcreatedbyuser",
                "nwlastmodifieddate", "nwlastmodifiedbyuser", "nwnateid"), columns(), "the DDL made the table");

        // insert() returns the Data of the new record, which carries its nwId and
        // nwLastModifiedDate.
        final Document inserted = insert("crud", 5);
        final String id = inserted.getString("nwId");
        // The jsonb text orders keys by length first, so the "...Qty" key comes before the longer
        // "...Name" key. The tenant and creator check what TestServer.call stores: _base and
        // admin.
        assertEquals(List.of("{\"" + qty + "\": 5, \"" + name + "\": \"crud\"}|_base|admin"),
                stored("nwData::text || '|' || nwTenantStripe || '|' || nwCreatedByUser", id));

        final Document read = data(TestServer.call(200, "GET", "data/" + table + "/" + id, null));
        // Reading the record returns the same modified date that the insert answered.
        assertEquals(List.of("crud", 5, inserted.getString("nwLastModifiedDate")),
                List.of(read.getString(name), read.getInteger(qty), read.getString("nwLastModifiedDate")));

        // The header carries the date read at insert; the update is accepted because nobody
        // changed the row since.
        final Document updated = data(TestServer.send(200, request("data/" + table + "/" + id, TestServer.start())
                .header("nwLastModifiedDate", inserted.getString("nwLastModifiedDate"))
                .PUT(HttpRequest.BodyPublishers.ofString(new Document(qty, 6).toJson()))));
        assertEquals(6, updated.getInteger(qty));
        // The dates are compared as strings, so this expects a format that sorts in time order.
        assertTrue(updated.getString("nwLastModifiedDate").compareTo(inserted.getString("nwLastModifiedDate")) > 0);
        // The PUT named only qty, yet name is still stored.
        assertEquals(List.of("{\"" + qty + "\": 6, \"" + name + "\": \"crud\"}"), stored("nwData::text", id),
                "an update keeps the fields it does not name");

        assertEquals(1, data(TestServer.call(200, "DELETE", "data/" + table + "/" + id, null)).getInteger("DeletedRows"));
        assertEquals(List.of(), stored("nwId::text", id));
    }

    @Test
    void readsByFieldFiltersSortAndPage() throws Exception {
        // Three rows, two of them starting with "qb", with distinct quantities for the sorts
        // below.
        insert("qant", 1);
        insert("qbee", 2);
        insert("qbat", 3);
        // "qb*" matches qbee and qbat, and "-qty" sorts descending: qbat (3) comes before qbee
        // (2).
        assertEquals(List.of("qbat", "qbee"), names("?" + name + "=qb*&sort=-" + qty), "like filter, descending sort");
        // %3E%3D decodes to ">=", so qty >= 2 keeps qbat and qbee. Sorted by name they are qbat,
        // qbee; offset 1 with limit 1 leaves qbee.
        assertEquals(List.of("qbee"), names("?" + name + "=q*&" + qty + "=%3E%3D2&sort=" + name + "&limit=1&offset=1"),
                "number comparison, ascending sort, limit and offset");
        // %3C%3E decodes to "<>", which drops qbee (qty 2).
        assertEquals(List.of("qant", "qbat"), names("?" + name + "=q*&" + qty + "=%3C%3E2&sort=" + name));
        // Selects by exact name and asks for the name field only.
        final Document only = records("?" + name + "=qant&fields=" + name).get(0);
        assertEquals("qant", only.getString(name));
        assertFalse(only.containsKey(qty), "fields selects the fields answered");
    }

    @Test
    void failedCallsChangeNothing() throws Exception {
        // The count is compared as text from rows(), before and after the refused inserts.
        final String count = "SELECT count(*)::text FROM tenant." + table.toLowerCase();
        final List<String> before = rows(count);
        // The required name field is absent.
        assertEquals("REQUIRED_FIELD_IS_MISSING", error(TestServer.call(400, "POST", "data/" + table,
                new Document(qty, 1).toJson())));
        // "notadate" fails the Date field's validation, even though the required name is present.
        assertEquals("CORE_FIELD_VALIDATION_FAILED", error(TestServer.call(400, "POST", "data/" + table,
                new Document(name, "when").append(day, "notadate").toJson())));
        assertEquals(before, rows(count), "a refused insert stores nothing");

        final Document inserted = insert("stale", 1);
        final String id = inserted.getString("nwId");
        final String path = "data/" + table + "/" + id;
        // The builder is kept, so the same request with the same header can be sent a second time.
        final HttpRequest.Builder first = request(path, TestServer.start()).header("nwLastModifiedDate",
                inserted.getString("nwLastModifiedDate")).PUT(HttpRequest.BodyPublishers.ofString(new Document(qty, 2).toJson()));
        // copy() sends a duplicate, which leaves the original builder to be sent again unchanged.
        TestServer.send(200, first.copy());
        // The first PUT moved the row's modified date, so the header date no longer matches.
        assertEquals("MODIFIED_BY_ANOTHER_USER", error(TestServer.send(400, first)), "the date read is stale now");
        // Selecting the row through the nwId query, rather than in the path, makes the same
        // stale-date check.
        assertEquals("MODIFIED_BY_ANOTHER_USER", error(TestServer.send(400, request("data/" + table + "?nwId=" + id, TestServer.start())
                .header("nwLastModifiedDate", inserted.getString("nwLastModifiedDate"))
                .PUT(HttpRequest.BodyPublishers.ofString(new Document(qty, 3).toJson())))), "so it is through the query");
        // An empty name counts as a missing required value.
        assertEquals("REQUIRED_FIELD_IS_MISSING", error(TestServer.call(400, "PUT", path, new Document(name, "").toJson())));
        // Only the first update took effect: qty is 2 and the name is unchanged.
        assertEquals(List.of("{\"" + qty + "\": 2, \"" + name + "\": \"stale\"}"), stored("nwData::text", id));

        // An id with no row behind it; each verb answers in its own way.
        final String missing = "data/" + table + "/00000000-0000-0000-0000-000000000001";
        assertNull(TestServer.call(200, "GET", missing, null).get("Data"), "no record, no data");
        assertEquals("ERROR_GETTING_RECORD", error(TestServer.call(400, "PUT", missing, new Document(qty, 1).toJson())));
        assertEquals("FETCH_THREW_EXCEPTION_IN_SUPPLIER", error(TestServer.call(400, "DELETE", missing, null)));

        // A malformed bearer token is refused with 401.
        assertEquals("TOKEN_VALIDATION_FAILED", error(TestServer.send(401, request(path, "not-a-token").GET())));
        // With no Authorization header at all, the reply is INVALID_PASSWORD.
        assertEquals("INVALID_PASSWORD", error(TestServer.send(401, HttpRequest.newBuilder(URI.create(TestServer.URL + path)))));
    }

    @Test
    void aChangedDefinitionTakesEffectAfterTheTablesClear() throws Exception {
        // A new Text data item that is added to the existing table's fields below.
        final String note = table + "Note";
        TestServer.call(200, "POST", "data/DataItems", new Document("DataItem", note).append("DataItemType", "Text")
                .append("Lifecycle", "base").toJson());
        final Document schema = TestServer.records("TableSchemas?TableSchema=" + table).get(0);
        final List<Document> fields = new ArrayList<>(schema.getList("Fields", Document.class));
        fields.add(new Document("Field", note));
        // The update sends the schema's date as read, and the full field list with the new field
        // appended.
        TestServer.send(200, request("data/TableSchemas/" + schema.getString("nwId"), TestServer.start())
                .header("nwLastModifiedDate", schema.getString("nwLastModifiedDate"))
                .PUT(HttpRequest.BodyPublishers.ofString(new Document("Fields", fields).toJson())));
        // Clears the server's view of this table, and after that an insert accepts the new field.
        TestServer.call(200, "POST", "syslib/tables", new Document("TableSchema", table).append("Lifecycle", "base").toJson());
        assertEquals("kept", data(TestServer.call(200, "POST", "data/" + table, new Document(name, "noted")
                .append(note, "kept").toJson())).getString(note), "the table's new field is read");
    }

    /** A currency amount read back is sent back as read with one side changed; the other side follows. */
    @Test
    void aCurrencyAmountIsSentBackAsReadWithOneSideChanged() throws Exception {
        // Removes an earlier EUR configuration, so the post below creates the only one.
        sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' = 'EUR'");
        TestServer.post("data/CurrencyConfig", new Document("CurrencyCode", "EUR").append("CurrencyDecimals", 2));
        // CurrencyValue counts minor units: -500 with 2 decimals is -5.00.
        final String id = TestServer.post("data/" + table, new Document(name, "priced").append(price, new Document("CurrencyCode", "EUR")
                .append("CurrencyValue", -500).append("CurrencyDecimals", 2))).getString("nwId");
        final String path = "data/" + table + "/" + id;
        final Document amount = data(TestServer.call(200, "GET", path, null)).get(price, Document.class);
        // Sends the amount exactly as read, with only CurrencyValue changed to -600.
        TestServer.call(200, "PUT", path, new Document(price, amount.append("CurrencyValue", -600)).toJson());
        // The other side follows: -600 minor units with 2 decimals is stored as -6.00.
        assertEquals(List.of("-600|-6.00"), stored("concat(nwData->'" + price + "'->>'CurrencyValue', '|', nwData->'" + price
                + "'->>'CurrencyBigDecimalValue')", id));
        // With both sides changed, the checksums read do not tell which one to keep.
        assertTrue(TestServer.call(400, "PUT", path, new Document(price, amount.append("CurrencyValue", -700)
                .append("CurrencyBigDecimalValue", 8)).toJson()).toJson().contains("CHE-VALUES_CHECKSUMS_DIFFER"));
    }

    /**
     * A user whose permission opens the table only for rows whose name is "seen" (a row rule, which
     * the reads and changes of that user carry as a security filter).
     */
    @Test
    void aRowRuleLimitsWhatAUserReadsAndChanges() throws Exception {
        // Copies the admin user as "recreader" with the single role RecReader; the guard skips it
        // when the user already exists.
        sql("SELECT nw_put('cloudauth', 'znwUsers', 'UserName', nwData || jsonb_build_object('UserName', 'recreader',"
                + " 'Password', nw_password_hash('recreader'), 'EmailAddress', 'recreader@localhost', 'AssignedRoles',"
                + " jsonb_build_array(jsonb_build_object('Role', 'RecReader')))) FROM cloudauth.znwUsers WHERE"
                + " nwData->>'UserName' = 'admin' AND NOT EXISTS (SELECT 1 FROM cloudauth.znwUsers WHERE"
                + " nwData->>'UserName' = 'recreader')");
        // Copies the Administrator role as RecReader, but with only the RecReader permission.
        sql("SELECT nw_put('cloud', 'Roles', 'Role', nwData || jsonb_build_object('Role', 'RecReader', 'PermissionsList',"
                + " jsonb_build_array(jsonb_build_object('Permission', 'RecReader')))) FROM cloud.Roles"
                + " WHERE nwData->>'Role' = 'Administrator'");
        // Allows read and update of the test table when the name field equals "seen". No insert
        // right is given, and the last call in this test is refused.
        sql("SELECT nw_put('cloud', 'Permissions', 'Permission', jsonb_build_object('Permission', 'RecReader', 'Active',"
                + " true, 'AccessRules', jsonb_build_array(jsonb_build_object('TableSchema', ?::text, 'AllowRead', true,"
                + " 'AllowUpdate', true, 'FilterFieldChameleon', ?::text, 'FilterValueChameleon',"
                + " jsonb_build_object('dataItemValue', 'seen')))))", table, name);
        // The server keeps roles and permissions in caches that these calls load again.
        TestServer.call(200, "POST", "syslib/roles_reload", "{\"Role\": \"RecReader\"}");
        // Reloads the cached permission so the new access rule applies to the login below.
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"RecReader\"}");
        // Both rows are inserted by the default caller; only the first matches the rule.
        final String seen = insert("seen", 1).getString("nwId");
        final String hidden = insert("hidden", 1).getString("nwId");
        final String token = TestServer.logIn("recreader", "recreader").getString("AccessToken");

        // The listing filters silently and returns only the row named "seen".
        final Document all = TestServer.send(200, request("data/" + table + "?sort=" + name, token).GET());
        assertEquals(List.of("seen"), data(all).getList("records", Document.class).stream()
                .map(record -> record.getString(name)).toList());
        // The hidden row reads as missing, with no Data, rather than as an error.
        assertNull(TestServer.send(200, request("data/" + table + "/" + hidden, token).GET()).get("Data"));
        // Updating the visible row succeeds with 200.
        TestServer.send(200, request("data/" + table + "/" + seen, token)
                .PUT(HttpRequest.BodyPublishers.ofString(new Document(qty, 2).toJson())));
        // The hidden row cannot be updated, even by its id.
        assertEquals("NOT_AUTHORIZED_TO_UPDATE", error(TestServer.send(400, request("data/" + table + "/" + hidden, token)
                .PUT(HttpRequest.BodyPublishers.ofString(new Document(qty, 2).toJson())))));
        // The database confirms that only the visible row changed: 2 against 1.
        assertEquals(List.of("2", "1"), List.of(stored("nwData->>'" + qty + "'", seen).get(0),
                stored("nwData->>'" + qty + "'", hidden).get(0)));
        // The insert is refused even though its name would match the rule.
        assertEquals("NOT_AUTHORIZED_TO_INSERT", error(TestServer.send(400, request("data/" + table, token)
                .POST(HttpRequest.BodyPublishers.ofString(new Document(name, "seen").toJson())))));
    }

    /** The automatic index suggestions of a table (block TableIndexAutoSuggestionHandler) take its inline schemas' fields. */
    @Test
    void theIndexSuggestionsTakeTheFieldsOfAnInlineSchema() throws Exception {
        // A Text item with a lookup, which is the only field of the inline component schema below.
        final String state = table + "State";
        final String inline = table + "Addr";
        TestServer.post("data/DataItems", new Document("DataItem", state).append("DataItemType", "Text")
                .append("LookupName", "States").append("Lifecycle", "base"));
        TestServer.post("data/DataItems", new Document("DataItem", inline).append("DataItemType", "SchemaInLine")
                .append("Lifecycle", "base"));
        TestServer.post("data/TableSchemas", new Document("TableSchema", inline).append("SchemaCategory", "Tenant")
                .append("TableSchemaType", "Component").append("Lifecycle", "base").append("SystemGroup", "System")
                .append("TableSecurityGroup", "System").append("ObjectState", "Active")
                .append("Fields", List.of(new Document("Field", state))));
        // The expected suggestion list holds one entry, the inline schema's field, enabled; the
        // name field gets no entry.
        assertEquals(List.of(new Document("IndexFieldName", state).append("IndexDisabled", false)), TestServer.post(
                "logicblock/TableSchemas/TableIndexAutoSuggestionHandler", new Document("TableSchema", table)
                        .append("TableSchemaType", "Main").append("Lifecycle", "base")
                        .append("Fields", List.of(new Document("Field", name), new Document("Field", inline)))).get("IndexAuto"));
    }

    /** A fuzzy search (nw_query's $fuzzy) in FuzzyTestMainTable, one of the tables that allow it. */
    @Test
    void aFuzzySearchFindsItsWordsAndRefusesABlankQuery() throws Exception {
        // The fuzzy table has a fixed name, so it is created only when no schema for it exists
        // yet.
        if (TestServer.records("TableSchemas?TableSchema=FuzzyTestMainTable").isEmpty()) {
            TestServer.post("data/DataItems", new Document("DataItem", "FuzzyTestName").append("DataItemType", "Text")
                    .append("Lifecycle", "base"));
            TestServer.post("syslib/tssync_insert", TestServer.post("data/TableSchemas", new Document("TableSchema",
                    "FuzzyTestMainTable").append("SchemaCategory", "Tenant").append("TableSchemaType", "Main")
                    .append("Lifecycle", "base").append("SystemGroup", "System").append("TableSecurityGroup", "System")
                    .append("ObjectState", "Active").append("Fields", List.of(new Document("Field", "FuzzyTestName")))));
        }
        // The row's text contains this run's table name, so the search below matches only this
        // run's row.
        TestServer.post("data/FuzzyTestMainTable", new Document("FuzzyTestName", "hamburg " + table));
        // The query has two spaces between the words and still finds exactly that row.
        assertEquals(1, data(fuzzy(200, "hamburg  " + table)).getList("records", Document.class).size(),
                "two spaces between the words");
        // A query of a single space is treated like no query.
        assertEquals("FUZZY_QUERY_NOT_FOUND", error(fuzzy(400, " ")), "a blank search is refused as a missing one");
    }

    private static Document insert(String nameValue, int qtyValue) throws Exception {
        return data(TestServer.call(200, "POST", "data/" + table, new Document(name, nameValue).append(qty, qtyValue).toJson()));
    }

    /**
     * The $fuzzy document is sent as JSON in the nw_query parameter, URL-encoded as UTF-8.
     */
    private static Document fuzzy(int status, String query) throws Exception {
        return TestServer.call(status, "GET", "data/FuzzyTestMainTable?nw_query=" + URLEncoder.encode(new Document("$fuzzy",
                new Document("fields", List.of("FuzzyTestName")).append("query", query)).toJson(), StandardCharsets.UTF_8), null);
    }

    /**
     * Lists the test table with the given query string appended after the path.
     */
    private static List<Document> records(String query) throws Exception {
        return data(TestServer.call(200, "GET", "data/" + table + query, null)).getList("records", Document.class);
    }

    /**
     * Keeps only the name value of each record, in the order the server answered.
     */
    private static List<String> names(String query) throws Exception {
        return records(query).stream().map(record -> record.getString(name)).toList();
    }

    /**
     * No method is set, so the builder sends GET unless the caller chooses PUT or POST.
     */
    private static HttpRequest.Builder request(String path, String token) {
        return HttpRequest.newBuilder(URI.create(TestServer.URL + path)).header("Authorization", "Bearer " + token);
    }

    /**
     * Returns null when the reply has no Data part, as the missing-record reads expect.
     */
    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }

    /**
     * The lowercased table name is matched in the tenant schema, and an empty list means the table
     * does not exist.
     */
    private static List<String> columns() throws Exception {
        return rows("SELECT column_name::text FROM information_schema.columns WHERE table_schema = 'tenant'"
                + " AND table_name = ? ORDER BY ordinal_position", table.toLowerCase());
    }

    /**
     * The columns argument is a raw SQL expression placed into the select; an empty list means no
     * row has that id.
     */
    private static List<String> stored(String columns, String id) throws Exception {
        return rows("SELECT " + columns + " FROM tenant." + table.toLowerCase() + " WHERE nwId = ?::uuid", id);
    }
}
