package net.sysaza.authorization;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String PASSWORD = "j9-Pass-1";

    @BeforeAll
    static void metadata() throws Exception {
        TestServer.start();
        TestData.table("J9Item", "Tenant", "Main", "J9ItemName,J9ItemCost:Number,J9ItemNote", null);
        TestData.table("J9BotItem", "TenantCore", "Main", "J9ItemName", new Document("SystemGroup", "Nextbot"));
        TestData.put("cloud", "RestrictedFields", "ProfileName", new Document("ProfileName", "J9ItemCost")
                .append("TableSchema", "J9Item").append("Active", true)
                .append("FilterDataItems", List.of(new Document("FilterDataItemName", "J9ItemCost").append("HideField", true))));
        for (Document permission : List.of(clerkPermission(), costPermission())) {
            // The checks a permission passes before it is saved.
            assertEquals(permission, data(TestServer.call(200, "POST", "syslib/secureperms", permission.toJson())));
            assertEquals(false, data(TestServer.call(200, "POST", "syslib/permissionsvalidation", permission.toJson()))
                    .getBoolean("InvalidPermission"));
            TestData.put("cloud", "Permissions", "Permission", permission);
            TestServer.call(200, "POST", "syslib/permissions_reload", permission.toJson());
        }
        for (Document role : List.of(role("J9Clerk", "J9Clerk"), role("J9Manager", "J9Clerk", "J9CostAccess"))) {
            TestServer.call(200, "POST", "syslib/validateroles", role.toJson());
            TestData.put("cloud", "Roles", "Role", role);
            TestServer.call(200, "POST", "syslib/roles_reload", role.toJson());
        }
        TestServer.call(200, "POST", "syslib/restrictedfield_reload", "{\"ProfileName\": \"J9ItemCost\"}");
    }

    @Test
    void aUserGivenARoleDoesWhatItsPermissionsAllow() throws Exception {
        final String user = "j9clerk" + RUN;
        final Document inserted = data(TestServer.call(200, "POST", "syslib/znwusersinsert", new Document("UserName", "J9Clerk" + RUN)
                .append("EmailAddress", user + "@localhost").append("DefaultZone", "local").append("DefaultLifecycle", "base").toJson()));
        final Document stored = stored(user);
        assertEquals(List.of(false, true), List.of(stored.getBoolean("Active"), stored.getBoolean("RequiredPasswordChange")),
                "a new user starts inactive with a temporary password");
        assertTrue(stored.getString("Password").startsWith("210000$"), stored.toJson());
        giveRole(inserted.getString("nwId"), user, "J9Clerk");
        assertEquals(List.of(new Document("Role", "J9Clerk")), stored(user).getList("AssignedRoles", Document.class)
                .stream().map(role -> new Document("Role", role.getString("Role"))).toList());
        // The temporary password went out by mail; the test gives the user a known one.
        TestData.sql("UPDATE cloudauth.znwusers SET nwData = nwData || jsonb_build_object('Password', ?::text,"
                + " 'RequiredPasswordChange', false) WHERE nwData->>'UserName' = ?", PasswordHash.getSaltedHash(PASSWORD), user);
        final String clerk = TestServer.logIn(user, PASSWORD).getString("AccessToken");

        final String id = data(TestServer.call(clerk, 200, "POST", "data/J9Item", new Document("J9ItemName", "item" + RUN)
                .append("J9ItemNote", "new").toJson())).getString("nwId");
        assertEquals("RESTRICTED_FIELD_INSERTED", error(TestServer.call(clerk, 400, "POST", "data/J9Item",
                new Document("J9ItemName", "priced" + RUN).append("J9ItemCost", 5).toJson())));
        TestServer.call(clerk, 200, "PUT", "data/J9Item/" + id, new Document("J9ItemNote", "changed").toJson());
        assertEquals("RESTRICTED_FIELD_UPDATED", error(TestServer.call(clerk, 400, "PUT", "data/J9Item/" + id,
                new Document("J9ItemCost", 5).toJson())));
        assertEquals("NOT_AUTHORIZED_TO_DELETE", error(TestServer.call(clerk, 400, "DELETE", "data/J9Item/" + id, null)));
        assertEquals("NOT_AUTHORIZED_TO_READ", error(TestServer.call(clerk, 400, "GET", "data/Lifecycles?Lifecycle=base", null)),
                "no permission opens the system tables to the clerk");

        giveRole(inserted.getString("nwId"), user, "J9Manager");
        final String manager = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        TestServer.call(manager, 200, "PUT", "data/J9Item/" + id, new Document("J9ItemCost", 7).toJson());
        assertEquals(7, data(TestServer.call(manager, 200, "GET", "data/J9Item/" + id, null)).getInteger("J9ItemCost"));
        final Document seen = data(TestServer.call(clerk, 200, "GET", "data/J9Item/" + id, null));
        assertEquals("changed", seen.getString("J9ItemNote"));
        assertFalse(seen.containsKey("J9ItemCost"), "the clerk's token still holds only the clerk's role");
        assertEquals(List.of("item" + RUN), records(clerk, "J9Item?J9ItemName=item" + RUN));
        assertEquals(1, data(TestServer.call(manager, 200, "DELETE", "data/J9Item/" + id, null)).getInteger("DeletedRows"));
        assertEquals(List.of(), records(clerk, "J9Item?J9ItemName=item" + RUN));
    }

    @Test
    void aRowRuleMadeThroughTheRoutesShowsTheUserOnlyItsRows() throws Exception {
        final String user = "j9reader" + RUN;
        TestServer.post("data/Permissions", new Document("Permission", "J9OpenItems").append("Active", true).append("AccessRules",
                List.of(new Document("TableSchema", "J9Item").append("AllowRead", true).append("FilterFieldChameleon", "J9ItemNote")
                        .append("FilterValueChameleon", new Document("dataItemValue", "open" + RUN)))));
        TestServer.call(200, "POST", "syslib/permissions_reload", "{\"Permission\": \"J9OpenItems\"}");
        TestServer.post("data/Roles", role("J9Reader", "J9OpenItems").append("SystemGroup", "J9Readers"));
        TestServer.call(200, "POST", "syslib/roles_reload", "{\"Role\": \"J9Reader\"}");
        giveRole(data(TestServer.call(200, "POST", "syslib/znwusersinsert", new Document("UserName", user)
                .append("EmailAddress", user + "@localhost").append("DefaultZone", "local").append("DefaultLifecycle", "base").toJson()))
                .getString("nwId"), user, "J9Reader");
        TestData.sql("UPDATE cloudauth.znwusers SET nwData = nwData || jsonb_build_object('Password', ?::text,"
                + " 'RequiredPasswordChange', false) WHERE nwData->>'UserName' = ?", PasswordHash.getSaltedHash(PASSWORD), user);
        for (String note : List.of("open", "closed")) {
            TestServer.post("data/J9Item", new Document("J9ItemName", "row" + RUN).append("J9ItemNote", note + RUN));
        }
        final String reader = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        assertEquals(List.of("open" + RUN), data(TestServer.call(reader, 200, "GET", "data/J9Item?J9ItemName=row" + RUN, null))
                .getList("records", Document.class).stream().map(record -> record.getString("J9ItemNote")).toList());
    }

    @Test
    void badPermissionsRolesAndUsersAreRefused() throws Exception {
        final Document botRule = permission(new Document("TableSchema", "J9BotItem").append("AllowRead", true));
        assertEquals("INVALID_ROW_PERM", error(TestServer.call(400, "POST", "syslib/secureperms", botRule.toJson())));
        // A permission of a protected family is not checked further.
        TestServer.call(200, "POST", "syslib/secureperms", botRule.append("SystemGroup", "Nextbot").toJson());
        assertEquals("REFERENCED_TABLE_DNE", invalid(new Document("TableSchema", "J9NoTable").append("AllowRead", true)));
        assertEquals("FILTER_FIELD_DNE", invalid(new Document("TableSchema", "J9Item").append("AllowRead", true)
                .append("FilterFieldChameleon", "J9NoField").append("FilterValueChameleon", new Document("dataItemValue", "x"))));
        assertEquals("MISSING_FILTER_VALUE", invalid(new Document("TableSchema", "J9Item").append("AllowRead", true)
                .append("FilterFieldChameleon", "J9ItemName")));

        final Document botRole = role("J9Bot", "J9Clerk");
        botRole.getList("PermissionsList", Document.class).get(0).append("Permission_SystemGroup", "Nextbot");
        assertEquals("VALIDATE_ROLE_FAMILY", error(TestServer.call(400, "POST", "syslib/validateroles", botRole.toJson())));
        TestServer.call(200, "POST", "syslib/validateroles", botRole.append("SystemGroup", "Nextbot").toJson());

        final Document user = new Document("UserName", "j9 bad " + RUN).append("EmailAddress", "j9bad@localhost");
        assertEquals("USERNAME_ERROR_LC", error(TestServer.call(400, "POST", "syslib/znwusersinsert", user.toJson())));
        assertEquals("PASSWORD_RESET", error(TestServer.call(400, "POST", "syslib/znwusersinsert",
                user.append("UserName", "j9bad" + RUN).append("Password", "chosen").toJson())));
        assertEquals(null, TestData.sql("SELECT nwId FROM cloudauth.znwusers WHERE nwData->>'UserName' LIKE ?", "j9%bad%" + RUN));
        user.remove("Password");
        final String nwId = data(TestServer.call(200, "POST", "syslib/znwusersinsert", user.toJson())).getString("nwId");
        assertEquals("USER_NO_ROLES", error(TestServer.call(400, "POST", "syslib/znwusersupdate",
                new Document(user).append("nwId", nwId).append("Active", true).toJson())));
        assertEquals("INVALID_ACTION_HIST_USER", error(TestServer.call(400, "POST", "syslib/znwusersupdate", new Document(user)
                .append("nwId", nwId).append("Active", true).append("HistoricalUserName", "j9old").toJson())));
        assertEquals(false, stored("j9bad" + RUN).getBoolean("Active"));
    }

    @Test
    void theRoleAccessToolListsWhatEachRoleOfAFamilyMayDo() throws Exception {
        final String rows = "SELECT string_agg(concat_ws(' ', nwData->>'Role', nwData->>'AllowRead', nwData->>'AllowInsert',"
                + " nwData->>'AllowUpdate', nwData->>'AllowDelete'), ', ' ORDER BY nwData->>'Role') FROM tenant.roleaccesstool"
                + " WHERE nwData->>'SystemGroup' = 'J9Family' AND nwData->>'TableSchema' = 'J9Item'";
        final String family = new Document("SystemGroupMultiSelect", List.of("J9Family")).toJson();
        TestServer.call(200, "POST", "syslib/executeroleaccesstool", family);
        // A second run replaces the family's rows.
        TestServer.call(200, "POST", "syslib/executeroleaccesstool", family);
        assertEquals("J9Clerk true true true false, J9Manager true true true true", TestData.sql(rows));
        assertEquals("ROLE_ACCESS_TOOL_EMPTY_FAMILY", error(TestServer.call(400, "POST", "syslib/executeroleaccesstool",
                new Document("SystemGroupMultiSelect", List.of()).toJson())));
    }

    private static String invalid(Document rule) throws Exception {
        return error(TestServer.call(400, "POST", "syslib/permissionsvalidation", permission(rule).toJson()));
    }

    private static Document permission(Document rule) {
        return new Document("Permission", "J9Checked").append("Active", true).append("AccessRules", List.of(rule));
    }

    private static Document clerkPermission() {
        return new Document("Permission", "J9Clerk").append("Active", true).append("AccessRules", List.of(new Document(
                "TableSchema", "J9Item").append("AllowRead", true).append("AllowInsert", true).append("AllowUpdate", true)));
    }

    private static Document costPermission() {
        return new Document("Permission", "J9CostAccess").append("Active", true)
                .append("AccessRules", List.of(new Document("TableSchema", "J9Item").append("AllowDelete", true)))
                .append("FieldSecurity", List.of(new Document("RestrictedFields", "J9ItemCost").append("AllowRead", true)
                        .append("AllowInsert", true).append("AllowUpdate", true)));
    }

    private static Document role(String name, String... permissions) {
        return new Document("Role", name).append("Active", true).append("SystemGroup", "J9Family")
                .append("PermissionsList", List.of(permissions).stream().map(p -> new Document("Permission", p)).toList())
                .append("znwServerZones", List.of(new Document("Zone", "local")));
    }

    private static void giveRole(String nwId, String user, String role) throws Exception {
        TestServer.call(200, "POST", "syslib/znwusersupdate", new Document("nwId", nwId).append("UserName", user)
                .append("EmailAddress", user + "@localhost").append("Active", true)
                .append("AssignedRoles", List.of(new Document("Role", role))).toJson());
    }

    private static Document stored(String user) throws Exception {
        return Document.parse(TestData.sql("SELECT nwData::text FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", user));
    }

    private static List<String> records(String token, String query) throws Exception {
        return data(TestServer.call(token, 200, "GET", "data/" + query, null)).getList("records", Document.class).stream()
                .map(record -> record.getString("J9ItemName")).toList();
    }

    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }
}
