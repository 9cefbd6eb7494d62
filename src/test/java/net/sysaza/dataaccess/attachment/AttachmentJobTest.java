/*
 * Each test runs against one server and one table, which store() prepares once before any test
 * runs. Records are created and read over HTTP, while attachments go through the shared service in
 * an admin context. The helpers build cross-references for a file or a link and upload text as a
 * stream. They also list an owning record's attachment names and read a file back as text. The
 * link cases rely on the lookup change that store() makes.
 */
package net.sysaza.dataaccess.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.utilities.exceptions.NwSysS3HandlerExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Attachments of records as the program keeps them: the file in the zone's S3 store (the in-process
 * stand-in) under tenant, table, record and name, and a cross-reference record in
 * AttachmentsCrossReference whose group id the owning record carries. Files are uploaded, read,
 * copied and deleted through the attachment service, as reports and messages do; the attachments of
 * deleted records are found and removed by the system library calls findorphanedattachments and
 * cleanattachments.
 */
class AttachmentJobTest {

    /**
     * Every helper and every cross-reference in both tests is keyed to this table.
     */
    private static final String TABLE = "AttachDocs";
    private static final AttachmentService SERVICE = AttachmentService.getService();

    @BeforeAll
    static void store() throws Exception {
        TestServer.start();
        // Creates the table whose records own the attachments.
        TestData.table(TABLE, "Tenant", "Main", "AttachDocName", null);
        // The tenant's link sub type, a key of the seeded lookup AttachmentSubTypes.
        final String subTypes = TestServer.records("Lookups?LookupName=AttachmentSubTypes").get(0).getString("nwId");
        TestServer.call(200, "PUT", "data/Lookups/" + subTypes, "{LookupKeys: [{LookupValue: 'Web'}]}");
        TestServer.call(200, "POST", "syslib/lookups", "{LookupName: 'AttachmentSubTypes'}");
    }

    @Test
    void uploadReadCopyAndDelete() throws Exception {
        // Two records, so the copy goes from one owning record to another.
        final String a = insert("a");
        final String b = insert("b");
        try (NwContext ctx = TestData.adminContext()) {
            upload(ctx, a, "note.txt", "hello");
            // The group id the record carries equals its own nwId.
            assertEquals(a, record(a).getString("AttachmentGroupId"), "the record carries its attachment group");
            assertEquals(List.of("note.txt"), names(ctx, a));
            assertEquals("hello", content(ctx, a, "note.txt"));

            // copyAttachment reports a real copy with true; the copy keeps the source's content
            // under the new name.
            assertEquals(true, SERVICE.copyAttachment(ctx, file(a, "note.txt"), file(b, "copy.txt")));
            assertEquals(List.of("copy.txt"), names(ctx, b));
            assertEquals("hello", content(ctx, b, "copy.txt"));

            // Deleting b's only attachment empties its listing, removes the stored file and clears
            // b's group id.
            SERVICE.deleteAttachment(ctx, file(b, "copy.txt"), true);
            assertEquals(List.of(), names(ctx, b));
            assertFalse(SERVICE.fileExists(ctx, file(b, "copy.txt")));
            assertNull(record(b).getString("AttachmentGroupId"), "the last attachment is gone");
        }
        // The record goes; its attachment is marked as an orphan, then removed with its file.
        TestServer.call(200, "DELETE", "data/" + TABLE + "/" + a, null);
        TestServer.call(200, "POST", "syslib/findorphanedattachments", "{}");
        // TestData.sql returns text, so a count is compared as "0".
        assertEquals("DeleteMark", TestData.sql("SELECT nwData->>'Status' FROM tenant.attachmentscrossreference WHERE nwData->>'OwningId' = ?", a));
        TestServer.call(200, "POST", "syslib/cleanattachments", "{}");
        assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.attachmentscrossreference WHERE nwData->>'OwningId' = ?", a));
        try (NwContext ctx = TestData.adminContext()) {
            assertFalse(SERVICE.fileExists(ctx, file(a, "note.txt")));
        }
    }

    @Test
    void refusedUploadsLinksAndCopies() throws Exception {
        final String a = insert("c");
        // A well-formed id that no inserted record has.
        final String none = "00000000-0000-0000-0000-000000000001";
        try (NwContext ctx = TestData.adminContext()) {
            // Empty text gives a file size of 0, which is refused before anything is stored.
            assertEquals(NwSysS3HandlerExceptions.ErrorCode.FILE_SIZE_IS_ZERO, code(() -> upload(ctx, a, "empty.txt", "")));
            // A file attachment with a null stream is refused as missing a required field.
            assertEquals(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, code(() -> SERVICE.uploadAttachment(ctx,
                    new AttachmentCrossReference.Builder(TABLE, a, "x.txt").setFileSize(1).build(), null)));
            assertEquals(NwSysDataAccessException.ErrorCode.INVALID_TABLE_TYPE_FOR_ATTACHMENT, code(() -> SERVICE.uploadAttachment(ctx,
                    new AttachmentCrossReference.Builder("znwUsers", a, "x.txt").setFileSize(1).build(), stream("x"))));
            // An attachment of a record that does not exist is refused and rolled back.
            assertEquals(NwSysDataAccessException.ErrorCode.ERROR_GETTING_RECORD, code(() -> upload(ctx, none, "x.txt", "x")));
            assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.attachmentscrossreference WHERE nwData->>'OwningId' = ?", none));

            // A link has a sub type of the lookup AttachmentSubTypes, and no content.
            SERVICE.uploadAttachment(ctx, link(a, "site", "Web"), null);
            assertEquals(List.of("site"), names(ctx, a));
            // A link has no stored content, so asking to download it is refused.
            assertEquals(AttachmentErrorCode.DOWNLOAD_EXTERNAL_ATTACHMENT, code(() -> SERVICE.downloadAttachment(ctx,
                    SERVICE.getDescriptor(ctx, TABLE, a, "site"))));
            assertEquals(AttachmentErrorCode.INVALID_SUB_TYPE, code(() -> SERVICE.uploadAttachment(ctx, link(a, "ftp", "Ftp"), null)));
            assertEquals(AttachmentErrorCode.INPUT_STREAM_NOT_EMPTY, code(() -> SERVICE.uploadAttachment(ctx, link(a, "x", "Web"), stream("x"))));

            // Nothing to copy: the same attachment, or one the record does not have.
            assertFalse(SERVICE.copyAttachment(ctx, file(a, "site"), file(a, "site")));
            assertFalse(SERVICE.copyAttachment(ctx, file(a, "none.txt"), file(a, "other.txt")));
        }
        // Without zones the purge job answers 400. The code is read from the first entry of
        // ErrorMessages.
        assertEquals("NO_ZONES_SPECIFIED_TO_DELETE_FROM", TestServer.call(400, "POST", "syslib/multizonedeleteattachment",
                "{AttachmentPurgeJobName: 'attach'}").getList("ErrorMessages", Document.class).get(0).getString("ErrorCode"));
    }

    /**
     * Asserts that the call throws NwAttachmentException and returns its code. The result is
     * Object because the expected codes come from three different enums.
     */
    private static Object code(Executable call) {
        return assertThrows(NwAttachmentException.class, call).getErrorCode();
    }

    /**
     * A file reference by table, owning id and name only.
     */
    private static AttachmentCrossReference file(String id, String name) {
        return new AttachmentCrossReference(TABLE, id, name);
    }

    /**
     * An external link to a fixed address, with the given sub type and no file size.
     */
    private static AttachmentCrossReference link(String id, String name, String subType) {
        return new AttachmentCrossReference.Builder(AttachmentType.EXTERNAL_LINK, TABLE, id, name).setExternalLink("https://example.com")
                .setAttachmentSubType(subType).build();
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file size is text.length(), which equals the byte count for the ASCII texts used here,
     * so "" gives 0.
     */
    private static void upload(NwContext ctx, String id, String name, String text) {
        SERVICE.uploadAttachment(ctx, new AttachmentCrossReference.Builder(TABLE, id, name).setFileSize(text.length()).build(), stream(text));
    }

    private static List<String> names(NwContext ctx, String id) {
        // Names come in the order the listing returns them.
        return SERVICE.getDescriptorListing(ctx, TABLE, id).stream().map(AttachmentCrossReference::getAttachmentName).toList();
    }

    private static String content(NwContext ctx, String id, String name) throws Exception {
        // The stream is closed after being read in full.
        try (InputStream in = SERVICE.downloadAttachment(ctx, TABLE, id, name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String insert(String name) throws Exception {
        // Inserts a record with the given name and returns the nwId from the response's Data.
        return TestServer.call(200, "POST", "data/" + TABLE, new Document("AttachDocName", name).toJson()).get("Data", Document.class).getString("nwId");
    }

    private static Document record(String id) throws Exception {
        return TestServer.call(200, "GET", "data/" + TABLE + "/" + id, null).get("Data", Document.class);
    }
}
