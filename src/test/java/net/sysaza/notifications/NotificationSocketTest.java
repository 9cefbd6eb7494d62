/*
 * Runs a real WebSocket client against the started test server. Each socket sends its access token
 * first and then reads the server's pushes in order from a queue, the counts payload always coming
 * first. Notifications are sent through the syslib/notify route, the legacy path and
 * NotificationBuilder, and the tests check what reaches the socket and what is stored as payload
 * and inbox records. RUN makes the summaries and messages of this run unique, so the lookups by
 * summary see only records from this run.
 */
package net.sysaza.notifications;

import static java.util.concurrent.TimeUnit.SECONDS;
import static net.sysaza.server.TestServer.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The notification web socket (/v1/notify): a client sends its access token, the connection
 * listeners answer with its notification counts, and the messages and new counts that the server
 * publishes for its user on the distributed cache (Redis) reach it.
 */
class NotificationSocketTest {

    /**
     * Base-36 text of the nano clock, appended to the summaries and messages so that records left
     * by earlier runs never match.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void metadata() throws Exception {
        TestServer.start();
        // Only a server in the cloud publishes its notifications on the distributed cache that the sockets read.
        ConfigProperties.setProperty("IsAWS", "true");
    }

    @Test
    void aMessageForTheUserReachesItsSocket() throws Exception {
        // The string that TestServer.start returns is sent as the socket's access token.
        try (Socket socket = new Socket(TestServer.start())) {
            // The first text on a fresh socket is the counts payload from the connection
            // listeners.
            final Document counts = socket.next();
            assertEquals(List.of("NotificationsV2Counts", "admin", "_base"),
                    List.of(counts.getString("PayloadType"), counts.getString("UserName"), counts.getString("TenantID")));
            // A failed count query would answer -1.
            assertTrue(unread(counts, "Info") >= 0, counts.toJson());

            final Document message = new Document("UserName", "admin").append("TenantID", "_base").append("Message", RUN);
            TestServer.call(200, "POST", "syslib/notify", message.toJson());
            // A message posted for this user reaches the socket exactly as it was posted.
            assertEquals(message, socket.next());
            // A message without its recipient is refused.
            final Document refused = TestServer.call(400, "POST", "syslib/notify", "{\"TenantID\": \"_base\"}");
            assertEquals(1, refused.getList("ErrorMessages", Document.class).size(), refused.toJson());
        }
        // With a bad token, the server closes with normal code 1000 and a reason; onClose puts
        // that into the queue as text.
        try (Socket refused = new Socket("not a token")) {
            assertEquals("closed 1000 Invalid token", refused.nextText());
        }
    }

    @Test
    void aStoredNotificationIsCountedForItsUserOnly() throws Exception {
        try (Socket socket = new Socket(TestServer.start());
                NwUserContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local").build()) {
            // The Warning unread count is read first as a baseline, so the increment can be
            // checked whatever is already stored.
            final int unread = unread(socket.next(), "Warning");
            // Another user's message does not reach this socket: the next one is the legacy copy.
            TestServer.call(200, "POST", "syslib/notify", new Document("UserName", "other").append("TenantID", "_base").toJson());
            ServerNotification.sendLegacyNotificationAndPublishToWebsocket(ctx, NwDataUtils.objectToDocument(
                    new NwNotification("Summary", "System").setTenantId("_base").setUserName("admin")
                            .setNotificationType("Save " + RUN).setMessage("done").setMessageStatus("Warning")));
            final Document legacy = socket.next();
            // The legacy copy reaches the socket with status Unsent and this run's type.
            assertEquals(List.of("Unsent", "Save " + RUN, "admin"), List.of(legacy.getString("NotificationStatus"),
                    legacy.getString("NotificationType"), legacy.getString("UserName")));
            // The system user (the settings' SystemUser) gets no stored notification.
            assertEquals(List.of(), payloads("Save " + RUN + ": done"));

            // The builder is reused below, with fields changed between builds; each setter changes
            // this shared builder even when the following build throws.
            final NotificationBuilder builder = new NotificationBuilder(ctx).setSeverity(NotificationSeverity.WARNING)
                    .setChannel("General").setRecipient("admin").setSummary("Stored " + RUN)
                    .setContent(Map.of(NotificationTransportType.BELL, new NotificationContent().setContent("3 records")));
            builder.build().send();
            // Sending stores the payload and pushes new counts, with Warning unread up by one.
            assertEquals(unread + 1, unread(socket.next(), "Warning"));
            final Document payload = payloads("Stored " + RUN).get(0);
            assertEquals(List.of("General", "3 records", "Warning"), List.of(payload.getString("NotificationPayloadChannel"),
                    payload.getString("NotificationPayloadContent"), payload.getString("NotificationSeverity")));
            // The inbox record is found by the payload's nwId and starts unread for the recipient.
            final Document inbox = records("NotificationInbox?NotificationInboxPayload=" + payload.getString("nwId")).get(0);
            assertEquals(List.of("admin", false), List.of(inbox.getString("NotificationInboxRecipient"),
                    inbox.getBoolean("NotificationInboxReadStatus")));

            // A notification queued on a context that does not commit is not sent; the builder's rules.
            builder.setSummary("Queued " + RUN).build().queue();
            // Rolling back the context discards the queued notification, so no payload is stored.
            ctx.rollback("not committed");
            assertEquals(List.of(), payloads("Queued " + RUN));
            // An unknown channel fails only at send, with the checked NotificationException. The
            // next cases fail at build or at construction with the runtime exception.
            assertCode(NotificationException.ErrorCodeNotification.NOTIFICATION_SEND_ERROR,
                    () -> builder.setChannel("NoChannel" + RUN).build().send());
            assertCode(NotificationRuntimeException.ErrorCode.SUMMARY_NOT_ALLOWED,
                    () -> builder.setSummary("x".repeat(139)).build());
            // The summary is set short again, since the 139-character one is still on the builder.
            assertCode(NotificationRuntimeException.ErrorCode.CONTENT_MISSING_TRANSPORT, () -> builder.setSummary("s")
                    .setContent(Map.of(NotificationTransportType.EMAIL, new NotificationContent().setContent("body"))).build());
            assertCode(NotificationRuntimeException.ErrorCode.NOT_USER_CTX,
                    () -> new NotificationBuilder(NwSystemContext.getSysCtx()));
        }
    }

    @Test
    void aUserWhoTakesAChannelByEmailOnlyGetsNoStoredNotification() throws Exception {
        // Sets admin's delivery for the Approvals channel to Email only; a send on that channel
        // with bell content then stores no payload.
        TestServer.post("data/NotificationDeliveryPreferences", new Document("NotificationDeliveryPreference", List.of("Email"))
                .append("NotificationDeliveryPreferenceChannel", "Approvals").append("DeliveryPreferenceRecipient", "admin"));
        try (NwUserContext ctx = new NwUserContextBuilder("admin").setTenant("_base").setZone("local").build()) {
            new NotificationBuilder(ctx).setSeverity(NotificationSeverity.INFO).setChannel("Approvals").setRecipient("admin")
                    .setSummary("Mailed " + RUN).setContent(Map.of(NotificationTransportType.BELL, new NotificationContent().setContent("x")))
                    .build().send();
        }
        assertEquals(List.of(), payloads("Mailed " + RUN));
    }

    private static int unread(Document counts, String severity) {
        // Reads Counts.Unread.<severity>. A missing severity gives a null Integer, and unboxing it
        // throws.
        return counts.get("Counts", Document.class).get("Unread", Document.class).getInteger(severity);
    }

    private static List<Document> payloads(String summary) throws Exception {
        // The summary is URL-encoded because it holds spaces and colons.
        return records("NotificationPayload?NotificationPayloadSummary=" + URLEncoder.encode(summary, StandardCharsets.UTF_8));
    }

    private static void assertCode(ErrorCodeBase code, Executable executable) {
        // Any throwable is caught. The code is then read from whichever of the two notification
        // exception types it is; any other type fails the test with a cast error.
        final Throwable thrown = assertThrows(Throwable.class, executable);
        assertEquals(code, thrown instanceof NotificationException ex ? ex.getErrorCode()
                : ((NotificationRuntimeException) thrown).getErrorCode());
    }

    /** A client of the notification socket that keeps the texts it gets, and its closing. */
    private static final class Socket implements WebSocket.Listener, AutoCloseable {
        /**
         * Filled by the client's listener thread and read by the test thread with a timeout.
         */
        private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one text message until its last part arrives.
         */
        private final StringBuilder part = new StringBuilder();
        private final WebSocket webSocket;

        Socket(String firstMessage) {
            // Joining the build means the constructor returns only once the socket is connected,
            // with this object as its listener.
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:8080/v1/notify"), this).join();
            // The first text sent is the token, or whatever the test passes.
            webSocket.sendText(firstMessage, true).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                texts.add(part.toString());
                part.setLength(0);
            }
            // Asks for one more message; without this request, no further texts would be
            // delivered.
            ws.request(1);
            // Returning null lets the client reuse the data at once, which is fine since it has
            // already been copied into part.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // The close is queued as text so that a test can assert its code and reason with
            // nextText.
            texts.add("closed " + statusCode + " " + reason);
            return null;
        }

        String nextText() throws InterruptedException {
            // Waits up to 10 seconds; poll gives null on timeout, which fails the assertion below.
            final String text = texts.poll(10, SECONDS);
            assertNotNull(text, "No message on the socket: the server publishes through Redis (DistCachePath).");
            return text;
        }

        Document next() throws InterruptedException {
            return Document.parse(nextText());
        }

        @Override
        public void close() {
            // Aborting drops the connection at once, without a close handshake.
            webSocket.abort();
        }
    }
}
