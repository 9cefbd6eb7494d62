package net.sysaza.authentication;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.PasswordHash;

import org.apache.commons.codec.binary.Base32;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Multi-factor log-in: a user with two-factor authentication logs in with its password and the
 * one-time code of its authenticator app ("user:password:code"), and a device it names is remembered;
 * a user that has two-factor authentication without its setup gets a limited token only; a user with
 * SMS codes logs in with the code sent to its phone by the zone's SMS server.
 */
class MultiFactorLogInTest {

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String PASSWORD = "mfa-Pass-1";
    /** The secret that the user's authenticator app shares with the server (Base32). */
    private static final String SECRET = new Base32().encodeAsString(("mfa" + RUN).getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void start() throws Exception {
        // The server's key for the secrets it stores (a new user secret is stored encrypted) is the
        // seeded server record's EncryptionKey setting.
        TestServer.start();
    }

    @Test
    void aUserLogsInWithTheCodeOfItsAppAndItsDeviceIsRemembered() throws Exception {
        final String user = newUser("mfauser" + RUN, true);
        assertEquals("MULTI_FACTOR_REQUIRED", error(logIn(401, user, PASSWORD, "{}")));
        assertEquals("BAD_MFA_CODE_INCORRECT_CODE", error(logIn(401, user, PASSWORD + ":x" + code(), "{}")));
        assertEquals("BAD_USER_CREDENTIALS", error(logIn(401, user, "wrong:" + code(), "{}")));
        assertEquals(List.of("1", "1"), List.of(stored(user, "MfaFailures"), stored(user, "RecentFailures")));
        // A right password does not clear the failed codes.
        assertEquals("MULTI_FACTOR_REQUIRED", error(logIn(401, user, PASSWORD, "{}")));
        assertEquals(List.of("1", "0"), List.of(stored(user, "MfaFailures"), stored(user, "RecentFailures")));

        final String device = "{\"Device\": \"mfa-phone\"}";
        final String token = data(logIn(200, user, PASSWORD + ":" + code(), device)).getString("AccessToken");
        TestServer.call(token, 200, "GET", "data/Lifecycles?Lifecycle=base", null);
        assertEquals("0", stored(user, "MfaFailures"));
        assertTrue(stored(user, "MultiFactorDevices").contains("mfa-phone"));
        // The remembered device logs in without a code; another device does not.
        logIn(200, user, PASSWORD, device);
        assertEquals("MULTI_FACTOR_REQUIRED", error(logIn(401, user, PASSWORD, "{\"Device\": \"mfa-other\"}")));

        // More than ten wrong codes lock the user, whatever comes next.
        for (int i = 0; i < 11; i++) {
            assertEquals("BAD_MFA_CODE_INCORRECT_CODE", error(logIn(401, user, PASSWORD + ":x", "{}")));
        }
        assertEquals("TOO_MANY_FAILURES", error(logIn(401, user, PASSWORD + ":" + code(), device)));
    }

    @Test
    void twoFactorWithoutItsSetupGivesALimitedToken() throws Exception {
        final String user = newUser("mfaset" + RUN, false);
        final String token = data(logIn(200, user, PASSWORD, "{}")).getString("AccessToken");
        final Document claims = Document.parse(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                StandardCharsets.UTF_8));
        // The token carries the new secret that the user's app is to take.
        assertEquals(true, claims.getBoolean("MfFr"));
        assertEquals(16, claims.getString("Mfa").length());
        assertTrue(stored(user, "TwoFactorSecret").contains("nw_encrypted"), "the stored secret is encrypted");
        assertEquals("TOKEN_VALIDATION_FAILED Caused by: INVALID_LIMITED_TOKEN", TestServer.call(token, 401, "GET", "data/Lifecycles", null)
                .getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage"));
    }

    @Test
    void aUserRequiredToUseTwoFactorWithoutItsSetupGetsALimitedToken() throws Exception {
        final String user = "mfareq" + RUN;
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", user).append("Password", PasswordHash.getSaltedHash(PASSWORD))
                .append("Active", true).append("IsConverted", true).append("SkipPasswordReset", true).append("DefaultZone", "local")
                .append("DefaultLifecycle", "base").append("AssignedRoles", List.of(new Document("Role", "Administrator")))
                .append("RequireTwoFactor", true));
        final String token = data(logIn(200, user, PASSWORD, "{}")).getString("AccessToken");
        assertEquals("TOKEN_VALIDATION_FAILED Caused by: INVALID_LIMITED_TOKEN", TestServer.call(token, 401, "GET", "data/Lifecycles", null)
                .getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage"));
    }

    @Test
    void anSmsUserLogsInWithTheCodeSentToItsPhone() throws Exception {
        final String user = "mfasms" + RUN;
        final String mobile = "+1555" + (System.nanoTime() % 10_000_000);
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", user).append("Password", PasswordHash.getSaltedHash(PASSWORD))
                .append("Active", true).append("IsConverted", true).append("SkipPasswordReset", true).append("DefaultZone", "local")
                .append("DefaultLifecycle", "base").append("AssignedRoles", List.of(new Document("Role", "Administrator")))
                .append("TwoFactorAuth", true).append("MfaType", "SMS").append("MobileNumber", mobile));
        // The zone's SMS server (Plivo) sends the code, a retried code goes through its other one (SNS).
        assertEquals("MULTI_FACTOR_REQUIRED", error(logIn(401, user, PASSWORD, "{}")));
        assertEquals("plivo", sms(mobile)[2]);
        assertEquals("MULTI_FACTOR_REQUIRED", error(logIn(401, user, PASSWORD, "{\"Retry\": true}")));
        assertEquals("sns", sms(mobile)[2]);
        logIn(200, user, PASSWORD + ":" + sms(mobile)[4], "{}");
    }

    /** The last text message to the number, as the SMS stand-ins record it: time, id, service, number, code ... */
    private static String[] sms(String mobile) throws Exception {
        final List<String> sent = Files.readAllLines(Path.of("target/stand-ins/sms.log")).stream()
                .filter(line -> line.contains(" " + mobile + " ")).toList();
        return sent.get(sent.size() - 1).split(" ");
    }

    /** An active user with two-factor authentication by app, set up (mobile and secret) or not. */
    private static String newUser(String name, boolean setUp) throws Exception {
        final Document user = new Document("UserName", name).append("Password", PasswordHash.getSaltedHash(PASSWORD))
                .append("Active", true).append("IsConverted", true).append("SkipPasswordReset", true)
                .append("DefaultZone", "local").append("DefaultLifecycle", "base").append("EmailAddress", name + "@localhost")
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))).append("TwoFactorAuth", true)
                .append("MfaType", "APP");
        if (setUp) {
            user.append("MobileNumber", "+15550100").append("TwoFactorSecret", SECRET);
        }
        TestData.put("cloudauth", "znwUsers", "UserName", user);
        return name;
    }

    /** The current code of the authenticator app (RFC 6238: HMAC-SHA1, 30 second steps, 6 digits). */
    private static String code() throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(SECRET), "HmacSHA1"));
        final byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
        final int binary = ByteBuffer.wrap(hash, hash[hash.length - 1] & 0xf, 4).getInt() & 0x7fffffff;
        return String.format("%06d", binary % 1_000_000);
    }

    private static String stored(String user, String field) throws Exception {
        return TestData.sql("SELECT nwData->>? FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", field, user);
    }

    private static Document logIn(int status, String user, String passwordAndCode, String body) throws Exception {
        final String basic = Base64.getEncoder().encodeToString((user + ":" + passwordAndCode).getBytes(StandardCharsets.UTF_8));
        return TestServer.send(status, HttpRequest.newBuilder(URI.create(TestServer.URL + "Authenticate"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static Document data(Document reply) {
        return reply.get("Data", Document.class);
    }
}
