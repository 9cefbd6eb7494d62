package net.sysaza.externalaccounts;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * A user links its Gmail account through the zone's OAuth server (the provider's redirect with the
 * code, bounced to the zone's /oauth, where the code is exchanged for the account's refresh token),
 * then sends mail from it and syncs its messages into NwMessages (nwmail); Google is the in-process
 * stand-in, whose authorization code is the account's address.
 */
class NwMailJobTest {

    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void aLinkedAccountSendsAndSyncsItsMail() throws Exception {
        // start returns the bearer token that the redirect carries as state.
        final String token = TestServer.start();
        final String account = "nwmail" + RUN + "@example.com";
        final HttpResponse<String> linked = redirect(account, token);
        assertEquals(200, linked.statusCode(), linked.body());
        assertTrue(linked.body().contains("Gmail account  has been successfully linked to account admin"), linked.body());

        // Before anything is sent, an empty request has nothing to sync.
        assertEquals("No Messages To Sync", post("syslib/nwmail", new Document()).getString("status"));
        // A request with NwMessageTo sends mail. An empty request, as below, syncs the account.
        assertEquals("Sent Message", post("syslib/nwmail", new Document("NwMessageTo", "bob@example.com")
                .append("NwMessageSubject", "Hello " + RUN).append("NwMessageBody", "Hi Bob")).getString("status"));
        assertEquals("Account Synced", post("syslib/nwmail", new Document()).getString("status"));
        // concat_ws joins type, sender, recipient, body and conversation index with spaces. The
        // sender must be the linked account.
        assertEquals("Sent " + account + " bob@example.com Hi Bob 0", TestData.sql("SELECT concat_ws(' ', nwData->>'NwMessageType',"
                + " nwData->>'NwMessageFrom', nwData->>'NwMessageTo', nwData->>'NwMessageBody', nwData->>'NwMessageConversationIndex')"
                + " FROM tenant.nwmessages WHERE nwData->>'NwMessageSubject' = ?", "Hello " + RUN));

        // A code that the token server does not know links nothing: the page that the bounce answered tells so.
        final String refused = redirect("not an account", token).body();
        assertTrue(refused.contains("Sorry Something Went Wrong"), refused);
    }

    private static HttpResponse<String> redirect(String code, String token) throws Exception {
        // state carries "Bearer <token>", which ties the link to the admin user. The code is
        // URL-encoded because "not an account" contains spaces.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8080/oauth?service=gmail&code="
                + URLEncoder.encode(code, StandardCharsets.UTF_8) + "&state=" + URLEncoder.encode("Bearer " + token,
                        StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
    }
}
