/*
 * Adds an HTTP Basic Authorization header built from a stored secret's username and password; no
 * session is set up.
 */
package net.sysaza.callouts.auth;

import java.net.http.HttpRequest;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.callouts.ExtEndptSecret;
import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.utilities.NwUtilities;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Class ExtEndptAuthBasic is an authentication session handler that creates
 * an authentication header using a username and password.
 */
public class ExtEndptAuthBasic implements ExtEndptAuth {

    private String secret;

    public ExtEndptAuthBasic(String secretName) {
        secret = secretName;
    }

    @Override
    public HttpRequest.Builder generateHeader(ExtEndptContext endpointCtx, String endpointName, HttpRequest.Builder builder) throws NwSysEndpointException {
        // The pair's key is passed as the user name and its value as the password.
        Pair<String, String> pair = ExtEndptSecret.getSecretPair(secret, endpointCtx);
            // The copy kept in the context's headers string has the password replaced by
            // asterisks, while the real request header below carries it.
            endpointCtx.setHeaders("Authorization:" + NwUtilities.generateBasicAuthHeader(pair.getKey(), "*****", null) + ";" + endpointCtx.getHeaders());
            return builder.header("Authorization", NwUtilities.generateBasicAuthHeader(pair.getKey(), pair.getValue(), null));
    }

    @Override
    public String establishSession(ExtEndptContext endpointCtx) {
        // Basic auth needs no session, so there is no session key.
        return null;
    }

    @Override
    public String getName() {
        return this.secret;
    }

}
