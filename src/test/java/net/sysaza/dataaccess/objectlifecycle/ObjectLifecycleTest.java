/*
 * Drives the object lifecycle endpoints over HTTP against a running test server. setUp adds the
 * development lifecycle devcycle and logs admin into it, and tearDown writes the base lifecycle
 * row back as it was. Each test seeds rows with TestData, calls syslib om_* or data endpoints with
 * or without a token, and reads rows back with SQL to check lifecycle, type, status, lock, owner
 * and links. Calls without a token act in the base lifecycle, as the refused same-lifecycle
 * checkout and the base copy show. useLifecycles, restoreLifecycles, logIn and call are public
 * helpers.
 */
package net.sysaza.dataaccess.objectlifecycle;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Object lifecycle of metadata (system library om_*, ObjectLifecycleProcessor) over HTTP: a data
 * item of the base lifecycle checked out into a development lifecycle, changed there and checked
 * in again, and copied under a new name; a role copied under its source's parent; the rules that
 * refuse a checkout or copy; the workbench of a branch lifecycle, whose changes a merge request
 * takes.
 */
public class ObjectLifecycleTest {

    /**
     * Holds the base lifecycle row as JSON text captured before the tests, and admin's token for
     * devcycle.
     */
    private static String baseLifecycle;
    private static String devToken;

    /**
     * The development lifecycle "devcycle" beside the seeded base lifecycle (the object lifecycle reads
     * every lifecycle's type); returns the base lifecycle row as it was, for {@link #restoreLifecycles}.
     */
    public static String useLifecycles() throws Exception {
        TestServer.start();
        // Only devcycle is added; the base row is read so tearDown can put it back.
        TestData.put("core", "Lifecycles", "Lifecycle", new Document("Lifecycle", "devcycle").append("LifecycleType", "Development"));
        return TestData.sql("SELECT nwData::text FROM core.lifecycles WHERE nwData->>'Lifecycle' = 'base'");
    }

    public static void restoreLifecycles(String before) throws Exception {
        // The saved text is cast back to jsonb and replaces the base row's data, undoing changes
        // the tests made to it.
        TestData.sql("UPDATE core.lifecycles SET nwData = ?::jsonb WHERE nwData->>'Lifecycle' = 'base'", before);
    }

    /** Logs the user in (its password is its name) with the body's zone or lifecycle; returns the access token. */
    public static String logIn(String user, Document body) throws Exception {
        // The Basic header carries user:user encoded in Base64, and the body selects the zone or
        // lifecycle the token works in.
        final String basic = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
        return TestServer.send(200, HttpRequest.newBuilder(URI.create(TestServer.URL + "Authenticate"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString(body.toJson())))
                .get("Data", Document.class).getString("AccessToken");
    }

    /** A call with the token; checks the status and returns the reply. */
    public static Document call(String token, int status, String method, String path, Document body) throws Exception {
        // A null body is sent as no body rather than as JSON.
        return TestServer.call(token, status, method, path, body == null ? null : body.toJson());
    }

    @BeforeAll
    static void setUp() throws Exception {
        // devcycle must exist before admin can log into it.
        baseLifecycle = useLifecycles();
        devToken = logIn("admin", new Document("Lifecycle", "devcycle"));
    }

    @AfterAll
    static void tearDown() throws Exception {
        restoreLifecycles(baseLifecycle);
    }

    private static String item(String name, String lifecycle) throws Exception {
        // concat_ws skips null fields but keeps empty ones, so base:Number:OPEN: shows an empty
        // UserLock with no owner, and OPEN::admin an empty UserLock with owner admin.
        return TestData.sql("SELECT concat_ws(':', nwData->>'Lifecycle', nwData->>'DataItemType', nwData->>'ObjectStatus',"
                + " nwData->>'UserLock', nwData->>'ObjectOwner') FROM core.dataitems WHERE nwData->>'DataItem' = ? AND nwData->>'Lifecycle' = ?",
                name, lifecycle);
    }

    private static String id(String name, String lifecycle) throws Exception {
        // Gives null when no row matches, which the test relies on after check-in.
        return TestData.sql("SELECT nwId FROM core.dataitems WHERE nwData->>'DataItem' = ? AND nwData->>'Lifecycle' = ?", name, lifecycle);
    }

    @Test
    void checksOutChecksInAndCopiesADataItem() throws Exception {
        // Removes ObjLc items from earlier runs so names and ids start fresh.
        TestData.sql("DELETE FROM core.dataitems WHERE nwData->>'DataItem' LIKE 'ObjLc%'");
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "ObjLcItem").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("SystemGroup", "System"));
        final String source = id("ObjLcItem", "base");
        final Document checkout = new Document("nwTriggerSchemaName", "DataItems").append("nwId", source).append("DataItem", "ObjLcItem");

        // The checkout locks a copy in the user's lifecycle that points at the source, and marks the source.
        call(devToken, 200, "POST", "syslib/om_checkout", checkout);
        // The copy is LOCK in devcycle and its ParentObject is the source; the source is marked
        // CHECK with admin and points back at the copy.
        final String copy = id("ObjLcItem", "devcycle");
        assertEquals("devcycle:Text:LOCK", item("ObjLcItem", "devcycle"));
        assertEquals(source, TestData.sql("SELECT nwData->>'ParentObject' FROM core.dataitems WHERE nwId = ?::uuid", copy));
        assertEquals("base:Text:CHECK:admin", item("ObjLcItem", "base"));
        assertEquals(copy, TestData.sql("SELECT nwData->>'ParentObject' FROM core.dataitems WHERE nwId = ?::uuid", source));
        // A second checkout of the same source is refused, and checking in with the source's nwId
        // instead of the copy's is refused.
        assertEquals("CANT_CHECKOUT_LOCKED_CHECKED_OUT_OBJECT", error(call(devToken, 400, "POST", "syslib/om_checkout", checkout)));
        assertEquals("CHECKIN_LOCKED_VERSION", error(call(devToken, 400, "POST", "syslib/om_checkin",
                new Document(checkout))));

        // Checked in, the changed copy replaces the source, which is open again, and is removed.
        TestData.sql("UPDATE core.dataitems SET nwData = nwData || '{\"DataItemType\": \"Number\"}' WHERE nwId = ?::uuid", copy);
        // new Document(checkout) leaves checkout holding the source nwId for the refused checkout
        // below.
        call(devToken, 200, "POST", "syslib/om_checkin", new Document(checkout).append("nwId", copy));
        assertEquals("base:Number:OPEN:", item("ObjLcItem", "base"));
        assertEquals(null, id("ObjLcItem", "devcycle"));
        // Without a token the caller is in base, the source's own lifecycle, so checkout is
        // refused.
        assertEquals("CANT_CHECKOUT_FROM_SAME_LIFECYCLE", error(TestServer.call(400, "POST", "syslib/om_checkout", checkout.toJson())));

        // A copy under a new name belongs to the user, open, in the user's lifecycle.
        final Document copyNew = new Document(checkout).append("CopyId", source).append("CopyName", "ObjLcCopy");
        TestServer.call(200, "POST", "syslib/om_copynew", copyNew.toJson());
        assertEquals("base:Number:OPEN::admin", item("ObjLcCopy", "base"));
        // A second copy with the same name is refused, and the devcycle copy no longer exists to
        // copy from.
        assertEquals("NAME_ALREADY_IN_LIFECYCLE", error(TestServer.call(400, "POST", "syslib/om_copynew", copyNew.toJson())));
        assertEquals("ORIGINAL_NOT_FOUND_FOR_COPY", error(TestServer.call(400, "POST", "syslib/om_copynew",
                copyNew.append("CopyId", copy).append("CopyName", "ObjLcOther").toJson())));
    }

    @Test
    void aUserThatMayOnlyReadADataItemMayNotDeleteIt() throws Exception {
        // Grants read-only access to DataItems, then reloads the permission and the role so the
        // server uses them.
        TestData.put("cloud", "Permissions", "Permission", new Document("Permission", "ObjLcRead").append("Active", true)
                .append("AccessRules", List.of(new Document("TableSchema", "DataItems").append("AllowRead", true))));
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"ObjLcRead\"}");
        TestData.put("cloud", "Roles", "Role", new Document("Role", "ObjLcReader").append("Active", true)
                .append("PermissionsList", List.of(new Document("Permission", "ObjLcRead"))).append("znwServerZones", List.of(new Document("Zone", "local"))));
        TestServer.call(200, "POST", "syslib/roles_reload", "{\"Role\": \"ObjLcReader\"}");
        // Clones admin's user row under a new name, password hash and role; the NOT EXISTS guard
        // means a rerun inserts no second user.
        TestData.sql("INSERT INTO cloudauth.znwusers SELECT uuid_generate_v1(), nwData || jsonb_build_object('UserName', 'objlcreader', 'Password',"
                + " nw_password_hash('objlcreader'), 'EmailAddress', 'objlcreader@localhost', 'AssignedRoles', '[{\"Role\": \"ObjLcReader\"}]'::jsonb),"
                + " NULL, nwTenantStripe, now(), 'setup', now(), 'setup', nwNateId FROM cloudauth.znwusers WHERE nwData->>'UserName' = 'admin'"
                + " AND NOT EXISTS (SELECT 1 FROM cloudauth.znwusers WHERE nwData->>'UserName' = 'objlcreader')");
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "ObjLcReadItem").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("SystemGroup", "System"));
        // The read-only user's om_delete is refused with NOT_AUTHORIZED.
        assertEquals("NOT_AUTHORIZED", error(call(logIn("objlcreader", new Document()), 400, "POST", "syslib/om_delete",
                new Document("nwTriggerSchemaName", "DataItems").append("nwId", id("ObjLcReadItem", "base")).append("DataItem", "ObjLcReadItem"))));
    }

    @Test
    void aCopiedRoleSitsUnderItsSourcesParent() throws Exception {
        // Clears earlier ObjLc roles and relationships so the parent lookup finds only this run's
        // rows.
        TestData.sql("DELETE FROM cloud.roles WHERE nwData->>'Role' LIKE 'ObjLc%'");
        TestData.sql("DELETE FROM cloud.rolerelationships WHERE nwData->>'ChildRoleName' LIKE 'ObjLc%'");
        for (String role : List.of("ObjLcParent", "ObjLcChild")) {
            TestServer.post("data/Roles", new Document("Role", role).append("Active", true).append("SystemGroup", "System"));
        }
        TestServer.post("data/RoleRelationships", new Document("ChildRoleName", "ObjLcChild").append("ParentRoleName", "ObjLcParent"));
        // The trigger schema is RoleRelationships, but CopyId is the nwId of the child role.
        TestServer.call(200, "POST", "syslib/om_copynew", new Document("nwTriggerSchemaName", "RoleRelationships").append("CopyId",
                TestData.sql("SELECT nwId::text FROM cloud.roles WHERE nwData->>'Role' = 'ObjLcChild'")).append("CopyName", "ObjLcCopy").toJson());
        assertEquals("ObjLcParent", TestData.sql("SELECT nwData->>'ParentRoleName' FROM cloud.rolerelationships"
                + " WHERE nwData->>'ChildRoleName' = 'ObjLcCopy'"));
    }

    @Test
    void aBranchsTrackedChangesAreOfferedToItsMergeRequest() throws Exception {
        // Both lifecycles are active branches; only branchcycle allows changes in place, so
        // om_create in lockedcycle fails with LIFECYCLE_LOCKED.
        TestServer.post("data/Lifecycles", new Document("Lifecycle", "branchcycle").append("LifecycleType", "Branch")
                .append("WorkbenchLifecycleStatus", "Active").append("AllowInPlace", true));
        TestServer.post("data/Lifecycles", new Document("Lifecycle", "lockedcycle").append("LifecycleType", "Branch")
                .append("WorkbenchLifecycleStatus", "Active"));
        final String branch = TestServer.post("data/WorkbenchLifecyclesHeader", new Document("BranchLifecycle", "branchcycle")).getString("nwId");
        // Two data items made in the branch are its tracked changes; a lifecycle without changes in place refuses one.
        final String token = logIn("admin", new Document("Lifecycle", "branchcycle"));
        for (String name : List.of("BranchOne", "BranchTwo")) {
            // Each create gets a fresh nwId; ProductModule is the item name, so the merge
            // request's modules show which objects it holds.
            call(token, 200, "POST", "syslib/om_create", new Document("nwTriggerSchemaName", "DataItems").append("DataItem", name)
                    .append("nwId", UUID.randomUUID().toString()).append("Lifecycle", "branchcycle").append("SystemGroup", "System")
                    .append("ProductModule", name));
        }
        assertEquals("LIFECYCLE_LOCKED", error(call(logIn("admin", new Document("Lifecycle", "lockedcycle")), 400, "POST", "syslib/om_create",
                new Document("nwTriggerSchemaName", "DataItems").append("DataItem", "BranchLocked").append("Lifecycle", "lockedcycle"))));
        final String one = change(branch, "BranchOne");

        // A merge request holding the first is offered the second, and takes its objects' families and modules.
        final String request = TestServer.post("data/WorkbenchMergeRequestHeader", new Document("MergeRequestNumber", 10)
                .append("BranchLifecycle", "branchcycle")).getString("nwId");
        // The merge request holds BranchOne's change; populating it offers only BranchTwo's
        // change, the branch change it does not yet hold.
        TestServer.post("data/WorkbenchMergeRequestMetdataObjectsDetail", new Document("nwHeaderId", request).append("MetadataObjectLookup", one));
        TestServer.post("logicblock/WorkbenchMergeRequestHeader/MergeRequestPopulateMRObjects", new Document("MergeRequestNumber", 10));
        assertEquals(List.of(change(branch, "BranchTwo")), TestServer.records("WorkbenchMRAddObjects?MergeRequestNumber=10").stream()
                .map(added -> added.getString("MetadataObjectLookup")).toList());
        // Family and module come only from the held object, BranchOne, in family System.
        TestServer.post("logicblock/WorkbenchMergeRequestHeader/WorkbenchMergeRequestPopulateFamilyModule", new Document("nwId", request));
        final Document merged = TestServer.call(200, "GET", "data/WorkbenchMergeRequestHeader/" + request, null)
                .get("Data", Document.class);
        assertEquals(List.of(List.of("System"), List.of("BranchOne")), List.of(merged.getList("MergeRequestFamily", String.class),
                merged.getList("MergeRequestProductModule", String.class)));
    }

    /** The nwId of the branch's change record of the data item. */
    private static String change(String branch, String name) throws Exception {
        // Reads the branch's change rows filtered by header and object name and takes the first
        // row's nwId.
        return TestServer.records("WorkbenchMetadataChangesDetail?nwHeaderId=" + branch + "&MetadataObjectName=" + name).get(0)
                .getString("nwId");
    }
}
