package net.sysaza.callouts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.callouts.auth.ExtEndptAuth;
import net.sysaza.callouts.exceptions.NwAppEndpointAuthNException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Calls external endpoints for the logic blocks of one context. Session tokens are kept per
 * authentication (when the authentication allows reuse) for the life of the context; when the
 * context closes, each kept token is handed to its endpoint's token release endpoint.
 */
public class ExtEndptHandler implements NwContext.NwContextListener {

    private final NwContext nwCtx;
    /**
     * Keyed by the authentication's name; insertion order sets the order of release.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private record Session(String token, String releaseEndpoint) {
    }

    public ExtEndptHandler(@NonNull NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    /**
     * Calls the endpoint with the records and returns the documents mapped from its response.
     */
    public List<Document> invokeFromLogicBlock(@NonNull String endpointName, List<Document> records) throws NwException {
        ExtEndptContext endpointCtx = new ExtEndptContext(nwCtx, endpointName);
        endpointCtx.setPopulatedSchemas(records);
        // The cast throws a ClassCastException if the processor returns another response type.
        return ((LogicBlockExternalEndpointResponse) invoke(endpointCtx)).getLogicBlockResponse();
    }

    /**
     * Fetches the document at url through the endpoint (with its authentication); the response
     * body is left unread.
     */
    public ExternalEndpointResponse invokeExternalDocumentStore(@NonNull String endpointName, @NonNull String url)
            throws NwException {
        ExtEndptContext endpointCtx = new ExtEndptContext(nwCtx, endpointName);
        endpointCtx.setExternalDocumentStoreUrl(url);
        return invoke(endpointCtx);
    }

    /**
     * A response asking for new authentication is answered once by establishing a new session and
     * calling again.
     */
    private ExternalEndpointResponse invoke(ExtEndptContext endpointCtx) throws NwException {
        ExtEndptProcessor endpoint = ExtEndptProcessor.getEndpoint(endpointCtx);
        endpointCtx.setFieldAliases(endpoint.getFieldAliases());
        // Before the first call, a kept token is reused when there is one.
        establishSession(endpoint, endpointCtx, false);
        ExternalEndpointResponse response;
        try {
            response = endpoint.invokeExternalEndpoint(endpointCtx, null, true);
        } catch (NwAppEndpointAuthNException ex) {
            // Only one retry is made, so a second authentication failure reaches the caller.
            establishSession(endpoint, endpointCtx, true);
            response = endpoint.invokeExternalEndpoint(endpointCtx, null, false);
        }
        endpointCtx.getLogger().log("Call completed");
        return response;
    }

    /**
     * Synchronized because sessions is shared with beforeClose under the same lock.
     */
    private synchronized void establishSession(ExtEndptProcessor endpoint, ExtEndptContext endpointCtx, boolean isRetry)
            throws NwException {
        ExtEndptAuth auth = endpoint.getAuthN(endpointCtx);
        String name = auth.getName();
        boolean reusable = name != null && auth.useTokenMap(endpointCtx);
        Session session = reusable ? sessions.get(name) : null;
        // A retry skips the kept token and replaces it with a new one.
        if (session != null && !isRetry) {
            endpointCtx.setToken(session.token());
            return;
        }
        ExtEndptContext authCtx = endpoint.getAuthNContext(endpointCtx);
        // A separate authentication context gets the call's records, which may fill its request.
        if (authCtx != endpointCtx) {
            authCtx.setPopulatedSchemas(endpointCtx.getPopulatedSchemas());
        }
        String token = auth.establishSession(authCtx, isRetry);
        endpointCtx.setToken(token);
        // Null tokens, and tokens of non-reusable authentications, serve this call only.
        if (reusable && token != null) {
            sessions.put(name, new Session(token, endpoint.getTokenRelease()));
        }
    }

    /**
     * Releases the kept sessions; a failing release is logged and the others still run.
     */
    @Override
    public synchronized void beforeClose(@NonNull NwContext ctx) {
        List<Session> toRelease = new ArrayList<>(sessions.values());
        // Cleared before releasing, so the map is empty even if a release throws an unchecked
        // exception. Such an exception is not caught and stops the remaining releases.
        sessions.clear();
        for (Session session : toRelease) {
            if (StringUtils.isEmpty(session.releaseEndpoint())) {
                continue;
            }
            ExtEndptContext releaseCtx = new ExtEndptContext(nwCtx, session.releaseEndpoint());
            releaseCtx.setToken(session.token());
            try {
                ExtEndptProcessor.getEndpoint(releaseCtx).invoke(releaseCtx, 1, false);
            } catch (NwException ex) {
                NwServerLogger.warning(() -> "Unable to release the token of endpoint " + session.releaseEndpoint(), ex);
            }
        }
    }
}
