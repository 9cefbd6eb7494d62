/*
 * Gets a session token by calling a token-generation endpoint and reading the "token" field of its
 * first result document.
 */
package net.sysaza.callouts.auth;

import java.net.http.HttpRequest;
import java.util.List;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.callouts.ExtEndptProcessor;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;

import org.bson.Document;

/**
 * Class ExtEndptAuthToken is an authentication session handler that
 * generates tokens from a token generation endpoint.
 */
public class ExtEndptAuthToken implements ExtEndptAuth {

    private final String tokenGenerationName;

    public ExtEndptAuthToken(String tokenGenerationName) {
        this.tokenGenerationName = tokenGenerationName;
    }

    @Override
    public HttpRequest.Builder generateHeader(ExtEndptContext endpointCtx, String endpointName, HttpRequest.Builder builder) {
        // Headers are left as they are; establishSession returns the token instead.
        return builder;
    }

    @Override
    public String establishSession(ExtEndptContext endpointCtx) throws NwSysEndpointException, NwAppEndpointException {
        // Without an endpoint name on the context, no call is made and null is returned.
        if (endpointCtx.getEndpointName() != null) {
            ExtEndptProcessor tokenEndpoint = ExtEndptProcessor.getEndpoint(endpointCtx);
            if (tokenEndpoint == null) {
                // A token endpoint that cannot be found is a system error naming the endpoint.
                throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.ENDPOINT_TOKEN_GEN_READ, endpointCtx.getEndpointName());
            }
            List<Document> docList = tokenEndpoint.invoke(endpointCtx, 1, false);
            // An empty result or a null first document yields null instead of a token.
            if (!docList.isEmpty() && docList.get(0) != null) {
                return docList.get(0).get("token").toString();
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return this.tokenGenerationName;
    }
}
