/*
 * Drives the internal email-notice PATCH endpoint and MessageFramework.queueMessage, then reads
 * the stored message records back with SQL to check their audit fields. One-time setup starts the
 * test server and stores a bounce business event, one shared template and four message
 * definitions, all named with a per-run suffix; later tests add definitions the same way. Helpers
 * build notice bodies, seed records with two recipients and turn each recipient entry into a
 * "status information" string for comparison. Tests that expect mail to go out first delete the
 * zone's tenant config row, which switches outbound mail back on.
 */
package net.sysaza.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Email notices (/v1/internal/EmailNotification) update the audit of the message record they name;
 * a bounce raises the business event of its message definition, whose messages are queued,
 * processed, stored and handed to the email sender.
 */
class EmailNotificationTest {

    /**
     * Base-36 clock value appended to every definition, event, template and email id, so rows left
     * in the database by earlier runs do not match this run's queries.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * The Sent definition names this event as its bounce event, and the Notice definition is
     * triggered by it, which links a bounce on one record to a new message.
     */
    private static final String BOUNCED = "Bounced" + RUN;

    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        // The event's single payload entry "Bounce" is backed by the EmailNotificationPayload
        // table; its ENPRecipientEmail field is what the template title's placeholder reads.
        TestData.put("core", "BusinessEventDefinitions", "BusinessEventName", new Document("BusinessEventName", BOUNCED)
                .append("Lifecycle", "base").append("BusinessEventPayloadEntries", List.of(new Document("PayloadEntryName", "Bounce")
                        .append("PayloadEntryTable", "EmailNotificationPayload"))));
        // Every definition in this class points at this one template, so each message title is
        // "Bounced: " plus the payload's recipient email and each body is "Undelivered".
        TestData.put("tenant", "MessageTemplates", "MessageTemplateName", new Document("MessageTemplateName", "Template" + RUN)
                .append("SystemGroup", "System").append("ProductModule", "System").append("MessageTemplateContent",
                        List.of(new Document("MessageTitle", "Bounced: {*ENPRecipientEmail*}").append("MessageBody", "Undelivered")
                                .append("MessageTransport", "Email").append("MessageSendFromType", "Email"))));
        // Its own business event has no definition; only its bounce event matters, because the
        // seeded records belong to this definition.
        definition("Sent", true, "None" + RUN, new Document("MessageDefBounceBusinessEvent", BOUNCED));
        definition("Notice", true, BOUNCED, new Document("MessageRulesSendTo", List.of(rule("postmaster@example.com"))));
        // Inactive, so queueing it in the third test must store no record.
        definition("Inactive", false, "None" + RUN, new Document("MessageRulesSendTo", List.of(rule("a@example.com"))));
        // No "To" address is found in an empty payload, so the message goes to the internal address alone.
        definition("Fallback", true, "None" + RUN, new Document("MessageRulesSendTo", List.of(rule(null)
                .append("MessageFilterSourceField", "Email"))).append("MessageRulesNotifyOnNoRecipients", List.of(rule("ops@example.com")))
                .append("MessageRulesEmailCC", List.of(rule("cc@example.com"))));
    }

    @Test
    void aBounceUpdatesItsRecordAndSendsTheMessageOfItsEvent() throws Exception {
        // Both recipients start as Sent, so only the bounced address can change.
        record("mail-" + RUN, "Sent", "Sent");
        // The tenant's outbound mail is off in this zone: messages are processed but not sent.
        TestData.put("cloud", "TenantConfig", "TenantConfigZone", new Document("TenantConfigZone", "local").append("OutboundMail", "Off"));
        try {
            notice(204, notice("Bounce", "mail-" + RUN).append("bounce", new Document("bounceType", "Permanent")
                    .append("bounceSubType", "General").append("bouncedRecipients", List.of(new Document("emailAddress", "a@example.com")
                            .append("diagnosticCode", "550 unknown user")))));
        } finally {
            // Runs even when the notice fails, so the Off setting cannot leak into later tests.
            outboundMailOn();
        }
        final Document bounced = records("MessageEmailId", "mail-" + RUN).get(0);
        assertEquals("Bounced", bounced.getString("MessageAuditStatus"));
        assertEquals(List.of("Bounced 550 unknown user", "Sent null"), audits(bounced));

        // Exactly one message results from the raised event; it goes to the Notice rule's address,
        // takes its source table from the event's payload entry and fills the title with the
        // bounced address. Because outbound mail is off, both the message and its content are
        // Skipped.
        final List<Document> sent = records("MessageDefName", "Notice" + RUN);
        assertEquals(1, sent.size());
        final Document message = sent.get(0);
        final Document content = message.getList("MessageContent", Document.class).get(0);
        assertEquals(List.of("Skipped", "postmaster@example.com", "EmailNotificationPayload", "Bounced: a@example.com", "Skipped"),
                List.of(message.getString("MessageAuditStatus"), message.getString("MessageAuditToText"),
                        message.getString("MessageSourceTable"), content.getString("MessageTitle"), content.getString("MessageAuditStatus")));
        // The stored error text is the US-English wording of OUTBOUND_MAIL_OFF.
        assertEquals(MessageErrorCode.OUTBOUND_MAIL_OFF.getErrorMessage(Locale.US), message.getString("MessageError"));
    }

    @Test
    void deliveriesAndComplaintsSetTheAuditStatus() throws Exception {
        final String id = "mail2-" + RUN;
        // a is Sent and b is already Bounced before any notice arrives.
        record(id, "Sent", "Bounced");
        // A delivery changes only the recipients still Sent; the record takes the highest status.
        notice(204, notice("Delivery", id).append("delivery", new Document("recipients", List.of("a@example.com", "b@example.com"))
                .append("smtpResponse", "250 ok")));
        assertEquals(List.of("Delivered 250 ok", "Bounced null"), audits(stored(id, "Bounced")));
        // A transient general bounce is an automatic reply; a complaint of "not-spam" is none.
        notice(204, notice("Bounce", id).append("bounce", new Document("bounceType", "Transient").append("bounceSubType", "General")
                .append("bouncedRecipients", List.of(new Document("emailAddress", "b@example.com")))));
        // b moves from Bounced to Delivered with "Out of office", and the record drops from
        // Bounced to Delivered, so the record status is recomputed from its recipients rather than
        // only raised.
        assertEquals(List.of("Delivered 250 ok", "Delivered Out of office"), audits(stored(id, "Delivered")));
        // A "not-spam" complaint leaves a Delivered but still writes the complaint type as its
        // information.
        notice(204, complaint(id, "a@example.com", "not-spam"));
        assertEquals("Delivered complaintType = not-spam", audits(stored(id, "Delivered")).get(0));
        // An "abuse" complaint sets a to ComplaintReceived, and the record takes that status.
        notice(204, complaint(id, "a@example.com", "abuse"));
        assertEquals("ComplaintReceived complaintType = abuse", audits(stored(id, "ComplaintReceived")).get(0));

        // Each case expects HTTP 400 with this code: a blank nwUser, an unknown notice type, and a
        // complaint naming an email id that has no record.
        assertEquals("MESSAGE_RECORD_FETCH_INFORMATION_MISSING", error(notice("Delivery", id).append("nwUser", "")));
        assertEquals("UNKNOWN_EMAIL_NOTIFICATION_TYPE", error(notice("Open", id)));
        assertEquals("MESSAGE_RECORD_NOT_FOUND", error(complaint("none-" + RUN, "a@example.com", "abuse")));
    }

    @Test
    void aQueuedMessageIsProcessedAndHandedToTheSender() throws Exception {
        outboundMailOn();
        // Empty payload: no source table and no entries, so no recipient address can be read from
        // it.
        final MessagePayload payload = new MessagePayload(null, Map.of(), Map.of());
        try (NwUserContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local").build()) {
            // Queueing an inactive definition returns without an exception and stores nothing.
            MessageFramework.queueMessage(ctx, new MessageQueueRequest("Inactive" + RUN, payload));
            assertEquals(List.of(), records("MessageDefName", "Inactive" + RUN));
            // A name with no definition throws instead, carrying
            // ERROR_MESSAGE_DEFINITION_DOES_NOT_EXIST.
            assertEquals(MessageErrorCode.ERROR_MESSAGE_DEFINITION_DOES_NOT_EXIST, assertThrows(MessageRuntimeException.class,
                    () -> MessageFramework.queueMessage(ctx, new MessageQueueRequest("None" + RUN, payload))).getErrorCode());
            // Without outbound mail turned off the email goes to the zone's mail server (SES, whose
            // stand-in keeps each message as a file named by its id).
            MessageFramework.queueMessage(ctx, new MessageQueueRequest("Fallback" + RUN, payload));
        }
        // With no address found, only the notify-on-no-recipients address is used; the CC rule's
        // address does not appear either, so the CC text is empty.
        final Document sent = records("MessageDefName", "Fallback" + RUN).get(0);
        assertEquals(List.of("Sent", "ops@example.com", ""), List.of(sent.getString("MessageAuditStatus"),
                sent.getString("MessageAuditToText"), sent.getString("MessageAuditCCText")));
        // The sent mail is read back as an .eml file named by the record's MessageEmailId, and its
        // To header and body are checked.
        final String mail = Files.readString(Path.of("target/stand-ins/ses", sent.getString("MessageEmailId") + ".eml"));
        assertTrue(mail.contains("To: ops@example.com") && mail.contains("Undelivered"), mail);
    }

    @Test
    void aPayloadValueHoldingTheDataItemOpenerIsInsertedAsItIs() throws Exception {
        outboundMailOn();
        // Defined here rather than in setup because only this test uses it.
        definition("Payload", true, "None" + RUN, new Document("MessageRulesSendTo", List.of(rule("postmaster@example.com"))));
        // The value contains the "{*" opener; the title shows it unchanged, so an inserted value
        // is not scanned again for placeholders.
        final MessagePayload payload = new MessagePayload("EmailNotificationPayload", Map.of("EmailNotificationPayload", "EmailNotificationPayload"),
                Map.of("EmailNotificationPayload", new Document("ENPRecipientEmail", "a{*b@example.com")));
        try (NwUserContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local").build()) {
            MessageFramework.queueMessage(ctx, new MessageQueueRequest("Payload" + RUN, payload));
        }
        final Document sent = records("MessageDefName", "Payload" + RUN).get(0);
        assertEquals(List.of("Sent", "Bounced: a{*b@example.com"), List.of(sent.getString("MessageAuditStatus"),
                sent.getList("MessageContent", Document.class).get(0).getString("MessageTitle")));
    }

    @Test
    void aPayloadEntryWithoutARecordReadsAsAnEmptyOne() throws Exception {
        outboundMailOn();
        definition("Empty", true, "None" + RUN, new Document("MessageRulesSendTo", List.of(rule("postmaster@example.com"))));
        // A business event's entry given as null keeps its table name but has no record.
        final Map<String, Document> entries = new HashMap<>();
        // A HashMap is needed because Map.of rejects null values.
        entries.put("EmailNotificationPayload", null);
        try (NwUserContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local").build()) {
            MessageFramework.queueMessage(ctx, new MessageQueueRequest("Empty" + RUN, new MessagePayload("EmailNotificationPayload",
                    Map.of("EmailNotificationPayload", "EmailNotificationPayload"), entries)));
        }
        // The placeholder reads an empty value, leaving just the prefix "Bounced: ".
        assertEquals("Bounced: ", records("MessageDefName", "Empty" + RUN).get(0).getList("MessageContent", Document.class).get(0)
                .getString("MessageTitle"));
    }

    private static void outboundMailOn() throws Exception {
        // With no TenantConfig row for _base in zone local, outbound mail counts as on; the first
        // test creates that row to turn it off.
        TestData.sql("DELETE FROM cloud.tenantconfig WHERE nwTenantStripe = '_base' AND nwData->>'TenantConfigZone' = 'local'");
    }

    /**
     * One send rule at priority 1 in Email format; a null email is used together with a source
     * field, as in the Fallback definition.
     */
    private static Document rule(String email) {
        return new Document("MessageRulePriority", 1).append("MessageParticipantFormat", "Email").append("MessageParticipantEmail", email);
    }

    /**
     * Fields from `more` are merged last with putAll, so they add rules or replace any base field
     * of the same name.
     */
    private static void definition(String name, boolean active, String event, Document more) throws Exception {
        final Document definition = new Document("MessageDefName", name + RUN).append("MessageIsActive", active)
                .append("MessageTemplateSelector", "TemplateReference").append("MessageTemplateRef", "Template" + RUN)
                .append("BusinessEventTextTL", event).append("SystemGroup", "System").append("ProductModule", "System");
        definition.putAll(more);
        TestData.put("tenant", "MessageDefinition", "MessageDefName", definition);
    }

    /** A record of the definition "Sent" that an email of the given id went to a@ and b@ with. */
    private static void record(String emailId, String statusA, String statusB) throws Exception {
        // The record status is Sent whatever the two recipient statuses are; notices then
        // recompute it.
        TestData.put("tenant", "MessageRecords", "MessageEmailId", new Document("MessageEmailId", emailId).append("MessageDefName", "Sent" + RUN)
                .append("MessageAuditStatus", "Sent").append("MessageAuditToList", List.of(
                        new Document("MessageAuditTo", "a@example.com").append("MessageTransport", "Email").append("MessageAuditStatus", statusA),
                        new Document("MessageAuditTo", "b@example.com").append("MessageTransport", "Email").append("MessageAuditStatus", statusB))));
    }

    /** The message records whose field has the value, as stored. */
    private static List<Document> records(String field, String value) throws Exception {
        // nwData->>? compares the field as text; each row's JSON text is parsed back into a
        // Document.
        return TestData.rows("SELECT nwData::text FROM tenant.messagerecords WHERE nwData->>? = ?", field, value).stream()
                .map(Document::parse).toList();
    }

    private static Document stored(String emailId, String status) throws Exception {
        // Reads the first matching record and fails unless its overall status is the expected one.
        final Document record = records("MessageEmailId", emailId).get(0);
        assertEquals(status, record.getString("MessageAuditStatus"));
        return record;
    }

    /**
     * String concatenation turns a missing information field into "null", hence expected values
     * like "Sent null".
     */
    private static List<String> audits(Document record) {
        return record.getList("MessageAuditToList", Document.class).stream()
                .map(to -> to.getString("MessageAuditStatus") + " " + to.getString("MessageAuditInformation")).toList();
    }

    private static Document notice(String type, String emailId) {
        // mail.messageId is matched against a record's MessageEmailId; nwTenant, nwZone and nwUser
        // in the body select the context the notice runs in.
        return new Document("notificationType", type).append("mail", new Document("messageId", emailId))
                .append("nwTenant", "_base").append("nwZone", "local").append("nwUser", "admin");
    }

    private static Document complaint(String emailId, String address, String feedbackType) {
        return notice("Complaint", emailId).append("complaint", new Document("complaintFeedbackType", feedbackType)
                .append("complainedRecipients", List.of(new Document("emailAddress", address))));
    }

    private static Document notice(int status, Document notice) throws Exception {
        // Sends the notice as a PATCH with a JSON body, asserts the expected HTTP status and
        // returns the parsed response.
        return TestServer.send(status, HttpRequest.newBuilder(URI.create(TestServer.URL + "internal/EmailNotification"))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(notice.toJson())));
    }

    private static String error(Document notice) throws Exception {
        // Expects a 400 response and returns the ErrorCode of its first ErrorMessages entry.
        return notice(400, notice).getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }
}
