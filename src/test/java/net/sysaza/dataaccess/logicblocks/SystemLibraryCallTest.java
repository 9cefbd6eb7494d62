package net.sysaza.dataaccess.logicblocks;

import static net.sysaza.server.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.UUID;

import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * System library calls over HTTP, dispatched by LogicBlockSystemLibraryCall by their type (in any
 * case) to the methods registered in META-INF/services: a logic block's versions made and deleted;
 * whether a data item may change (dataitemusage: not while a table's fields name it); a block checked
 * against the seeded catalogue of logic actions (lbvalidation); a table's definition checked
 * (tableschemavalidation).
 */
class SystemLibraryCallTest {

    @Test
    void makesAndDeletesTheVersionsOfALogicBlock() throws Exception {
        TestServer.start();
        // Removes versions left by earlier runs, so the count of one below holds when the test
        // runs again on the same database.
        sql("DELETE FROM core.logicblockversions WHERE nwData->>'LogicBlock' = 'LibVersioned'");
        final String nwId = UUID.randomUUID().toString();
        final Document block = new Document("LogicBlock", "LibVersioned").append("Lifecycle", "base").append("nwId", nwId)
                .append("CurrentCommitId", "c0").append("LogicBlockData", new Document("LogicBlockActions", List.of()));
        // Count, version id and data are joined into one string so a single assert checks all
        // three; with one row, each max is that row's value.
        final String versions = "SELECT count(*) || ' ' || max(nwData->>'LogicBlockVersionNwId') || ' ' || max(nwData->>'LogicBlockData')"
                + " FROM core.logicblockversions WHERE nwData->>'LogicBlock' = 'LibVersioned'";
        // One row whose version id is the block's nwId, with the data as jsonb prints it: a space
        // after the colon.
        final String oneVersion = "1 " + nwId + " {\"LogicBlockActions\": []}";

        // A block of the base lifecycle gets a version and a new commit id.
        final Document saved = TestServer.call(200, "POST", "syslib/LbVersions", block.toJson()).get("Data", Document.class);
        assertNotEquals("c0", saved.getString("CurrentCommitId"));
        // Putting c0 back must reproduce the sent JSON, so the commit id is the only change and
        // the keys keep their order.
        assertEquals(block.toJson(), saved.append("CurrentCommitId", "c0").toJson());
        assertEquals(oneVersion, sql(versions));
        // A block of another lifecycle gets a new commit id only.
        final Document other = new Document(block).append("Lifecycle", "libother");
        // The lowercase type reaches the same method, since dispatch ignores case.
        assertNotEquals("c0", TestServer.call(200, "POST", "syslib/lbversions", other.toJson()).get("Data", Document.class).get("CurrentCommitId"));
        // Still one row: no version was made for the other lifecycle.
        assertEquals(oneVersion, sql(versions));

        // Deleting returns the block as sent.
        assertEquals(block, TestServer.call(200, "POST", "syslib/lbdeleteversions", block.toJson()).get("Data"));
        assertEquals("0", sql("SELECT count(*) FROM core.logicblockversions WHERE nwData->>'LogicBlock' = 'LibVersioned'"));
        // A type that no method serves returns the document unchanged.
        assertEquals(Document.parse("{A: 1}"), TestServer.call(200, "POST", "syslib/noSuchMethod", "{A: 1}").get("Data"));
    }

    @Test
    void aBlockValidatesWithTheActionsOfItsKind() throws Exception {
        TestServer.start();
        // Each case fills in the block type and the first action's id.
        final String block = """
                {LogicBlock: "LibChecked", TableSchema: "Lifecycles", BlockType: "%s", ProductModule: "Lib", SystemGroup: "System",
                  LogicBlockData: {LogicBlockActions: [
                    {logicInstance: {LogicActionId: "%s", guid: "q", docSourceName: "lc", logicSchema: "Lifecycles"}},
                    {logicInstance: {LogicActionId: "AssignValue", guid: "a", logicInstanceOutputs: [{ValueType: "NewVariable", Value: "v"}],
                      logicInstanceInputs: [{ValueType: "Field", Value: "Lifecycle", DataType: "Text", DocSourceName: "lc"}]}}]}}""";
        // The fetch's doc source is known to the action after it.
        assertEquals("LibChecked", TestServer.post("syslib/lbvalidation", Document.parse(block.formatted("TRANS", "Query"))).get("LogicBlock"));
        // An assert belongs to a test block only.
        assertEquals("INVALID_BLOCK_TYPE_ACTION", TestServer.error(TestServer.call(400, "POST", "syslib/lbvalidation",
                block.formatted("TRANS", "AssertMessage"))));
    }

    @Test
    void aDataItemMayChangeUnlessATableUsesIt() throws Exception {
        TestServer.start();
        for (String item : List.of("TableSchema", "LibNoTableHasIt")) {
            // Tables' fields name TableSchema, so it must not change (false); the Lib item is
            // named nowhere (true).
            assertEquals(item.startsWith("Lib"), TestServer.post("syslib/dataitemusage", new Document("DataItem", item))
                    .getBoolean("DataItemAllowChange"), item);
        }
    }

    @Test
    void aTableLooksUpByItsSettingsField() throws Exception {
        TestServer.start();
        // The table has no plain fields; LookupField names an entry of SettingsFields.
        final Document table = Document.parse("""
                {TableSchema: "LibSettings", TableSchemaType: "Settings", SchemaCategory: "TenantCore", Lifecycle: "base",
                  SystemGroup: "System", Fields: [], SettingsFields: [{Field: "ReportName"}], LookupField: "ReportName"}""");
        // Validation keeps the lookup field, so a settings field counts for it.
        assertEquals("ReportName", TestServer.post("syslib/tableschemavalidation", table).getString("LookupField"));
    }
}
