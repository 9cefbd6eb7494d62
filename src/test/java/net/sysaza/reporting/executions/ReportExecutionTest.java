/*
 * Runs report-builder reports end to end against a started test server and checks what they
 * produce. Setup creates a test table, sets the amount's precision and posts order rows and
 * currency rows, all tagged with this run's prefix. Each test stores a definition through report,
 * runs it through run, which inserts and submits an execution and waits for its batch job, and
 * reads the attachments back through outputs as CSV, HTML or PDF text. Other tests cover the
 * publish logic blocks, report-setting validation, currency formatting, the view-only SQL check
 * and an empty $nin filter.
 */
package net.sysaza.reporting.executions;

import static net.sysaza.server.TestServer.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.utilities.ViewSync;
import net.sysaza.nwdb.utilities.ViewSyncException;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A report builder report run as the program runs it: the execution is stored and queued as a
 * batch job on the async task service, which validates the definition, turns it into JRXML, fills
 * it from the database and attaches each export to the execution. The publish logic blocks copy an
 * execution's exports onto a publication; a report setting is checked by its table's validation
 * block as it is stored. The records go in over HTTP.
 */
class ReportExecutionTest {

    /**
     * "Rpt" plus the first eight characters of a random UUID; every order number, report name and
     * publication name starts with it, and each report filters on it with a like pattern, so rows
     * from other runs against the same database are never selected.
     */
    private static final String RUN = "Rpt" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void metadata() throws Exception {
        // The server has to be up before any of the data or HTTP calls below.
        TestServer.start();
        // RptPrice is filled below with currency documents that each hold a code, a value and a
        // decimals count.
        TestData.table("RptTestOrders", "Tenant", "Main", "RptOrderNumber,RptCustomer,RptAmount:Number,RptPrice:Currency", null);
        // Precision 2 with comma separation is what turns 1234.5 into "1,234.5" for en-US and
        // "1.234,5" for de-DE in the first test.
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "RptAmount")
                .append("DataItemType", "Number").append("Lifecycle", "base").append("DataPrecision", 2)
                .append("NumberCommaSeparated", true));
        // The orders' table is read again with the amount's precision.
        TestData.clearTableCache("RptTestOrders");
        // These two orders end in "-1" and "-2", so the pattern RUN + "-*" picks only them and
        // never the "C-" or "Y-" rows, which start RUN + "C" or RUN + "Y".
        TestServer.call(200, "POST", "data/RptTestOrders", new Document("RptOrderNumber", RUN + "-1").append("RptCustomer", "Ada")
                .append("RptAmount", 1234.5).toJson());
        TestServer.call(200, "POST", "data/RptTestOrders", new Document("RptOrderNumber", RUN + "-2").append("RptCustomer", "Bob")
                .append("RptAmount", 20).toJson());
        // The currency rows, which the reports of the other orders leave out, in currencies that the tenant holds.
        TestData.sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' IN ('USD', 'EUR')");
        // Each entry is split at fixed positions: "USD $" gives code "USD" (chars 0 to 2) and
        // symbol "$" (from char 4).
        for (String code : List.of("USD $", "EUR €")) {
            TestServer.post("data/CurrencyConfig", new Document("CurrencyCode", code.substring(0, 3)).append("CurrencyDecimals", 2)
                    .append("CurrencySymbol", code.substring(4)));
        }
        // Values are in minor units with 2 decimals, so 1234 shows as 12.34, 98765 as 987.65 and
        // -500 as 5.00 negative; every row has customer Cy, which amounts relies on.
        for (Object[] row : new Object[][] {{"1", "USD", 1234}, {"2", "USD", 98765}, {"3", "EUR", -500}}) {
            TestServer.call(200, "POST", "data/RptTestOrders", new Document("RptOrderNumber", RUN + "C-" + row[0]).append("RptCustomer", "Cy")
                    .append("RptPrice", new Document("CurrencyCode", row[1]).append("CurrencyValue", row[2]).append("CurrencyDecimals", 2)).toJson());
        }
    }

    @Test
    void runsAReportIntoItsAttachmentsPerLocale() throws Exception {
        final String name = report("Ok", "RptAmount");
        // Two locales give one file per locale for each of the five formats.
        final Document execution = run(name, List.of("en-US", "de-DE"), false);
        assertEquals("SUCCESS", execution.getString("ReportExecutionStatus"));

        final Map<String, byte[]> outputs = outputs(execution.getString("nwId"));
        // The expected keys are sorted because outputs returns a TreeMap, so "_de-DE" names come
        // before "_en-US" ones for each format.
        assertEquals(List.of("csv", "docx", "html", "pdf", "xlsx").stream().flatMap(type -> List.of(
                name + "_de-DE." + type, name + "_en-US." + type).stream()).sorted().toList(), List.copyOf(outputs.keySet()));
        // The grouped amount contains a comma and so is quoted in the CSV; 20 has no decimals and
        // stays bare.
        assertEquals(RUN + "-1,Ada,\"1,234.5\"\n" + RUN + "-2,Bob,20\n", new String(outputs.get(name + "_en-US.csv"), StandardCharsets.UTF_8));
        // The de-DE grouping uses a dot and the decimal a comma, so the value still holds a comma
        // and is still quoted.
        assertEquals(RUN + "-1,Ada,\"1.234,5\"\n" + RUN + "-2,Bob,20\n", new String(outputs.get(name + "_de-DE.csv"), StandardCharsets.UTF_8));
        final String html = new String(outputs.get(name + "_en-US.html"), StandardCharsets.UTF_8);
        // Matching ">" and "</span>" around the text checks whole cell contents rather than
        // substrings of other cells.
        assertTrue(html.contains(">" + RUN + "-2</span>") && html.contains(">1,234.5</span>"), html);
        try (PDDocument pdf = PDDocument.load(outputs.get(name + "_de-DE.pdf"))) {
            final String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains(RUN + "-1") && text.contains("Ada") && text.contains("1.234,5"), text);
        }
    }

    @Test
    void failsOnAnInvalidDefinitionOrAFailingReport() throws Exception {
        // The definition lacks nwQueryObject, which the version 3 schema requires.
        final String invalidName = report("Invalid", null);
        // Passing true makes run assert that the batch job itself ended in error.
        final Document invalid = run(invalidName, List.of("en-US"), true);
        assertEquals("FAILURE", invalid.getString("ReportExecutionStatus"));
        assertEquals("RB-00000: " + invalidName, invalid.getString("ReportExecutionErrors"));
        // A failed execution leaves no attachments at all.
        assertEquals(Map.of(), outputs(invalid.getString("nwId")));

        // The detail shows a field that the report does not select: the design does not compile.
        final Document failing = run(report("Failing", "RptMissing"), List.of("en-US"), true);
        assertEquals("FAILURE", failing.getString("ReportExecutionStatus"));
        // The design error names the field with a "t0_" prefix, and the report error carries it
        // after "Caused by:".
        assertTrue(failing.getString("ReportExecutionErrors").startsWith("RPT-00546: " + RUN + "Failing Caused by: Report design not valid")
                && failing.getString("ReportExecutionErrors").contains("Field not found : t0_RptMissing"), failing.toJson());
        // The compile failure also leaves no attachments behind.
        assertEquals(Map.of(), outputs(failing.getString("nwId")));
    }

    @Test
    void publishesAnExecutionAndOverwritesThePublication() throws Exception {
        final String report = report("Pub", "RptAmount");
        final String first = run(report, List.of("en-US"), false).getString("nwId");
        final String name = RUN + " Sales";
        // The publish block reports success as an empty ErrorMessages list.
        assertEquals(List.of(), TestServer.call(200, "POST", "logicblock/ReportPublishRequestNew/ReportPublishRequestNewLb",
                new Document("ReportPublishName", name).append("ReportExecutionId", first).append("ReportPublishDescription", "First")
                        .toJson()).getList("ErrorMessages", Document.class));
        // The space in the publication name is URL-encoded as %20 in the query string.
        final Document published = records("ReportPublishContent?ReportPublishName=" + RUN + "%20Sales").get(0);
        // The publication records the report, the execution, the description and the user the HTTP
        // call ran as.
        assertEquals(List.of(report, first, "First", "admin"), List.of(published.getString("ReportName"),
                published.getString("ReportExecutionId"), published.getString("ReportPublishDescription"),
                published.getString("ReportPublishedBy")));
        // Publication attachments take the publication's name, not the report's; with one locale
        // the formats are already in alphabetical order, which matches the TreeMap's key order.
        final List<String> files = List.of("csv", "docx", "html", "pdf", "xlsx").stream().map(type -> name + "_en-US." + type).toList();
        assertEquals(files, List.copyOf(outputs("ReportPublishContent", published.getString("nwId")).keySet()));

        // Over the same publication, the outputs of a later execution; the description is kept.
        final String second = run(report, List.of("en-US"), false).getString("nwId");
        // The overwrite names its target by the publication's nwId, and the flag keeps its stored
        // description instead of taking a new one.
        TestServer.call(200, "POST", "logicblock/ReportPublishRequestOverwrite/ReportPublishRequestOverwriteLb",
                new Document("ReportPublishNameTL", published.getString("nwId")).append("ReportExecutionId", second)
                        .append("ReportPublishUseExistingDescription", true).toJson());
        final Document overwritten = records("ReportPublishContent?ReportPublishName=" + RUN + "%20Sales").get(0);
        assertEquals(List.of(second, "First"), List.of(overwritten.getString("ReportExecutionId"),
                overwritten.getString("ReportPublishDescription")));
        // The same five names after the overwrite show that the files were replaced, not added
        // beside the first execution's.
        assertEquals(files, List.copyOf(outputs("ReportPublishContent", published.getString("nwId")).keySet()));
    }

    @Test
    void aReportSettingWithTwoFormatsForOneSelectorIsRefused() throws Exception {
        final Document total = new Document("ReportSection", "ALL").append("ContentItemSelector", "TOTAL").append("BoldReportStyling", "APPLY");
        // A single entry for the TOTAL selector is accepted.
        TestServer.post("data/ReportSettings", new Document("ReportSettingName", RUN + "Ok").append("ReportContentFormats", List.of(total)));
        // The same section-and-selector entry twice is refused with status 400 and this error
        // code.
        assertEquals("REPORT_SETTING_TABLE_UPDATE_INCORRECT_FORMATTING_RECORD", TestServer.error(TestServer.call(400, "POST", "data/ReportSettings", new Document("ReportSettingName",
                RUN + "Twice").append("ReportContentFormats", List.of(total, total)).toJson())));
        // The refused setting was not stored.
        assertEquals(List.of(), records("ReportSettings?ReportSettingName=" + RUN + "Twice"));
    }

    @Test
    void showsTheAmountsOfACurrencyField() throws Exception {
        // With no report setting, the code follows the amount and a negative amount is put in
        // parentheses: -500 in EUR becomes "(5.00 EUR)".
        assertEquals("[12.34 USD, 987.65 USD, (5.00 EUR)]", amounts(run(report("Cur", "RptPrice", "C-"), List.of("en-US"), false)));
    }

    @Test
    void showsCurrencyAmountsAsTheReportSettingsCurrencyOptionsAsk() throws Exception {
        final String name = report("CurSet", "RptPrice", "C-");
        // The setting is tied to the report by giving it the report's own name.
        TestServer.post("data/ReportSettings", new Document("ReportSettingName", name).append("ReportNameTextTL", name)
                .append("ReportSettingCurrencyOptions", List.of("hideCurrencyCode", "displayCurrencySymbol", "Minus")));
        // The options hide the code, show the symbol before the amount and mark a negative amount
        // with a leading minus, as in "-€5.00".
        assertEquals("[$12.34, $987.65, -€5.00]", amounts(run(name, List.of("en-US"), false)));
    }

    @Test
    void keepsTheDecimalsOfACurrencyShownAfterOneWithout() throws Exception {
        // The JPY row is cleared before it is posted so that only this test's zero-decimal config
        // exists for that code.
        TestData.sql("DELETE FROM tenant.currencyconfig WHERE nwData->>'CurrencyCode' = 'JPY'");
        TestServer.post("data/CurrencyConfig", new Document("CurrencyCode", "JPY").append("CurrencyDecimals", 0).append("CurrencySymbol", "¥"));
        // Y-1 sorts before Y-2, so the zero-decimal JPY amount is printed before the two-decimal
        // USD one.
        for (Object[] row : new Object[][] {{"1", "JPY", 500, 0}, {"2", "USD", 1234, 2}}) {
            TestServer.call(200, "POST", "data/RptTestOrders", new Document("RptOrderNumber", RUN + "Y-" + row[0]).append("RptCustomer", "Cy")
                    .append("RptPrice", new Document("CurrencyCode", row[1]).append("CurrencyValue", row[2]).append("CurrencyDecimals", row[3])).toJson());
        }
        // 1234 with 2 decimals still shows as 12.34 after a currency shown with no decimals.
        assertEquals("[500 JPY, 12.34 USD]", amounts(run(report("CurZero", "RptPrice", "Y-"), List.of("en-US"), false), "Y-"));
    }

    @Test
    void aQueryOfATableInsteadOfItsViewIsRefused() throws Exception {
        // Each spelling names the base table: unquoted, with the table quoted, with the schema
        // quoted, and with an upper-case schema; each has to be refused.
        for (String table : List.of("tenant.rpttestorders", "tenant.\"rpttestorders\"", "\"tenant\".rpttestorders", "TENANT.rpttestorders")) {
            assertThrows(ViewSyncException.class, () -> ViewSync.enforceOnlyQueriesOnViews("SELECT * FROM " + table, "tenant", "core"), table);
        }
        // The base view of the same table passes without an exception.
        ViewSync.enforceOnlyQueriesOnViews("SELECT * FROM tenant.\"_v_base_rpttestorders\"", "tenant", "core");
    }

    @Test
    void anEmptyNotInListExcludesNoRow() throws Exception {
        // The extra term is put inside nwFilter after the like condition, giving RptCustomer:
        // {$nin: []}.
        final String name = report("Nin", "RptAmount", "-", ", RptCustomer: {$nin: []}");
        final Document execution = run(name, List.of("en-US"), false);
        // Both orders are still in the CSV, in the same form as in the first test.
        assertEquals(RUN + "-1,Ada,\"1,234.5\"\n" + RUN + "-2,Bob,20\n",
                new String(outputs(execution.getString("nwId")).get(name + "_en-US.csv"), StandardCharsets.UTF_8));
    }

    private static String amounts(Document execution) throws Exception {
        // "C-" selects the three currency rows posted in setup.
        return amounts(execution, "C-");
    }

    /** The amounts that the PDF of a successful execution over the currency rows of the infix shows, in its rows' order. */
    private static String amounts(Document execution, String infix) throws Exception {
        // On failure the execution's JSON becomes the assertion message.
        assertEquals("SUCCESS", execution.getString("ReportExecutionStatus"), execution.toJson());
        // The PDF is named after the report's name plus "_en-US.pdf".
        try (PDDocument pdf = PDDocument.load(outputs(execution.getString("nwId")).get(execution.getString("ReportName") + "_en-US.pdf"))) {
            // Only the data rows start with RUN + infix; since every currency row's customer is
            // Cy, the text after "Cy " is the amount column, and the list's toString gives "[a, b,
            // c]".
            return new PDFTextStripper().getText(pdf).lines().filter(line -> line.startsWith(RUN + infix))
                    .map(line -> line.substring(line.indexOf("Cy ") + 3)).toList().toString();
        }
    }

    private static String report(String suffix, String third) throws Exception {
        // Infix "-" selects just the two plain orders, -1 and -2.
        return report(suffix, third, "-");
    }

    private static String report(String suffix, String third, String infix) throws Exception {
        return report(suffix, third, infix, "");
    }

    /**
     * Stores a report over this run's orders (number, customer and the field shown third) and
     * returns its name; with no third field the definition has no query object. The orders are
     * those whose number starts with this run's name and the given infix, and that the further
     * filter terms (each after a comma) match.
     */
    private static String report(String suffix, String third, String infix, String filter) throws Exception {
        final String name = RUN + suffix;
        // The query selects only RptOrderNumber, keeps orders whose number is like RUN + infix
        // followed by the * wildcard, and sorts them ascending by number; the detail places
        // number, customer and the third field at x 0, 200 and 300.
        final Document json = Document.parse("{version: 3, page: {width: 612, height: 792}, fields: ["
                + "{name: 'RptOrderNumber', table: 'RptTestOrders'}, {name: 'RptCustomer', table: 'RptTestOrders'},"
                + " {name: 'RptAmount', table: 'RptTestOrders'}" + ("RptPrice".equals(third) ? ", {name: 'RptPrice', table: 'RptTestOrders'}" : "")
                + "], nwQueryObject: {dataShape: {type: 'NW_TABLE', name: 'RptTestOrders',"
                + " fieldList: [{fieldName: 'RptOrderNumber', dataShapeId: 'RptTestOrders'}]},"
                + " nwFilter: {RptOrderNumber: {$like: '" + RUN + infix + "*'}" + filter + "}, nwSort: [{field: 'RptOrderNumber', order: 'ASC'}]},"
                + " detail: {height: 20, content: [{type: 'field', reference: 'RptOrderNumber', table: 'RptTestOrders', width: 200},"
                + " {type: 'field', reference: 'RptCustomer', table: 'RptTestOrders', x: 200, width: 100},"
                + " {type: 'field', reference: '" + third + "', table: 'RptTestOrders', x: 300, width: 100}]}}");
        // Dropping nwQueryObject is what makes the definition invalid under the version 3 schema.
        if (third == null) {
            json.remove("nwQueryObject");
        }
        // The definition is stored over HTTP with the base lifecycle, and its name is what run
        // looks up.
        TestServer.call(200, "POST", "data/Reports", new Document("ReportName", name).append("Lifecycle", "base")
                .append("ReportJson", json).toJson());
        return name;
    }

    /**
     * Inserts and submits an execution as the logic blocks' executeReport does, waits for its batch
     * job and returns the execution record as the API reads it.
     */
    private static Document run(String name, List<String> locales, boolean fails) throws Exception {
        final String executionId;
        final String jobId;
        // The admin context is closed when the try block ends, after the wait has finished.
        try (NwContext nwCtx = new NwUserContextBuilder("admin").build()) {
            // The request document carries the report's name and its locales under
            // ReportParameters, is turned into a builder and built, then inserted as an execution.
            final ReportExecutionBase execution = ReportExecutionBase.insertReportExecution(nwCtx,
                    NwDataUtils.documentToObject(ReportExecRequestBuilder.class, new Document("ReportName", name)
                            .append("ReportParameters", new Document("ReportLocales", locales))).build());
            execution.submitAsyncJob(nwCtx);
            // The insert and the submission are committed before the wait, and the execution and
            // job ids are read after the commit.
            nwCtx.commit();
            executionId = execution.getReportExecutionId();
            jobId = execution.getBatchJobId();
            // Waits at most 90 seconds for this one job to end, polling every 250 ms; the first
            // element returned is that job.
            final BatchJobDetails job = BatchJobService.getService().waitForJobs(nwCtx, new BatchJobWaitConfiguration(
                    Duration.ofSeconds(90)).waitForJobsToEnd(List.of(jobId)).setPollInterval(Duration.ofMillis(250))).iterator().next();
            // The job's error state has to match what the caller expects, with the job's own error
            // message shown on a mismatch.
            assertEquals(fails, job.isError(), job.getErrorMessage());
        }
        // The record is read back over HTTP so its fields are those the API returns under Data.
        return TestServer.call(200, "GET", "data/ReportExecutions/" + executionId, null).get("Data", Document.class);
    }

    /** The attachments of an execution by name, with their contents. */
    private static Map<String, byte[]> outputs(String executionId) throws Exception {
        // Executions keep their outputs under the ReportExecutions table.
        return outputs("ReportExecutions", executionId);
    }

    /** The attachments of a record by name, with their contents. */
    private static Map<String, byte[]> outputs(String table, String id) throws Exception {
        // A TreeMap keeps the names sorted, which the key-list comparisons in the tests depend on.
        final Map<String, byte[]> outputs = new TreeMap<>();
        try (NwContext nwCtx = new NwUserContextBuilder("admin").build()) {
            // Each listed attachment is downloaded in full; a later attachment with the same name
            // would replace the earlier one in the map.
            for (AttachmentCrossReference output : AttachmentService.getService().getDescriptorListing(nwCtx, table, id)) {
                try (InputStream in = AttachmentService.getService().downloadAttachment(nwCtx, output)) {
                    outputs.put(output.getAttachmentName(), in.readAllBytes());
                }
            }
        }
        return outputs;
    }
}
