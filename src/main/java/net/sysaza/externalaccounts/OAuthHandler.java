/*
 * Drives the server side of linking an external account over OAuth for the user in the given
 * NwContext. A caller picks the provider with setOAuthService before any method that uses it, then
 * can post an authorization code to a remote OAuth server, exchange a code for a refresh token
 * through the provider, and store, read or clear the account through inherited ExAccountUtils
 * helpers keyed by the provider's service name. Static helpers build the HTML page shown to the
 * user on success or failure.
 */
package net.sysaza.externalaccounts;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class OAuthHandler extends ExAccountUtils {

    private NwContext nwCtx;
    private OAuthService oAuthService;


    public OAuthHandler(final NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    public void setOAuthService(final OAuthService service) {
        this.oAuthService = service;
    }

    /**
     * Sends {"code": code, "service": serviceName} to url and returns the response body as text; a
     * new client is opened per call and closed in finally even if the request throws.
     */
    public String bounceOAuthServers(final String url, final String code) {
        Document params = new Document();
        params.put("code", code);
        params.put("service", oAuthService.getServiceName());
        Client client = ClientBuilder.newClient();
        try {
            WebTarget target = client.target(url);
            return bounceToServerAndReturnResponse(target, params);
        } finally {
            client.close();
        }
    }

    private String bounceToServerAndReturnResponse(final WebTarget target, final Document params) {
        // Authenticates the call as the context's current user by forwarding its token as a bearer
        // credential.
        String auth = "Bearer " + nwCtx.getToken().getToken();
        Response response = target.request(MediaType.TEXT_HTML)
                .header("Authorization", auth)
                .post(Entity.entity(params.toJson(), MediaType.APPLICATION_JSON), Response.class);
        try {
            // Closing the response in finally releases it whether or not reading the body
            // succeeds.
            return response.readEntity(String.class);
        } finally {
            response.close();
        }
    }

    public String getUsersOAuthServerUrl() {
        // Joins the zone's proxy host and "oauth" with File.separator, giving host/oauth where
        // that separator is a slash.
        return nwCtx.getZoneData().getZoneProxyHost() + File.separator + "oauth";
    }

    public String exchangeCodeForRefreshToken(final String code, final NwExAccount exAccount) throws NwException {
        return oAuthService.exchangeCodeForRefreshToken(code, exAccount);
    }

    public String getRefreshToken() throws NwException {
        return getRefreshToken(nwCtx, oAuthService.getServiceName());
    }

    public String getService() throws NwException {
        return getService(nwCtx);
    }

    public void clearAccount() throws NwException {
        clearUsersExternalAccount(nwCtx, oAuthService.getServiceName());
    }

    public void linkAccount(final String refreshToken) throws NwException {
        addExternalAccountToUser(nwCtx, oAuthService.getServiceName(), refreshToken);
    }

    public static String buildHTMLMessage(final String message) {
        return "<html lang=en>\n<head>\n<meta charset=utf-8>\n" +
                "<title>Nextworld External Account Link</title>\n" +
                "<meta name=description content=Nextworld External Account\">\n" +
                "<meta name=author content=Nextworld>\n" +
                "</head>\n" +
                "<body style='text-align:center'>\n" +
                "<main>" + message + "</main>" +
                "</body>\n</html>";
    }

    public static String getErrorHTML(final Exception error) {
        // Only the exception message is HTML-escaped before it is placed in the page.
        return "<p>Sorry Something Went Wrong!</p>" +
                "<p style='color:red'>" + StringEscapeUtils.escapeHtml4(error.getMessage()) + "</p>" +
                "<p>Please try again or contact an Administrator</p>";
    }

    public String getSuccessHTML() {
        // capitalize upper-cases the first letter, so "gmail" is shown as "Gmail".
        return "<p>Your " + StringUtils.capitalize(oAuthService.getServiceName()) +
                " account  has been successfully linked to account " + nwCtx.getUser() + ".</p>" +
                "<p>You can close this window and return to Nextworld.</p>";
    }
}
