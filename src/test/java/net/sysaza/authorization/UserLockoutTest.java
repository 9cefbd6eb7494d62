/*
 * Checks two ways a user loses access. Repeated wrong Basic log-ins raise the stored
 * RecentFailures count, which a right password resets to zero and which, once past ten, locks the
 * user with TOO_MANY_FAILURES. Deactivation through the system library sets Active to false,
 * pushes a UserLockout message on the user's notification socket, and makes both the existing
 * token and new log-ins fail until znwusersupdate reactivates the user. Each test creates its own
 * user directly in cloudauth.znwUsers, named with a per-run suffix, and reads its stored fields
 * back with SQL.
 */
package net.sysaza.authorization;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.PasswordHash;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * User lockout: more than ten wrong passwords in a row lock a user out of log-in; a user that the admin
 * deactivates (system library deactivateuser) is told so on its notification socket and its tokens are
 * refused until the admin activates it again.
 */
class UserLockoutTest {

    /**
     * A base-36 suffix from nanoTime, so users left by an earlier run against the same database do
     * not clash with this run's names.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String PASSWORD = "lock-Pass-1";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // A server in the cloud publishes its socket messages on the distributed cache (Redis).
        ConfigProperties.setProperty("IsAWS", "true");
    }

    @Test
    void moreThanTenWrongPasswordsLockTheUser() throws Exception {
        final String user = newUser("lockout" + RUN);
        // Exactly ten failures: the count reaches 10 but the user stays unlocked, which the
        // right-password log-in that follows proves.
        for (int i = 0; i < 10; i++) {
            assertEquals("BAD_USER_CREDENTIALS", logIn(401, user, "wrong"));
        }
        assertEquals("10", stored(user, "RecentFailures"));
        // Ten failures do not lock; a right password clears them.
        TestServer.logIn(user, PASSWORD);
        assertEquals("0", stored(user, "RecentFailures"));
        // Eleven failures push the count to 11, past the limit, so even the right password now
        // gets TOO_MANY_FAILURES.
        for (int i = 0; i < 11; i++) {
            assertEquals("BAD_USER_CREDENTIALS", logIn(401, user, "wrong"));
        }
        assertEquals("TOO_MANY_FAILURES", logIn(401, user, PASSWORD));
        assertEquals("TOO_MANY_FAILURES", logIn(401, user, "wrong"));
        assertEquals("11", stored(user, "RecentFailures"), "a locked user's failures are not counted further");
    }

    @Test
    void aDeactivatedUserIsToldOnItsSocketAndRefused() throws Exception {
        final String user = newUser("lockoff" + RUN);
        // The nwId is read as text so that it can go into the JSON bodies of the deactivate and
        // update calls.
        final String nwId = TestData.sql("SELECT nwId::text FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", user);
        final String token = TestServer.logIn(user, PASSWORD).getString("AccessToken");
        // The socket is connected and authenticated before the deactivation, so it is listening
        // when the UserLockout message is published.
        final Socket socket = new Socket(token);
        TestServer.call(200, "POST", "syslib/deactivateuser", new Document("nwId", nwId).append("UserName", user).toJson());
        // The message names the user and the tenant _base; next skips any other payload types that
        // arrive first.
        assertEquals(new Document("PayloadType", "UserLockout").append("UserName", user).append("TenantID", "_base"),
                socket.next("UserLockout"));
        assertEquals("false", stored(user, "Active"));
        // The token issued before deactivation is now refused with INACTIVE_USER, so deactivation
        // also applies to tokens already handed out.
        assertEquals("INACTIVE_USER", error(read(401, token)));
        // Log-in looks for active users only, so an inactive one is refused as an unknown one.
        assertEquals("BAD_USER_CREDENTIALS", logIn(401, user, PASSWORD));

        // Reactivation goes through the update call with Active and IsActivation true, resending
        // the email address and Administrator role that the user was created with.
        TestServer.call(200, "POST", "syslib/znwusersupdate", new Document("nwId", nwId).append("UserName", user)
                .append("EmailAddress", user + "@localhost").append("Active", true).append("IsActivation", true)
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))).toJson());
        // The same old token works again once the user is active, and so does a fresh log-in.
        read(200, token);
        TestServer.logIn(user, PASSWORD);
    }

    /** An active user with the seeded Administrator role and a known password. */
    private static String newUser(String name) throws Exception {
        // Writes the user row directly, keyed by UserName, with PASSWORD stored as a salted hash
        // and the lifecycle base that the data reads in these tests use.
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", name)
                .append("Password", PasswordHash.getSaltedHash(PASSWORD)).append("Active", true).append("IsConverted", true)
                .append("SkipPasswordReset", true).append("DefaultZone", "local").append("DefaultLifecycle", "base")
                .append("EmailAddress", name + "@localhost").append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        return name;
    }

    private static String stored(String user, String field) throws Exception {
        // Reads one field of the JSON column as text, so numbers and booleans come back as strings
        // such as "10" or "false"; the field name is a bound parameter of the ->> operator.
        return TestData.sql("SELECT nwData->>? FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", field, user);
    }

    /**
     * Returns the first error code of the reply rather than the whole document, so callers compare
     * codes directly.
     */
    private static String logIn(int status, String user, String password) throws Exception {
        final String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return error(TestServer.send(status, HttpRequest.newBuilder(URI.create(TestServer.URL + "Authenticate"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString("{}"))));
    }

    private static Document read(int status, String token) throws Exception {
        return TestServer.call(token, status, "GET", "data/Lifecycles?Lifecycle=base", null);
    }

    private static String error(Document reply) {
        final List<Document> errors = reply.getList("ErrorMessages", Document.class);
        return errors.isEmpty() ? null : errors.get(0).getString("ErrorCode");
    }

    /** A client of the notification socket (/v1/notify) that keeps the messages it gets. */
    private static final class Socket implements WebSocket.Listener {
        /**
         * Holds complete messages; onText fills it on the socket's thread and next drains it on
         * the test thread.
         */
        private final BlockingQueue<Document> messages = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one message across onText calls until its last fragment
         * arrives.
         */
        private final StringBuilder part = new StringBuilder();

        /**
         * Connects and then sends the access token as the first text frame; both join calls block,
         * so the constructor returns only after the token has been sent.
         */
        Socket(String token) {
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8080/v1/notify"), this)
                    .join().sendText(token, true).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Fragments are appended in order; on the last one the whole text is parsed as JSON
            // and the buffer is cleared for the next message.
            part.append(data);
            if (last) {
                messages.add(Document.parse(part.toString()));
                part.setLength(0);
            }
            // Requests one more message; without this, the WebSocket delivers nothing after the
            // current call.
            ws.request(1);
            // Returning null tells the WebSocket that the data may be released at once.
            return null;
        }

        /** The next message of the payload type, skipping others (the counts sent on connect). */
        Document next(String payloadType) throws InterruptedException {
            while (true) {
                // Each wait is capped at ten seconds, and the null check turns a timeout into a
                // test failure instead of an endless wait.
                final Document message = messages.poll(10, SECONDS);
                assertNotNull(message, "no " + payloadType + " message on the socket");
                if (payloadType.equals(message.getString("PayloadType"))) {
                    return message;
                }
            }
        }
    }
}
