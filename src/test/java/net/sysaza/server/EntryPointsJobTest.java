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

    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }

    private static Document get(String path) throws Exception {
        return data(TestServer.call(200, "GET", path, null));
    }

    @Test
    void aLimitedTokenReachesOnlyThePasswordChange() throws Exception {
        TestServer.start();
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "j21new").append("Active", true)
                .append("Password", TestData.sql("SELECT nw_password_hash('Temp1234')")).append("RequiredPasswordChange", true)
                .append("DefaultZone", "local").append("DefaultLifecycle", "base").append("EmailAddress", "j21new@localhost")
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        final String limited = TestServer.logIn("j21new", "Temp1234").getString("AccessToken");
        assertEquals("TOKEN_VALIDATION_FAILED", error(TestServer.call(limited, 401, "GET", "data/Lifecycles?Lifecycle=base", null)));
        final String full = data(TestServer.call(limited, 200, "POST", "PasswordChange", "{\"Password\": \"J21-new-pass\"}"))
                .getString("AccessToken");
        assertEquals(1, data(TestServer.call(full, 200, "GET", "data/Lifecycles?Lifecycle=base", null)).getList("records", Document.class).size());
        assertEquals("false", TestData.sql("SELECT nwData->>'RequiredPasswordChange' FROM cloudauth.znwusers WHERE nwData->>'UserName' = 'j21new'"));
        TestServer.logIn("j21new", "J21-new-pass");
    }

    @Test
    void aTableIsDescribedWalkedDocumentedUpdatedAndCopied() throws Exception {
        TestServer.start();
        TestData.table("J21Tree", "Tenant", "Main", "J21Node,J21Parent", new Document("PrimaryField", "J21Node").append("ParentField", "J21Parent"));
        TestData.sql("DELETE FROM tenant.j21tree");
        post("data/J21Tree", new Document("J21Node", "root"));
        post("data/J21Tree", new Document("J21Node", "mid").append("J21Parent", "root"));
        final String leaf = post("data/J21Tree", new Document("J21Node", "leaf").append("J21Parent", "mid")).getString("nwId");
        assertEquals(List.of("leaf", "mid", "root"), get("tree/J21Tree/leaf").getList("records", Document.class).stream()
                .map(row -> row.getString("J21Node")).toList());
        assertEquals("J21Node", get("describe/J21Tree").getList("Fields", Document.class).get(0).getString("Field"));
        assertEquals("J21Node", get("dataitems/J21Node").getList("Synonyms", Document.class).get(0).getString("Label"));
        assertEquals(List.of("J21Node", "J21Parent"), get("dataitems?Field=J21Node&Field=J21Parent").keySet().stream().sorted().toList());
        final Document properties = get("openapi/J21Tree").get("properties", Document.class);
        assertEquals(List.of("string", true), List.of(properties.get("J21Node", Document.class).getString("type"),
                properties.get("nwId", Document.class).getBoolean("readOnly")));

        TestServer.call(200, "PUT", "data/J21Tree?nwId=" + leaf + "&_upsert=1", new Document("J21Parent", "root").toJson());
        post("data/Applications", new Document("ApplicationName", "J21TreeApp").append("TableSchema", "J21Tree")
                .append("ApplicationType", "Standard").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("FieldSelection", List.of(new Document("Field", "J21Node"))));
        final String copy = post("copy/J21TreeApp/" + leaf, new Document()).getString("nwId");
        assertEquals("root", get("data/J21Tree/" + copy).getString("J21Parent"));
        assertEquals(2, records("J21Tree?J21Node=leaf").size());

        TestData.table("J21Settings", "Tenant", "Main", "GlobalSetting:TrueFalse,J21Days:Number", null);
        post("data/J21Settings", new Document("GlobalSetting", true).append("J21Days", 5));
        assertEquals(5, get("settings/J21Settings?Type=GLOBAL").getInteger("J21Days"));
        assertEquals("MOD_SETTING_REQUEST_MISSING_TYPE", error(TestServer.call(400, "GET", "settings/J21Settings", null)));
        assertEquals(List.of(), get("menus/families").getList("AllowedFamilies", String.class));
        assertEquals(List.of(), get("menus?MenuFamily=System").getList("records", Document.class), "no family is active");

        // An application's generation runs through the generator into the server's generation store.
        final String job = post("syslib/appgen", new Document("nwId", TestData.sql("SELECT nwId::text FROM core.applications"
                + " WHERE nwData->>'ApplicationName' = 'J21TreeApp'"))).getString("JobId");
        try (NwContext ctx = TestData.adminContext()) {
            final BatchJobDetails done = BatchJobService.getService().waitForJobs(ctx, new BatchJobWaitConfiguration(Duration.ofSeconds(60))
                    .setPollInterval(Duration.ofMillis(200)).waitForJobsToEnd(List.of(job))).iterator().next();
            assertEquals("Success", done.getStatus(), done.getErrorMessage());
        }
        assertEquals("Active", TestData.sql("SELECT nwData->>'GenerationStatus' FROM core.applicationsgeneration"
                + " WHERE nwData->>'ApplicationName' = 'J21TreeApp'"));
        assertEquals("FAMILY_MISMATCH", error(TestServer.call(400, "POST", "syslib/workflowvalidation", new Document("TableSchema", "J21Tree")
                .append("SystemGroup", "J21Other").toJson())));
        assertEquals("NO_NWID_FOR_LOGICBLOCK_NAME", error(TestServer.call(400, "POST", "syslib/blockgen", "{\"LogicBlock\": \"J21None\"}")));
    }

    @Test
    void aRolesMenusListThePagesOfItsFamily() throws Exception {
        TestServer.start();
        // An application of the family, a permission that opens it, and a role with the family's menus.
        post("data/Applications", new Document("ApplicationName", "J26App").append("TableSchema", "Lifecycles")
                .append("ApplicationType", "Standard").append("SystemGroup", "J26Family").append("Lifecycle", "base"));
        post("syslib/permissions_reload", post("data/Permissions", new Document("Permission", "J26Menus").append("Active", true)
                .append("ApplicationSecurityForm", List.of(new Document("ApplicationName", "J26App")))));
        post("syslib/roles_reload", post("data/Roles", new Document("Role", "J26Menus").append("Active", true)
                .append("PermissionsList", List.of(new Document("Permission", "J26Menus")))
                .append("MenuRole", List.of(new Document("MenuFamily", "J26Family")))));
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "j26menus").append("Active", true)
                .append("Password", TestData.sql("SELECT nw_password_hash('j26-Pass')")).append("DefaultZone", "local")
                .append("DefaultLifecycle", "base").append("AssignedRoles", List.of(new Document("Role", "J26Menus"))));
        // The family's solution with its menu page, active for the tenant.
        TestData.sql("DELETE FROM cloud.specializationheader WHERE nwData->>'TenantZoneKey' = '_base-local'");
        TestData.sql("DELETE FROM cloud.specializationsolutiondetail WHERE nwData->>'TenantZoneKey' = '_base-local'");
        post("data/SolutionDefinitions", new Document("SolutionName", "J26Solution").append("SystemGroup", "System").append("Lifecycle", "base")
                .append("SolutionFamilySubTable", List.of(new Document("SolutionFamily", "J26Family")))
                .append("SolutionMenuPages", List.of(new Document("MenuPage", "J26Family"))));
        final Document header = post("data/SpecializationHeader", post("syslib/specheaderinit", new Document())
                .append("SpecializationZone", "local").append("TenantZoneKey", "_base-local"));
        final Document detail = post("data/SpecializationSolutionDetail", new Document("nwHeaderId", header.getString("nwId"))
                .append("SolutionsDefinitionsLookup", "J26Solution").append("SpecializationStateLL", "ACTIVATING")
                .append("TenantZoneKey", "_base-local").append("TenantZoneSpecializationKey", "_base-local-J26Solution"));
        post("syslib/clearSpecializationsHeaderCache", header);
        post("logicblock/SpecializationSolutionDetail/SpecializationActivationLB", detail);
        // A menu page of the application, with its title.
        final String title = TestData.sql("SELECT uuid_generate_v1()::text");
        post("data/Menus", new Document("MenuUniqueKey", "J26Page").append("MenuFamily", "J26Family").append("MenuModule", "J26Module")
                .append("ApplicationName", "J26App").append("SystemGroup", "J26Family").append("Lifecycle", "base").append("MenuTitle2", title));
        post("data/TenantCoreTranslationTable", new Document("TranslationId", title).append("TranslationLanguage", "en-US")
                .append("TranslationValueCham", new Document("dataItemValue", "J26 Orders")));

        final String user = TestServer.logIn("j26menus", "j26-Pass").getString("AccessToken");
        assertEquals(List.of("J26Family"), data(TestServer.call(user, 200, "GET", "menus/families", null)).getList("AllowedFamilies", String.class));
        assertEquals(List.of("J26 Orders J26App"), data(TestServer.call(user, 200, "GET", "menus?MenuFamily=J26Family&Search=j26", null))
                .getList("records", Document.class).stream().map(menu -> menu.getString("MenuTitle") + " " + menu.getString("ApplicationName")).toList());
        // A bracket in the search is text to match, not a broken pattern.
        assertEquals(List.of(), data(TestServer.call(user, 200, "GET", "menus?MenuFamily=J26Family&Search=j26%20(", null))
                .getList("records", Document.class));
    }

    @Test
    void aHeaderIsCopiedWithItsDetails() throws Exception {
        TestServer.start();
        TestData.table("J26Order", "Tenant", "Header/Detail", "J26OrderNo", new Document("HeaderSchema", "J26OrderHead")
                .append("DetailTables", List.of(new Document("DetailTable", "J26Line"))).append("DetailTableArray", List.of("J26Line"))
                .append("CommonFields", List.of()));
        TestData.table("J26OrderHead", "Tenant", "Header", "J26OrderNo", null);
        TestData.table("J26Line", "Tenant", "Detail", "nwHeaderId:Id,J26LineNo", null);
        for (String app : List.of("J26OrderHead", "J26Line")) {
            post("data/Applications", new Document("ApplicationName", app + "App").append("TableSchema", app)
                    .append("ApplicationType", "Standard").append("SystemGroup", "System").append("Lifecycle", "base"));
        }
        final Document order = new Document("ApplicationName", "J26OrderApp").append("TableSchema", "J26Order")
                .append("ApplicationType", "Header/Detail").append("HeaderApplication", "J26OrderHeadApp")
                .append("SystemGroup", "System").append("Lifecycle", "base");
        post("data/Applications", new Document(order).append("ApplicationName", "J26NoDetailsApp"));
        post("data/Applications", order.append("DetailApplications", List.of(new Document("DetailApplication", "J26LineApp"))));
        final String head = post("data/J26OrderHead", new Document("J26OrderNo", "1")).getString("nwId");
        post("data/J26Line", new Document("nwHeaderId", head).append("J26LineNo", "1"));
        post("data/J26Line", new Document("nwHeaderId", head).append("J26LineNo", "2"));

        assertEquals("DETAIL_TABLE_APP_MISMATCH", error(TestServer.call(400, "POST", "copy/J26NoDetailsApp/" + head, "{}")));
        final String copy = post("copy/J26OrderApp/" + head, new Document()).getString("nwId");
        assertEquals(List.of("1", "2"), records("J26Line?nwHeaderId=" + copy + "&sort=J26LineNo").stream()
                .map(line -> line.getString("J26LineNo")).toList());
    }

    @Test
    void aReportsPdfIsListedReadAdjustedAndDeleted() throws Exception {
        TestServer.start();
        final String execution = post("data/ReportExecutions", new Document("ReportName", "J21Report")
                .append("ReportAppName", "J21ReportApp").append("ReportExecutionStatus", "SUCCESS")).getString("nwId");
        final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        try (NwContext ctx = TestData.adminContext()) {
            AttachmentService.getService().uploadAttachment(ctx, new AttachmentCrossReference.Builder("ReportExecutions", execution,
                    "report.pdf").setFileSize(pdf.size()).build(), new ByteArrayInputStream(pdf.toByteArray()));
            ctx.commit();
        }
        final String path = "attachments/ReportExecutions/" + execution;
        assertEquals(List.of("report.pdf"), get(path).getList("records", Document.class).stream().map(f -> f.getString("FileName")).toList());
        assertEquals(pdf.size(), get(path + "/report.pdf").getList("records", Document.class).get(0).getInteger("Size"));
        final String content = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(
                URI.create(URL + path + "/report.pdf/content")).header("Authorization", "Bearer " + TestServer.start()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(content.startsWith("%PDF"), content);

        final String adjustment = post("report/printeradjustment", new Document("ReportExecutionId", execution)
                .append("ReportAdjustmentOffsetX", 10).append("ReportAdjustmentOffsetY", 5)).getString("nwId");
        for (int wait = 0; wait < 300 && !"SUCCESS".equals(TestData.sql("SELECT nwData->>'ReportAdjustmentStatus' FROM"
                + " tenant.reportprinteradjustments WHERE nwId::text = ?", adjustment)); wait++) {
            Thread.sleep(200);
        }
        assertEquals(List.of("report.pdf"), get("attachments/ReportPrinterAdjustments/" + adjustment).getList("records", Document.class)
                .stream().map(f -> f.getString("FileName")).toList());

        TestServer.call(200, "DELETE", path + "/report.pdf", null);
        assertEquals(List.of(), get(path).getList("records", Document.class));
    }
}
