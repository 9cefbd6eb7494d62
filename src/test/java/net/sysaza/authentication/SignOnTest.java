/*
 * Drives SAML sign-on end to end over HTTP against the server that TestServer.start brings up. It
 * fetches the sign-on request for the localhost domain, has SamlIdentityProvider answer it for
 * admin, posts that answer to the assertion consumer and uses the returned access token on a data
 * read. The same response with its user name edited after signing is then refused, and a domain
 * with no tenant yields an empty Data document.
 */
package net.sysaza.authentication;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.sysaza.server.TestServer;
import net.sysaza.standins.SamlIdentityProvider;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * SAML sign-on: the sign-on request of the tenant's domain (GET /v1/sso/DOMAIN) goes to its
 * identity provider (the stand-in), whose signed SAMLResponse, posted to the assertion consumer
 * (POST /v1/sso), logs the user in; a response changed after it was signed is refused.
 */
class SignOnTest {

    @Test
    void theIdentityProvidersResponseLogsTheUserIn() throws Exception {
        TestServer.start();
        final Document request = TestServer.send(200, HttpRequest.newBuilder(URI.create(TestServer.URL + "sso/localhost")))
                .get("Data", Document.class);
        // The provider's URL and binding are checked together as one list, so a failure shows both
        // side by side.
        assertEquals(List.of("urn:sysaza:stand-in-idp:sso", "HTTP-POST"), List.of(request.getString("url"), request.getString("HTTP")));
        final String response = SamlIdentityProvider.respond("admin", request.getString("saml"));
        final String token = signOn(200, response).get("Data", Document.class).getString("AccessToken");
        // A 200 here proves that the token from the sign-on works as an access token on an
        // ordinary data call.
        TestServer.call(token, 200, "GET", "data/Lifecycles?Lifecycle=base", null);

        // Decodes the Base64 response, swaps the element text admin for other, and re-encodes it,
        // so only the signed content changes and the XML stays well formed; the signature check
        // must then fail with SAML_INVALID.
        final String changed = Base64.getEncoder().encodeToString(new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8)
                .replace(">admin<", ">other<").getBytes(StandardCharsets.UTF_8));
        assertEquals("SAML_INVALID", error(signOn(401, changed)));
        assertEquals(new Document(), TestServer.send(200, HttpRequest.newBuilder(URI.create(TestServer.URL + "sso/example.com")))
                .get("Data", Document.class), "a domain of no tenant has no sign-on");
    }

    /**
     * The response is URL-encoded as a form field because Base64 text can hold plus, slash and
     * equals signs that a form body would otherwise misread.
     */
    private static Document signOn(int status, String response) throws Exception {
        return TestServer.send(status, HttpRequest.newBuilder(URI.create(TestServer.URL + "sso"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(response, StandardCharsets.UTF_8))));
    }
}
