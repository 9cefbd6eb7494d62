package net.sysaza.callouts.auth;

import java.net.http.HttpRequest;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;

/**
 * Interface ExtEndptAuth defines common methods for classes implementing various authentication
 * methods when making callouts to external integration endpoints.
 */
public interface ExtEndptAuth {

    /**
     * Get authentication header to be used when making an endpoint call.
     * @param endpointCtx the endpoint context used to store key items relevant to the current session.
     * @param authenticationName the name of the authentication record for this auth handler.
     * @param builder the HttpRequest builder that will include the updated authentication header.
     */
    HttpRequest.Builder generateHeader(ExtEndptContext endpointCtx, String authenticationName, HttpRequest.Builder builder) throws NwAppEndpointException, NwSysEndpointException;

    /**
     * Establish a session, typically by generating a token, prior to an endpoint callout.
     * @param endpointCtx the endpoint context used to store key items relevant to the current session.
     * @return session key string
     */
    String establishSession(ExtEndptContext endpointCtx) throws NwSysEndpointException, NwAppEndpointException;

    /**
     * Establish a session, typically by generating a token, prior to an endpoint callout.
     * @param endpointCtx the endpoint context used to store key items relevant to the current session.
     * @param isRetry whether this is a repeated attempt to establish the session.
     * @return session key string
     */
    default String establishSession(ExtEndptContext endpointCtx, boolean isRetry) throws NwSysEndpointException, NwAppEndpointException {
        // By default a retry is treated like a first attempt. Implementations override this when a
        // retry must take a different route.
        return this.establishSession(endpointCtx);
    }

    /**
     * Indicator for whether the auth method needs to have the headers added to the
     * `ExtEndptContext` property `headersMap`.
     * @param endpointCtx the endpoint context used to store key items relevant to the current session.
     * @return  true if a session token handler.
     */
    default boolean useTokenMap(ExtEndptContext endpointCtx) throws NwSysEndpointException {
        // Defaults to true. Handlers that put their own headers on the request return false.
        return true;
    }

    /**
     * Get the name of this authentication session handler.
     * @return a name string that can be used to uniquely identify this
     * endpoint authentication session handler.
     */
    String getName();
}
