/*
 * Exercises log-in with HTTP Basic credentials and token refresh over HTTP. A log-in yields an
 * access token and a refresh token, a refresh yields a new pair that works in turn, and each kind
 * of token is refused where the other is expected. A second test checks that a wrong password and
 * an unknown user get the same error code, and that a Bearer header on Authenticate is refused as
 * a bad token.
 */
package net.sysaza.authentication;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Log-in (HTTP Basic) and refresh over HTTP, as AccessHandler rules them.
 */
class TokensTest {

    @Test
    void logInRefreshAndTheTokensEachCallTakes() throws Exception {
        TestServer.start();
        final Document tokens = TestServer.logIn("admin", "admin");
        final String access = tokens.getString("AccessToken");
        final String refresh = tokens.getString("RefreshToken");

        final Document renewed = post(200, "Refresh", "Bearer " + refresh).get("Data", Document.class);
        TestServer.call(renewed.getString("AccessToken"), 200, "GET", "data/Lifecycles?Lifecycle=base", null);
        // The renewed refresh token must itself be usable, so refreshes can be chained.
        post(200, "Refresh", "Bearer " + renewed.getString("RefreshToken"));

        assertEquals("REFRESH_TOKEN_VALIDATION_FAILED", error(post(401, "Refresh", "Bearer " + access)),
                "an access token is no refresh token");
        assertEquals("TOKEN_VALIDATION_FAILED", error(TestServer.call(refresh, 401, "GET", "data/Lifecycles", null)),
                "a refresh token is no access token");
    }

    @Test
    void aWrongPasswordOrUnknownUserIsRefusedAlike() throws Exception {
        TestServer.start();
        // Both cases must give the same code, so the reply does not tell an existing user name
        // from an unknown one.
        assertEquals("BAD_USER_CREDENTIALS", error(post(401, "Authenticate", basic("admin", "wrong"))));
        assertEquals("BAD_USER_CREDENTIALS", error(post(401, "Authenticate", basic("tok-nobody", "admin"))));
        // A Bearer header on Authenticate is checked as a token rather than as credentials, and
        // the value x fails that check.
        assertEquals("TOKEN_VALIDATION_FAILED", error(post(401, "Authenticate", "Bearer x")));
        // A good log-in clears the failure count that the wrong password raised.
        TestServer.logIn("admin", "admin");
    }

    /**
     * The body is an empty JSON object, so the outcome here rests on the Authorization header.
     */
    private static Document post(int status, String path, String authorization) throws Exception {
        return TestServer.send(status, HttpRequest.newBuilder(URI.create(TestServer.URL + path))
                .header("Authorization", authorization).POST(HttpRequest.BodyPublishers.ofString("{}")));
    }

    /**
     * Joins user and password with a colon, encodes them as UTF-8 and then as Base64; for admin
     * and wrong, that encodes the eleven bytes of admin:wrong.
     */
    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
