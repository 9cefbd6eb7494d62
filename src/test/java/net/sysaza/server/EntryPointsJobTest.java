/*
 * Drives the server's entry points end to end through TestServer. Each test starts the one shared
 * server and seeds users, schemas, applications and records, either over HTTP or with TestData's
 * SQL. It then calls a route and checks the reply's Data or its first error code. A job started by
 * a route is awaited through BatchJobService in-process or by polling the database, because its
 * reply carries only an id. Some tests first delete rows that earlier runs left in the shared
 * database, so that their counts hold.
 */
package net.sysaza.server;

import static net.sysaza.server.TestServer.URL;
import static net.sysaza.server.TestServer.error;
import static net.sysaza.server.TestServer.post;
import static net.sysaza.server.TestServer.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The entry points that the routes hand on: the password change of a user with a temporary password,
 * a table's description, data items, tree walk, OpenAPI schema, update by query, copy and module
 * settings, a record's attachments and a report's printer adjustment, and the generation jobs of the
 * system library.
 */
class EntryPointsJobTest {

    /**
     * Unwraps the reply's Data member, where the routes put their result.
     */
    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }

    /**
     * Sends a GET that must answer 200, since TestServer.send fails the test on any other status,
     * and returns only the Data part.
     */
    private static Document get(String path) throws Exception {
        return data(TestServer.call(200, "GET", path, null));
    }

    @Test
    void aLimitedTokenReachesOnlyThePasswordChange() throws Exception {
        TestServer.start();
        // Seeds a user whose RequiredPasswordChange is set. TestData.put leaves the row alone when
        // it already matches, so its nwId stays the one the server holds.
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "epnew").append("Active", true)
                .append("Password", TestData.sql("SELECT nw_password_hash('Temp1234')")).append("RequiredPasswordChange", true)
                .append("DefaultZone", "local").append("DefaultLifecycle", "base").append("EmailAddress", "epnew@localhost")
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        // Logging in with the temporary password succeeds, but the token it gives is limited.
        final String limited = TestServer.logIn("epnew", "Temp1234").getString("AccessToken");
        // An ordinary data route refuses the limited token with 401.
        assertEquals("TOKEN_VALIDATION_FAILED", error(TestServer.call(limited, 401, "GET", "data/Lifecycles?Lifecycle=base", null)));
        // The password change answers with a new, full token in Data.AccessToken.
        final String full = data(TestServer.call(limited, 200, "POST", "PasswordChange", "{\"Password\": \"Ep-new-pass1\"}"))
                .getString("AccessToken");
        assertEquals(1, data(TestServer.call(full, 200, "GET", "data/Lifecycles?Lifecycle=base", null)).getList("records", Document.class).size());
        // The flag is cleared in the stored user row.
        assertEquals("false", TestData.sql("SELECT nwData->>'RequiredPasswordChange' FROM cloudauth.znwusers WHERE nwData->>'UserName' = 'epnew'"));
        // The new password must now log in; logIn asserts the 200.
        TestServer.logIn("epnew", "Ep-new-pass1");
    }

    @Test
    void aTableIsDescribedWalkedDocumentedUpdatedAndCopied() throws Exception {
        TestServer.start();
        // PrimaryField and ParentField make EpParent name another row's EpNode, which the tree
        // route follows.
        TestData.table("EpTree", "Tenant", "Main", "EpNode,EpParent", new Document("PrimaryField", "EpNode").append("ParentField", "EpParent"));
        // Empties the table so the leaf count below is exactly the original row and its copy.
        TestData.sql("DELETE FROM tenant.eptree");
        post("data/EpTree", new Document("EpNode", "root"));
        post("data/EpTree", new Document("EpNode", "mid").append("EpParent", "root"));
        final String leaf = post("data/EpTree", new Document("EpNode", "leaf").append("EpParent", "mid")).getString("nwId");
        // The walk starts at the given node and climbs parent by parent: leaf, then mid, then
        // root.
        assertEquals(List.of("leaf", "mid", "root"), get("tree/EpTree/leaf").getList("records", Document.class).stream()
                .map(row -> row.getString("EpNode")).toList());
        assertEquals("EpNode", get("describe/EpTree").getList("Fields", Document.class).get(0).getString("Field"));
        assertEquals("EpNode", get("dataitems/EpNode").getList("Synonyms", Document.class).get(0).getString("Label"));
        // Asking for two fields returns one key per field; the keys are sorted because their order
        // is not fixed.
        assertEquals(List.of("EpNode", "EpParent"), get("dataitems?Field=EpNode&Field=EpParent").keySet().stream().sorted().toList());
        final Document properties = get("openapi/EpTree").get("properties", Document.class);
        // The schema types EpNode as a string and marks the system field nwId read-only.
        assertEquals(List.of("string", true), List.of(properties.get("EpNode", Document.class).getString("type"),
                properties.get("nwId", Document.class).getBoolean("readOnly")));

        // Updates leaf by its nwId, moving it from mid to root; the copy below must carry this new
        // parent.
        TestServer.call(200, "PUT", "data/EpTree?nwId=" + leaf + "&_upsert=1", new Document("EpParent", "root").toJson());
        // The copy route works through an application, so one is registered for EpTree with EpNode
        // selected.
        post("data/Applications", new Document("ApplicationName", "EpTreeApp").append("TableSchema", "EpTree")
                .append("ApplicationType", "Standard").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("FieldSelection", List.of(new Document("Field", "EpNode"))));
        // Copies leaf through the application; the copy keeps EpParent root, and afterwards two
        // rows hold EpNode leaf.
        final String copy = post("copy/EpTreeApp/" + leaf, new Document()).getString("nwId");
        assertEquals("root", get("data/EpTree/" + copy).getString("EpParent"));
        assertEquals(2, records("EpTree?EpNode=leaf").size());

        // Fields take their type after a colon (TrueFalse, Number); the row with GlobalSetting
        // true is the one read as GLOBAL.
        TestData.table("EpSettings", "Tenant", "Main", "GlobalSetting:TrueFalse,EpDays:Number", null);
        post("data/EpSettings", new Document("GlobalSetting", true).append("EpDays", 5));
        assertEquals(5, get("settings/EpSettings?Type=GLOBAL").getInteger("EpDays"));
        // Without the Type parameter, the settings route rejects the request.
        assertEquals("MOD_SETTING_REQUEST_MISSING_TYPE", error(TestServer.call(400, "GET", "settings/EpSettings", null)));
        // The admin has no menu family allowed, so both the family list and a family's menus come
        // back empty.
        assertEquals(List.of(), get("menus/families").getList("AllowedFamilies", String.class));
        assertEquals(List.of(), get("menus?MenuFamily=System").getList("records", Document.class), "no family is active");

        // An application's generation runs through the generator into the server's generation store.
        final String job = post("syslib/appgen", new Document("nwId", TestData.sql("SELECT nwId::text FROM core.applications"
                + " WHERE nwData->>'ApplicationName' = 'EpTreeApp'"))).getString("JobId");
        try (NwContext ctx = TestData.adminContext()) {
            // Waits up to 60 seconds, polling every 200 ms, for the one job; iterator().next()
            // takes its details.
            final BatchJobDetails done = BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(job))).iterator().next();
            // On failure, the job's error message becomes the assertion message.
            assertEquals("Success", done.getStatus(), done.getErrorMessage());
        }
        // The generated application is recorded as Active in the generation store.
        assertEquals("Active", TestData.sql("SELECT nwData->>'GenerationStatus' FROM core.applicationsgeneration"
                + " WHERE nwData->>'ApplicationName' = 'EpTreeApp'"));
        // EpTree is in SystemGroup System, so validating it under EpOther is refused.
        assertEquals("FAMILY_MISMATCH", error(TestServer.call(400, "POST", "syslib/workflowvalidation", new Document("TableSchema", "EpTree")
                .append("SystemGroup", "EpOther").toJson())));
        // blockgen looks a logic block up by name; an unknown name yields no nwId.
        assertEquals("NO_NWID_FOR_LOGICBLOCK_NAME", error(TestServer.call(400, "POST", "syslib/blockgen", "{\"LogicBlock\": \"EpNone\"}")));
    }

    @Test
    void aRolesMenusListThePagesOfItsFamily() throws Exception {
        TestServer.start();
        // An application of the family, a permission that opens it, and a role with the family's menus.
        post("data/Applications", new Document("ApplicationName", "NavApp").append("TableSchema", "Lifecycles")
                .append("ApplicationType", "Standard").append("SystemGroup", "NavFamily").append("Lifecycle", "base"));
        // The saved permission's Data is posted back to permissions_reload, so the server reloads
        // it before the role below names it.
        post("syslib/permissions_reload", post("data/Permissions", new Document("Permission", "NavMenus").append("Active", true)
                .append("ApplicationSecurityForm", List.of(new Document("ApplicationName", "NavApp")))));
        // The same applies to the role, which grants the permission and the NavFamily menus; it is
        // reloaded once saved.
        post("syslib/roles_reload", post("data/Roles", new Document("Role", "NavMenus").append("Active", true)
                .append("PermissionsList", List.of(new Document("Permission", "NavMenus")))
                .append("MenuRole", List.of(new Document("MenuFamily", "NavFamily")))));
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "navmenus").append("Active", true)
                .append("Password", TestData.sql("SELECT nw_password_hash('nav-Pass')")).append("DefaultZone", "local")
                .append("DefaultLifecycle", "base").append("AssignedRoles", List.of(new Document("Role", "NavMenus"))));
        // The family's solution with its menu page, active for the tenant.
        TestData.sql("DELETE FROM cloud.specializationheader WHERE nwData->>'TenantZoneKey' = '_base-local'");
        // Clears this tenant zone key's headers and details, so only the specialization made below
        // is present.
        TestData.sql("DELETE FROM cloud.specializationsolutiondetail WHERE nwData->>'TenantZoneKey' = '_base-local'");
        post("data/SolutionDefinitions", new Document("SolutionName", "NavSolution").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("SolutionFamilySubTable", List.of(new Document("SolutionFamily", "NavFamily")))
                .append("SolutionMenuPages", List.of(new Document("MenuPage", "NavFamily"))));
        // specheaderinit returns a header body; the zone and key are added to it before it is
        // saved.
        final Document header = post("data/SpecializationHeader", post("syslib/specheaderinit", new Document())
                .append("SpecializationZone", "local").append("TenantZoneKey", "_base-local"));
        // Creates a solution detail in state ACTIVATING under the new header, naming the solution
        // defined above.
        final Document detail = post("data/SpecializationSolutionDetail", new Document("nwHeaderId", header.getString("nwId"))
                .append("SolutionsDefinitionsLookup", "NavSolution").append("SpecializationStateLL", "ACTIVATING")
                .append("TenantZoneKey", "_base-local").append("TenantZoneSpecializationKey", "_base-local-NavSolution"));
        // Clears the header cache, so the activation reads the header just saved.
        post("syslib/clearSpecializationsHeaderCache", header);
        // Runs the activation logic block on the detail, making NavSolution active for the tenant.
        post("logicblock/SpecializationSolutionDetail/SpecializationActivationLB", detail);
        // A menu page of the application, with its title.
        final String title = TestData.sql("SELECT uuid_generate_v1()::text");
        // Uses a fresh uuid as MenuTitle2, so the translation row below belongs to this run's
        // menu.
        post("data/Menus", new Document("MenuUniqueKey", "NavPage").append("MenuFamily", "NavFamily").append("MenuModule", "NavModule")
                .append("ApplicationName", "NavApp").append("SystemGroup", "NavFamily").append("Lifecycle", "base").append("MenuTitle2", title));
        // Translates the title id for en-US; the menus route shows this text as MenuTitle.
        post("data/TenantCoreTranslationTable", new Document("TranslationId", title).append("TranslationLanguage", "en-US")
                .append("TranslationValueCham", new Document("dataItemValue", "Nav Orders")));

        final String user = TestServer.logIn("navmenus", "nav-Pass").getString("AccessToken");
        // The user's role opens exactly one family.
        assertEquals(List.of("NavFamily"), data(TestServer.call(user, 200, "GET", "menus/families", null)).getList("AllowedFamilies", String.class));
        // Search=nav matches the translated title "Nav Orders"; each record is shown as its title
        // and application name.
        assertEquals(List.of("Nav Orders NavApp"), data(TestServer.call(user, 200, "GET", "menus?MenuFamily=NavFamily&Search=nav", null))
                .getList("records", Document.class).stream().map(menu -> menu.getString("MenuTitle") + " " + menu.getString("ApplicationName")).toList());
        // A bracket in the search is text to match, not a broken pattern.
        assertEquals(List.of(), data(TestServer.call(user, 200, "GET", "menus?MenuFamily=NavFamily&Search=nav%20(", null))
                .getList("records", Document.class));
    }

    @Test
    void aHeaderIsCopiedWithItsDetails() throws Exception {
        TestServer.start();
        // Defines a Header/Detail schema joining the header table CopyOrderHead and the detail
        // table CopyLine.
        TestData.table("CopyOrder", "Tenant", "Header/Detail", "CopyOrderNo", new Document("HeaderSchema", "CopyOrderHead")
                .append("DetailTables", List.of(new Document("DetailTable", "CopyLine"))).append("DetailTableArray", List.of("CopyLine"))
                .append("CommonFields", List.of()));
        TestData.table("CopyOrderHead", "Tenant", "Header", "CopyOrderNo", null);
        // nwHeaderId, typed Id, ties each line to its header row.
        TestData.table("CopyLine", "Tenant", "Detail", "nwHeaderId:Id,CopyLineNo", null);
        for (String app : List.of("CopyOrderHead", "CopyLine")) {
            post("data/Applications", new Document("ApplicationName", app + "App").append("TableSchema", app)
                    .append("ApplicationType", "Standard").append("SystemGroup", "System").append("Lifecycle", "base"));
        }
        final Document order = new Document("ApplicationName", "CopyOrderApp").append("TableSchema", "CopyOrder")
                .append("ApplicationType", "Header/Detail").append("HeaderApplication", "CopyOrderHeadApp")
                .append("SystemGroup", "System").append("Lifecycle", "base");
        // new Document(order) copies order before the next line appends DetailApplications, so
        // this application has no detail application.
        post("data/Applications", new Document(order).append("ApplicationName", "CopyNoDetailsApp"));
        post("data/Applications", order.append("DetailApplications", List.of(new Document("DetailApplication", "CopyLineApp"))));
        final String head = post("data/CopyOrderHead", new Document("CopyOrderNo", "1")).getString("nwId");
        post("data/CopyLine", new Document("nwHeaderId", head).append("CopyLineNo", "1"));
        post("data/CopyLine", new Document("nwHeaderId", head).append("CopyLineNo", "2"));

        // Copying through the application without detail applications is refused as not matching
        // the schema's detail table.
        assertEquals("DETAIL_TABLE_APP_MISMATCH", error(TestServer.call(400, "POST", "copy/CopyNoDetailsApp/" + head, "{}")));
        // Copying through the full application copies the header and both lines; the sort fixes
        // their order for the comparison.
        final String copy = post("copy/CopyOrderApp/" + head, new Document()).getString("nwId");
        assertEquals(List.of("1", "2"), records("CopyLine?nwHeaderId=" + copy + "&sort=CopyLineNo").stream()
                .map(line -> line.getString("CopyLineNo")).toList());
    }

    @Test
    void aReportsPdfIsListedReadAdjustedAndDeleted() throws Exception {
        TestServer.start();
        // Creates a finished report execution, which the attachment routes below work on.
        final String execution = post("data/ReportExecutions", new Document("ReportName", "EpReport")
                .append("ReportAppName", "EpReportApp").append("ReportExecutionStatus", "SUCCESS")).getString("nwId");
        final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a one-page PDF in memory with PDFBox.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        try (NwContext ctx = TestData.adminContext()) {
            // Uploads the file in-process; the commit makes the attachment visible to the server's
            // HTTP routes.
            AttachmentService.getService().uploadAttachment(ctx, new AttachmentCrossReference.Builder("ReportExecutions", execution,
                    "report.pdf").setFileSize(pdf.size()).build(), new ByteArrayInputStream(pdf.toByteArray()));
            ctx.commit();
        }
        final String path = "attachments/ReportExecutions/" + execution;
        assertEquals(List.of("report.pdf"), get(path).getList("records", Document.class).stream().map(f -> f.getString("FileName")).toList());
        // The stored size equals the number of bytes uploaded.
        assertEquals(pdf.size(), get(path + "/report.pdf").getList("records", Document.class).get(0).getInteger("Size"));
        // Fetches the content with a raw client because TestServer.send parses every body as JSON;
        // start() supplies the admin token.
        final String content = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(
                URI.create(URL + path + "/report.pdf/content")).header("Authorization", "Bearer " + TestServer.start()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Every PDF file begins with %PDF.
        assertTrue(content.startsWith("%PDF"), content);

        // The adjustment runs in the background; the reply gives only the new row's nwId.
        final String adjustment = post("report/printeradjustment", new Document("ReportExecutionId", execution)
                .append("ReportAdjustmentOffsetX", 10).append("ReportAdjustmentOffsetY", 5)).getString("nwId");
        // Polls up to 300 times at 200 ms each, about 60 seconds; on timeout the loop just ends
        // and the next assertion fails.
        for (int wait = 0; wait < 300 && !"SUCCESS".equals(TestData.sql("SELECT nwData->>'ReportAdjustmentStatus' FROM"
                + " tenant.reportprinteradjustments WHERE nwId::text = ?", adjustment)); wait++) {
            Thread.sleep(200);
        }
        // The adjusted report is attached to the adjustment under the same file name.
        assertEquals(List.of("report.pdf"), get("attachments/ReportPrinterAdjustments/" + adjustment).getList("records", Document.class)
                .stream().map(f -> f.getString("FileName")).toList());

        // Deleting the file leaves the execution with no attachments.
        TestServer.call(200, "DELETE", path + "/report.pdf", null);
        assertEquals(List.of(), get(path).getList("records", Document.class));
    }
}
