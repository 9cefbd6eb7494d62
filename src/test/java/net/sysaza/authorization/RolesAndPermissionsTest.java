/*
 * Integration tests drive the running test server over HTTP and check authorization by the error
 * code each refused call returns. The server classes that hold rules are also read directly
 * through an admin context. The once-run setup seeds the PermItem and PermBotItem tables, a
 * profile that hides PermItemCost, the permissions PermClerk and PermCostAccess, and the roles
 * PermClerk and PermManager; several tests build on these. Every record written straight into
 * storage is followed by its matching *_reload route before the server is asked to use it. Users
 * are made through the user handler, and the tests' password hash is then written into the row by
 * SQL so that the user can log in.
 */
package net.sysaza.authorization;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.PasswordHash;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles and permissions: the admin makes a user and gives it a role through the user handler (system
 * library znwusersinsert, znwusersupdate); what the user may then read, insert, update and delete in a
 * table follows the role's permissions, and a field that a RestrictedFields profile hides stays hidden
 * unless a permission lifts the profile. Permissions and roles are checked by their validations.
 */
class RolesAndPermissionsTest {

    /**
     * Base-36 text of the clock in lower-case letters and digits, appended to names and values so
     * that rows from earlier runs on the same database do not match this run's queries.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * The password whose salted hash the helpers write into each user that a test logs in as.
     */
    private static final String PASSWORD = "perm-Pass-1";

    /**
     * Seeds what the tests share, so it must run before any of them; adding a role to the
     * PermFamily family here changes the row-access-tool result checked below.
     */
    @BeforeAll
    static void metadata() throws Exception {
        TestServer.start();
        // The field list is comma-separated, and PermItemCost carries a Number type after its
        // colon; the tests read it back with getInteger.
        TestData.table("PermItem", "Tenant", "Main", "PermItemName,PermItemCost:Number,PermItemNote", null);
        // PermBotItem is placed in the Nextbot system group, which the refusal test uses to show
        // that only a permission of that family may name it.
        TestData.table("PermBotItem", "TenantCore", "Main", "PermItemName", new Document("SystemGroup", "Nextbot"));
        // Hides PermItemCost on PermItem for every user, unless a permission's FieldSecurity names
        // this profile, as costPermission does.
        TestData.put("cloud", "RestrictedFields", "ProfileName", new Document("ProfileName", "PermItemCost")
                .append("TableSchema", "PermItem").append("Active", true)
                .append("FilterDataItems", List.of(new Document("FilterDataItemName", "PermItemCost").append("HideField", true))));
        // Each permission is run through secureperms, which must hand it back unchanged, and
        // through permissionsvalidation. Only then is it stored and reloaded.
        for (Document permission : List.of(clerkPermission(), costPermission())) {
            // The checks a permission passes before it is saved.
            assertEquals(permission, data(TestServer.call(200, "POST", "syslib/secureperms", permission.toJson())));
            // A valid permission comes back with status 200 and InvalidPermission false; an
            // invalid one gets status 400 and an error code instead, as invalid() shows.
            assertEquals(false, data(TestServer.call(200, "POST", "syslib/permissionsvalidation", permission.toJson()))
                    .getBoolean("InvalidPermission"));
            TestData.put("cloud", "Permissions", "Permission", permission);
            TestServer.call(200, "POST", "syslib/permissions_reload", permission.toJson());
        }
        // PermClerk can read, insert and update PermItem; PermManager adds PermCostAccess, which
        // gives delete and lifts the cost profile.
        for (Document role : List.of(role("PermClerk", "PermClerk"), role("PermManager", "PermClerk", "PermCostAccess"))) {
            // Only the status is checked here; the role is stored whatever the reply body says.
            TestServer.call(200, "POST", "syslib/validateroles", role.toJson());
            TestData.put("cloud", "Roles", "Role", role);
            TestServer.call(200, "POST", "syslib/roles_reload", role.toJson());
        }
        // The profile is reloaded by its name only after the permissions and roles that refer to
        // it are in place.
        TestServer.call(200, "POST", "syslib/restrictedfield_reload", "{\"ProfileName\": \"PermItemCost\"}");
    }

    @Test
    void aUserGivenARoleDoesWhatItsPermissionsAllow() throws Exception {
        final String user = "permclerk" + RUN;
        // The name is sent as PermClerk plus RUN, but the lower-case form in user finds the row,
        // so the handler stores user names lower-cased; RUN itself is already lower case.
        final Document inserted = data(TestServer.call(200, "POST", "syslib/znwusersinsert", new Document("UserName", "PermClerk" + RUN)
                .append("EmailAddress", user + "@localhost").append("DefaultZone", "local").append("DefaultLifecycle", "base").toJson()));
        final Document stored = stored(user);
        // The insert leaves the user inactive with RequiredPasswordChange set, so it cannot log in
        // until giveRole activates it and the test replaces the password.
        assertEquals(List.of(false, true), List.of(stored.getBoolean("Active"), stored.getBoolean("RequiredPasswordChange")),
                "a new user starts inactive with a temporary password");
        // The stored password must be a hash with this prefix, not the text that was sent; on
        // failure the message shows the whole stored record.
        assertTrue(stored.getString("Password").startsWith("210000$"), stored.toJson());
        // Activating the user and giving it its first role are done in one update through the same
        // handler.
        giveRole(inserted.getString("nwId"), user, "PermClerk");
        // Each stored role entry is cut down to its Role key, so other keys the handler may store
        // with it do not affect the comparison.
        assertEquals(List.of(new Document("Role", "PermClerk")), stored(user).getList("AssignedRoles", Document.class)
                .stream().map(role -> new Document("Role", role.getString("Role"))).toList());
        // The temporary password went out by mail; the test gives the user a known one.
        TestData.sql("UPDATE cloudauth.znwusers SET nwData = nwData || jsonb_build_object('Password', ?::text,"
                + " 'RequiredPasswordChange', false) WHERE nwData->>'UserName' = ?", PasswordHash.getSaltedHash(PASSWORD), user);
        // This token is taken while the user holds only PermClerk, and it keeps that role even
        // after the role changes later in the test.
        final String clerk = TestServer.logIn(user, PASSWORD).getString("AccessToken");

        // The clerk may insert a row as long as it leaves out the hidden field.
        final String id = data(TestServer.call(clerk, 200, "POST", "data/PermItem", new Document("PermItemName", "item" + RUN)
                .append("PermItemNote", "new").toJson())).getString("nwId");
        // Sending the hidden field is refused with status 400, even though the clerk may insert
        // into the table.
        assertEquals("RESTRICTED_FIELD_INSERTED", error(TestServer.call(clerk, 400, "POST", "data/PermItem",
                new Document("PermItemName", "priced" + RUN).append("PermItemCost", 5).toJson())));
        TestServer.call(clerk, 200, "PUT", "data/PermItem/" + id, new Document("PermItemNote", "changed").toJson());
        // The same profile guards updates: a change to the note passes, but a change to the cost
        // is refused.
        assertEquals("RESTRICTED_FIELD_UPDATED", error(TestServer.call(clerk, 400, "PUT", "data/PermItem/" + id,
                new Document("PermItemCost", 5).toJson())));
        // PermClerk's rule has no AllowDelete.
        assertEquals("NOT_AUTHORIZED_TO_DELETE", error(TestServer.call(clerk, 400, "DELETE", "data/PermItem/" + id, null)));
        // The clerk's permissions name only PermItem, so a system table such as Lifecycles stays
        // closed to it.
        assertEquals("NOT_AUTHORIZED_TO_READ", error(TestServer.call(clerk, 400, "GET", "data/Lifecycles?Lifecycle=base", null)),
                "no permission opens the system tables to the clerk");

        // The update replaces AssignedRoles with PermManager alone; the clerk's rights stay with
        // it because PermManager lists the PermClerk permission.
        giveRole(inserted.getString("nwId"), user, "PermManager");
        // A fresh log-in is needed, because a token carries the roles the user held when it was
        // issued.
        final String manager = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        TestServer.call(manager, 200, "PUT", "data/PermItem/" + id, new Document("PermItemCost", 7).toJson());
        // The cost written by the manager is read back as the number 7.
        assertEquals(7, data(TestServer.call(manager, 200, "GET", "data/PermItem/" + id, null)).getInteger("PermItemCost"));
        // The older clerk token still reads the row but not its cost.
        final Document seen = data(TestServer.call(clerk, 200, "GET", "data/PermItem/" + id, null));
        assertEquals("changed", seen.getString("PermItemNote"));
        assertFalse(seen.containsKey("PermItemCost"), "the clerk's token still holds only the clerk's role");
        assertEquals(List.of("item" + RUN), records(clerk, "PermItem?PermItemName=item" + RUN));
        // The delete reports the count of rows removed, here exactly one.
        assertEquals(1, data(TestServer.call(manager, 200, "DELETE", "data/PermItem/" + id, null)).getInteger("DeletedRows"));
        // The clerk's listing is now empty, which shows the row is gone for every reader.
        assertEquals(List.of(), records(clerk, "PermItem?PermItemName=item" + RUN));
    }

    @Test
    void aRowRuleMadeThroughTheRoutesShowsTheUserOnlyItsRows() throws Exception {
        final String user = "permreader" + RUN;
        // Created through the data route, not written into storage, so the route's own checks and
        // storage path are covered. The rule lets a reader see only PermItem rows whose
        // PermItemNote equals open plus RUN.
        TestServer.post("data/Permissions", new Document("Permission", "PermOpenItems").append("Active", true).append("AccessRules",
                List.of(new Document("TableSchema", "PermItem").append("AllowRead", true).append("FilterFieldChameleon", "PermItemNote")
                        .append("FilterValueChameleon", new Document("dataItemValue", "open" + RUN)))));
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"PermOpenItems\"}");
        // The role goes in the PermReaders family, so the row-access-tool check over PermFamily
        // still sees only PermClerk and PermManager.
        TestServer.post("data/Roles", role("PermReader", "PermOpenItems").append("SystemGroup", "PermReaders"));
        newUser(user, "PermReader");
        // Two rows share one name and differ only in their note, so the name query below reaches
        // both and only the row rule can tell them apart.
        for (String note : List.of("open", "closed")) {
            TestServer.post("data/PermItem", new Document("PermItemName", "row" + RUN).append("PermItemNote", note + RUN));
        }
        final String reader = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        // Of the two rows, only the one whose note matches the rule's value comes back.
        assertEquals(List.of("open" + RUN), data(TestServer.call(reader, 200, "GET", "data/PermItem?PermItemName=row" + RUN, null))
                .getList("records", Document.class).stream().map(record -> record.getString("PermItemNote")).toList());
    }

    @Test
    void aUserChangesOnlyTheRowsThatTheTablesAndRuleLetsItRead() throws Exception {
        final String user = "permand" + RUN;
        // Two rules are set side by side: an AndRule on PermItem with a note filter, and a rule
        // for the System security group that grants everything. The test shows that the group
        // grant does not widen the table's filter.
        TestServer.post("data/Permissions", new Document("Permission", "PermAndItems").append("Active", true).append("AccessRules", List.of(
                new Document("TableSchema", "PermItem").append("AllowRead", true).append("AllowUpdate", true).append("AllowDelete", true)
                        .append("AndRule", true).append("FilterFieldChameleon", "PermItemNote")
                        .append("FilterValueChameleon", new Document("dataItemValue", "open" + RUN)),
                new Document("SecurityGroup", "System").append("AllowRead", true).append("AllowUpdate", true).append("AllowDelete", true))));
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"PermAndItems\"}");
        TestServer.post("data/Roles", role("PermAndReader", "PermAndItems").append("SystemGroup", "PermReaders"));
        newUser(user, "PermAndReader");
        // The id of the row that the filter hides is kept, so the reader can try to change it.
        final String closed = TestServer.post("data/PermItem", new Document("PermItemName", "and" + RUN)
                .append("PermItemNote", "closed" + RUN)).getString("nwId");
        TestServer.post("data/PermItem", new Document("PermItemName", "and" + RUN).append("PermItemNote", "open" + RUN));
        final String reader = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        assertEquals(List.of("and" + RUN), records(reader, "PermItem?PermItemName=and" + RUN), "the group's rule does not lift the table's");
        // AllowUpdate is set, yet the update is refused, because the row falls outside what the
        // rule lets this user read.
        assertEquals("NOT_AUTHORIZED_TO_UPDATE", error(TestServer.call(reader, 400, "PUT", "data/PermItem/" + closed,
                new Document("PermItemNote", "changed").toJson())));
        assertEquals("NOT_AUTHORIZED_TO_DELETE", error(TestServer.call(reader, 400, "DELETE", "data/PermItem/" + closed, null)));
    }

    @Test
    void aSecurityGroupsLogicBlockGrantStaysWithThatGroup() throws Exception {
        // One entry names the logic block, and another gives the PermBlockGroup security group
        // SkipRowSecurity.
        TestData.put("cloud", "Permissions", "Permission", new Document("Permission", "PermBlockRunner").append("Active", true)
                .append("ActionSecurityLogicBlocks", List.of(new Document("LogicBlockLookup", "PermBlock"),
                        new Document("SecurityGroup", "PermBlockGroup").append("SkipRowSecurity", true))));
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"PermBlockRunner\"}");
        TestData.put("cloud", "Roles", "Role", role("PermBlockRunner", "PermBlockRunner").append("SystemGroup", "PermReaders"));
        TestServer.call(200, "POST", "syslib/roles_reload", "{\"Role\": \"PermBlockRunner\"}");
        // The handler is built straight from a role name in an admin context, with no user or
        // log-in; try-with-resources closes the context.
        try (NwContext ctx = TestData.adminContext()) {
            final PermissionsRoles roles = PermissionsRoles.createRolesHandler(ctx, List.of("PermBlockRunner"));
            assertTrue(roles.authorizeLogicBlockExecution("PermBlock", "PermBlockGroup").getBoolean("SkipRowSecurity"));
            // Asked for another security group, the same block gives no SkipRowSecurity.
            assertFalse(roles.authorizeLogicBlockExecution("PermBlock", "PermOtherGroup").getBoolean("SkipRowSecurity"),
                    "the first group's grant stays out of the block's own rule");
        }
    }

    @Test
    void aWorkflowSecurityProfileActivatedLaterReachesThePermissionThatNamesIt() throws Exception {
        // The profile starts inactive; later the same Document gets Active replaced by true, since
        // append puts the key again.
        final Document profile = new Document("ProfileName", "PermFlowRead").append("TableSchema", "PermItem").append("Active", false)
                .append("WorkflowAccessRules", List.of(new Document("AllowRead", true)));
        TestData.put("cloud", "WorkflowSecurity", "ProfileName", profile);
        TestServer.call(200, "POST", "syslib/workflowsecurity_reload", "{\"ProfileName\": \"PermFlowRead\"}");
        flowPermission("PermFlowRead");
        // The permission already names the profile, but an inactive profile contributes nothing to
        // it.
        assertEquals(List.of(), ruleTypes("PermFlowRead"), "an inactive profile gives no rule");
        TestData.put("cloud", "WorkflowSecurity", "ProfileName", profile.append("Active", true));
        // Only the profile is reloaded, not the permission; the next check shows that this alone
        // is enough to give the permission its rule.
        TestServer.call(200, "POST", "syslib/workflowsecurity_reload", "{\"ProfileName\": \"PermFlowRead\"}");
        assertEquals(List.of("PermissionsWorkflowRowRules"), ruleTypes("PermFlowRead"));
    }

    @Test
    void aWorkflowFieldProfileActivatedLaterReachesThePermissionThatNamesIt() throws Exception {
        // The field profile starts inactive, while the row profile that names it through
        // WorkflowRestrictedFieldProfile is active.
        final Document fields = new Document("ProfileName", "PermFlowNote").append("Active", false)
                .append("WorkflowRestrictedFieldList", List.of(new Document("DataItemLookup", "PermItemNote")));
        TestData.put("cloud", "WorkflowRestrictedFields", "ProfileName", fields);
        TestServer.call(200, "POST", "syslib/workflowfield_reload", "{\"ProfileName\": \"PermFlowNote\"}");
        final Document profile = new Document("ProfileName", "PermFlowUpdate").append("TableSchema", "PermItem").append("Active", true)
                .append("WorkflowAccessRules", List.of(new Document("AllowUpdate", true)
                        .append("WorkflowRestrictedFieldProfile", "PermFlowNote")));
        TestData.put("cloud", "WorkflowSecurity", "ProfileName", profile);
        TestServer.call(200, "POST", "syslib/workflowsecurity_reload", "{\"ProfileName\": \"PermFlowUpdate\"}");
        flowPermission("PermFlowUpdate");
        // With the field profile inactive, only the row rule is present.
        assertEquals(List.of("PermissionsWorkflowRowRules"), ruleTypes("PermFlowUpdate"), "an inactive field profile gives no rule");
        TestData.put("cloud", "WorkflowRestrictedFields", "ProfileName", fields.append("Active", true));
        TestServer.call(200, "POST", "syslib/workflowfield_reload", "{\"ProfileName\": \"PermFlowNote\"}");
        // After the field profile alone is activated and reloaded, the permission holds both rule
        // kinds, row rule first.
        assertEquals(List.of("PermissionsWorkflowRowRules", "PermissionsWorkflowFieldRules"), ruleTypes("PermFlowUpdate"));
    }

    @Test
    void aRestrictedFieldRecordWithoutATableLeavesTheRecordsAfterItInForce() throws Exception {
        TestData.table("PermTag", "Tenant", "Main", "PermTagName,PermTagCost:Number", null);
        // This profile has no TableSchema. The test checks that it does not stop the profiles
        // stored after it from being loaded.
        TestData.put("cloud", "RestrictedFields", "ProfileName", new Document("ProfileName", "PermNoTable").append("Active", true)
                .append("FilterDataItems", List.of(new Document("FilterDataItemName", "PermTagName").append("HideField", true))));
        TestData.put("cloud", "RestrictedFields", "ProfileName", new Document("ProfileName", "PermTagCost")
                .append("TableSchema", "PermTag").append("Active", true)
                .append("FilterDataItems", List.of(new Document("FilterDataItemName", "PermTagCost").append("HideField", true))));
        // Only PermTagCost is reloaded by name; PermNoTable is left to be read along with it, or
        // not at all.
        TestServer.call(200, "POST", "syslib/restrictedfield_reload", "{\"ProfileName\": \"PermTagCost\"}");
        try (NwContext ctx = TestData.adminContext()) {
            // PermClerk has no rule for PermTag, yet the schema rule must carry the restricted
            // field; a null result is compared as an empty set so that the assertion fails instead
            // of throwing.
            final PermissionsSchema tag = PermissionsRoles.createRolesHandler(ctx, List.of("PermClerk")).getSchemaRule("PermTag");
            assertEquals(Set.of("PermTagCost"), tag == null ? Set.of() : tag.getRestrictedFieldsByType(PermissionsRoles.READ).keySet());
        }
    }

    @Test
    void strippingARecordOfItsReadRestrictedFieldsLeavesItsRowsWhole() throws Exception {
        TestData.table("PermLine", "Tenant", "Main", "PermLineName,PermLineCost:Number", null);
        // PermLine:SchemaList makes each PermOrder hold a list of PermLine rows; the hidden cost
        // sits inside those rows, not on the order itself.
        TestData.table("PermOrder", "Tenant", "Main", "PermItemName,PermLine:SchemaList", null);
        TestData.put("cloud", "RestrictedFields", "ProfileName", new Document("ProfileName", "PermLineCost")
                .append("TableSchema", "PermLine").append("Active", true)
                .append("FilterDataItems", List.of(new Document("FilterDataItemName", "PermLineCost").append("HideField", true))));
        TestServer.call(200, "POST", "syslib/restrictedfield_reload", "{\"ProfileName\": \"PermLineCost\"}");
        final String user = "permstrip" + RUN;
        // The user gets PermClerk but no password, because the context below is built for the user
        // directly, without a log-in.
        giveRole(data(TestServer.call(200, "POST", "syslib/znwusersinsert", new Document("UserName", user)
                .append("EmailAddress", user + "@localhost").append("DefaultZone", "local").append("DefaultLifecycle", "base").toJson()))
                .getString("nwId"), user, "PermClerk");
        final Document order = new Document("PermItemName", "order" + RUN)
                .append("PermLine", List.of(new Document("PermLineName", "line").append("PermLineCost", 3)));
        try (NwContext ctx = new NwUserContextBuilder(user).setTenant("_base").setZone("local").setLifecycle("base").build()) {
            // The returned order's row has lost PermLineCost, with its name left as it was.
            assertEquals(List.of(new Document("PermLineName", "line")),
                    SecurityUtilities.stripReadRestrictedFields(ctx, "PermOrder", order).getList("PermLine", Document.class));
        }
        // The order passed in still holds cost 3, so stripping works on a copy and not on the
        // caller's nested rows.
        assertEquals(3, order.getList("PermLine", Document.class).get(0).getInteger("PermLineCost"), "the caller's record keeps its rows");
    }

    @Test
    void badPermissionsRolesAndUsersAreRefused() throws Exception {
        // A rule that reads PermBotItem, which belongs to the Nextbot group, while the permission
        // itself names no family.
        final Document botRule = permission(new Document("TableSchema", "PermBotItem").append("AllowRead", true));
        assertEquals("INVALID_ROW_PERM", error(TestServer.call(400, "POST", "syslib/secureperms", botRule.toJson())));
        // A permission of a protected family is not checked further.
        TestServer.call(200, "POST", "syslib/secureperms", botRule.append("SystemGroup", "Nextbot").toJson());
        // The table that the rule names does not exist.
        assertEquals("REFERENCED_TABLE_DNE", invalid(new Document("TableSchema", "PermNoTable").append("AllowRead", true)));
        assertEquals("FILTER_FIELD_DNE", invalid(new Document("TableSchema", "PermItem").append("AllowRead", true)
                .append("FilterFieldChameleon", "PermNoField").append("FilterValueChameleon", new Document("dataItemValue", "x"))));
        // A filter field with no FilterValueChameleon is refused.
        assertEquals("MISSING_FILTER_VALUE", invalid(new Document("TableSchema", "PermItem").append("AllowRead", true)
                .append("FilterFieldChameleon", "PermItemName")));

        final Document botRole = role("PermBot", "PermClerk");
        // The role's permission entry is marked as coming from the Nextbot family while the role
        // stays in PermFamily, so the families differ and the role is refused.
        botRole.getList("PermissionsList", Document.class).get(0).append("Permission_SystemGroup", "Nextbot");
        assertEquals("VALIDATE_ROLE_FAMILY", error(TestServer.call(400, "POST", "syslib/validateroles", botRole.toJson())));
        // The append replaces PermFamily with Nextbot, so the role and its permission now share a
        // family and the role passes.
        TestServer.call(200, "POST", "syslib/validateroles", botRole.append("SystemGroup", "Nextbot").toJson());

        final Document user = new Document("UserName", "perm bad " + RUN).append("EmailAddress", "permbad@localhost");
        // A name with spaces in it is refused with this code.
        assertEquals("USERNAME_ERROR_LC", error(TestServer.call(400, "POST", "syslib/znwusersinsert", user.toJson())));
        // A valid name that comes with a chosen password is refused: the insert does not take a
        // password from the caller.
        assertEquals("PASSWORD_RESET", error(TestServer.call(400, "POST", "syslib/znwusersinsert",
                user.append("UserName", "permbad" + RUN).append("Password", "chosen").toJson())));
        // The LIKE pattern matches both names tried above, so a null result shows that neither
        // refused insert left a row.
        assertEquals(null, TestData.sql("SELECT nwId FROM cloudauth.znwusers WHERE nwData->>'UserName' LIKE ?", "perm%bad%" + RUN));
        user.remove("Password");
        final String nwId = data(TestServer.call(200, "POST", "syslib/znwusersinsert", user.toJson())).getString("nwId");
        // new Document(user) copies the entries, so these additions stay out of user. Activating a
        // user without roles is refused.
        assertEquals("USER_NO_ROLES", error(TestServer.call(400, "POST", "syslib/znwusersupdate",
                new Document(user).append("nwId", nwId).append("Active", true).toJson())));
        // Supplying a HistoricalUserName on this update is refused with its own code.
        assertEquals("INVALID_ACTION_HIST_USER", error(TestServer.call(400, "POST", "syslib/znwusersupdate", new Document(user)
                .append("nwId", nwId).append("Active", true).append("HistoricalUserName", "permold").toJson())));
        // Both refused updates left the user inactive.
        assertEquals(false, stored("permbad" + RUN).getBoolean("Active"));
    }

    @Test
    void theRoleAccessToolListsWhatEachRoleOfAFamilyMayDo() throws Exception {
        // Joins each PermFamily role's four PermItem flags into one string ordered by role, such
        // as a role name followed by true true true false.
        final String rows = "SELECT string_agg(concat_ws(' ', nwData->>'Role', nwData->>'AllowRead', nwData->>'AllowInsert',"
                + " nwData->>'AllowUpdate', nwData->>'AllowDelete'), ', ' ORDER BY nwData->>'Role') FROM tenant.roleaccesstool"
                + " WHERE nwData->>'SystemGroup' = 'PermFamily' AND nwData->>'TableSchema' = 'PermItem'";
        final String family = new Document("SystemGroupMultiSelect", List.of("PermFamily")).toJson();
        TestServer.call(200, "POST", "syslib/executeroleaccesstool", family);
        // A second run replaces the family's rows.
        TestServer.call(200, "POST", "syslib/executeroleaccesstool", family);
        // PermClerk lacks delete; PermManager has all four through PermCostAccess. The PermReaders
        // roles made by other tests are not counted.
        assertEquals("PermClerk true true true false, PermManager true true true true", TestData.sql(rows));
        // An empty family list is refused outright.
        assertEquals("ROLE_ACCESS_TOOL_EMPTY_FAMILY", error(TestServer.call(400, "POST", "syslib/executeroleaccesstool",
                new Document("SystemGroupMultiSelect", List.of()).toJson())));
    }

    /**
     * Wraps the rule in a permission, expects status 400 from validation, and returns its error
     * code.
     */
    private static String invalid(Document rule) throws Exception {
        return error(TestServer.call(400, "POST", "syslib/permissionsvalidation", permission(rule).toJson()));
    }

    private static Document permission(Document rule) {
        // Every checked rule is sent under the same name, PermChecked, with that rule as its only
        // access rule.
        return new Document("Permission", "PermChecked").append("Active", true).append("AccessRules", List.of(rule));
    }

    private static Document clerkPermission() {
        return new Document("Permission", "PermClerk").append("Active", true).append("AccessRules", List.of(new Document(
                "TableSchema", "PermItem").append("AllowRead", true).append("AllowInsert", true).append("AllowUpdate", true)));
    }

    /**
     * This grants delete on PermItem, and through FieldSecurity names the PermItemCost profile to
     * lift it for read, insert and update.
     */
    private static Document costPermission() {
        return new Document("Permission", "PermCostAccess").append("Active", true)
                .append("AccessRules", List.of(new Document("TableSchema", "PermItem").append("AllowDelete", true)))
                .append("FieldSecurity", List.of(new Document("RestrictedFields", "PermItemCost").append("AllowRead", true)
                        .append("AllowInsert", true).append("AllowUpdate", true)));
    }

    private static Document role(String name, String... permissions) {
        // Every role gets the PermFamily family and the local zone; a caller that needs another
        // family appends SystemGroup, which replaces it.
        return new Document("Role", name).append("Active", true).append("SystemGroup", "PermFamily")
                .append("PermissionsList", List.of(permissions).stream().map(p -> new Document("Permission", p)).toList())
                .append("znwServerZones", List.of(new Document("Zone", "local")));
    }

    private static void giveRole(String nwId, String user, String role) throws Exception {
        // Replaces AssignedRoles with this one role and sets Active; UserName and EmailAddress are
        // sent again along with nwId.
        TestServer.call(200, "POST", "syslib/znwusersupdate", new Document("nwId", nwId).append("UserName", user)
                .append("EmailAddress", user + "@localhost").append("Active", true)
                .append("AssignedRoles", List.of(new Document("Role", role))).toJson());
    }

    /** A permission of the workflow security profile alone, named as the profile, loaded again by the server. */
    private static void flowPermission(String profile) throws Exception {
        TestData.put("cloud", "Permissions", "Permission", new Document("Permission", profile).append("Active", true)
                .append("WorkflowSecurityProfiles", List.of(new Document("WorkflowSecurityProfile", profile))));
        // Reloads the permission under its own name, so that the server's handler builds it from
        // the profile stored beforehand.
        TestServer.call(200, "POST", "syslib/permissions_reload", new Document("Permission", profile).toJson());
    }

    /** The kinds of rule that the server's handler of the permission holds. */
    private static List<String> ruleTypes(String permission) throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            // Returns the simple class name of each rule, in the order the handler lists them, so
            // the tests can compare kinds and their order.
            return PermissionsHandler.createPermissionsHandler(ctx, permission).getRules().stream()
                    .map(rule -> rule.getClass().getSimpleName()).toList();
        }
    }

    /** Loads the role again and makes the user, with that role and the test's password. */
    private static void newUser(String user, String role) throws Exception {
        // Roles made through the data route are reloaded first, before the user that gets them is
        // created.
        TestServer.call(200, "POST", "syslib/roles_reload", new Document("Role", role).toJson());
        giveRole(data(TestServer.call(200, "POST", "syslib/znwusersinsert", new Document("UserName", user)
                .append("EmailAddress", user + "@localhost").append("DefaultZone", "local").append("DefaultLifecycle", "base").toJson()))
                .getString("nwId"), user, role);
        // Writes the hash of the tests' password and clears RequiredPasswordChange, so that the
        // user can log in without changing the password.
        TestData.sql("UPDATE cloudauth.znwusers SET nwData = nwData || jsonb_build_object('Password', ?::text,"
                + " 'RequiredPasswordChange', false) WHERE nwData->>'UserName' = ?", PasswordHash.getSaltedHash(PASSWORD), user);
    }

    private static Document stored(String user) throws Exception {
        // Parses the user's whole stored nwData from its text form.
        return Document.parse(TestData.sql("SELECT nwData::text FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", user));
    }

    private static List<String> records(String token, String query) throws Exception {
        // Reads the listing with the given token and keeps only each record's PermItemName.
        return data(TestServer.call(token, 200, "GET", "data/" + query, null)).getList("records", Document.class).stream()
                .map(record -> record.getString("PermItemName")).toList();
    }

    private static Document data(Document reply) {
        // Replies wrap their payload under the Data key.
        return reply.get("Data", Document.class);
    }
}
