package net.sysaza.callouts;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.callouts.auth.ExtEndptAuth;
import net.sysaza.callouts.auth.ExtEndptAuthBasic;
import net.sysaza.callouts.auth.ExtEndptAuthNType;
import net.sysaza.callouts.auth.ExtEndptAuthNone;
import net.sysaza.callouts.auth.ExtEndptAuthOAuth;
import net.sysaza.callouts.auth.ExtEndptAuthToken;
import net.sysaza.callouts.auth.ExtEndptJWTAuth;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.zoneoverride.ZoneOverrides;
import net.sysaza.zoneoverride.ZoneOverrideService;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * State of one call of an endpoint: the records it is called with, the session token, and what
 * was sent and received (kept for the call's log). The URL and authentication of an endpoint may
 * be overridden for the zone (see {@link ExtEndptConstants#OVERRIDABLE_FIELDS}).
 */
public class ExtEndptContext {

    private static final String ENDPOINT_CONFIG_TABLE = "EndpointConfig";

    private final NwContext nwCtx;
    private final String endpointName;
    /**
     * The logger reads this context's fields when it writes, so each message shows the call's
     * state at that moment.
     */
    private final Logger logger = new Logger();
    /**
     * Never null: the setters turn null into an empty list.
     */
    private List<Document> populatedSchemas = Collections.emptyList();
    private List<FieldAlias> fieldAliases = Collections.emptyList();
    private String externalDocumentStoreUrl;
    private String token;
    /**
     * Empty, not null, until headers are set.
     */
    private String headers = "";
    private String url;
    private String requestPayload;
    private String responsePayload;
    private int responseCode;
    private boolean handled;
    private String integrationName;

    public ExtEndptContext(@NonNull NwContext nwCtx, String endpointName) {
        this.nwCtx = nwCtx;
        this.endpointName = endpointName;
    }

    public @NonNull NwContext getNwCtx() {
        return nwCtx;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public @NonNull Logger getLogger() {
        return logger;
    }

    /**
     * @return the records the endpoint is called with; the first one fills the URL, headers and
     *     query parameters
     */
    public @NonNull List<Document> getPopulatedSchemas() {
        return populatedSchemas;
    }

    public void setPopulatedSchemas(@Nullable List<Document> populatedSchemas) {
        this.populatedSchemas = populatedSchemas == null ? Collections.emptyList() : populatedSchemas;
    }

    public @NonNull List<FieldAlias> getFieldAliases() {
        return fieldAliases;
    }

    public void setFieldAliases(@Nullable List<FieldAlias> fieldAliases) {
        this.fieldAliases = fieldAliases == null ? Collections.emptyList() : fieldAliases;
    }

    /**
     * Makes this a call of the external document store, which fetches the document at url instead
     * of the endpoint's own URL and leaves the response body unread.
     */
    public void setExternalDocumentStoreUrl(@NonNull String url) {
        this.externalDocumentStoreUrl = url;
    }

    public boolean isExternalDocumentStoreEndpoint() {
        return externalDocumentStoreUrl != null;
    }

    /**
     * @return the document store's URL for a document store call, else the zone's URL of the
     *     endpoint, else defaultUrl
     */
    public String getConfiguredURL(String name, String defaultUrl) {
        // A document store URL wins over the zone's URL.
        if (externalDocumentStoreUrl != null) {
            return externalDocumentStoreUrl;
        }
        // The zone's overrides are looked up again on each call, for the endpoint name given.
        return overrides(name).getZoneSpecificValue(ExtEndptConstants.ENDPOINT_URL, defaultUrl);
    }

    /**
     * Builds the authentication handler of the endpoint from its authentication fields, with the
     * zone's values taking precedence. Without an authentication type, an endpoint with a token
     * generator authenticates by token and any other by none.
     */
    public @NonNull ExtEndptAuth getAuthN(String name, @Nullable Map<String, String> defaultAuthNConfig) {
        // Copied so the caller's map is left unchanged; a null map counts as empty.
        Map<String, String> config = new HashMap<>(defaultAuthNConfig == null ? Map.of() : defaultAuthNConfig);
        ZoneOverrides zoneOverrides = overrides(name);
        for (String key : ExtEndptConstants.AUTH_CONFIG_KEYS) {
            // The zone's value wins, else the default's. A null result is not stored, so keys
            // absent from both stay absent.
            String value = zoneOverrides.getZoneSpecificValue(key, config.get(key));
            if (value != null) {
                config.put(key, value);
            }
        }
        ExtEndptAuthNType type = ExtEndptAuthNType.fromString(config.get(ExtEndptConstants.AUTHN_TYPE));
        // When the label yields no type, the choice falls back on whether a token generator is
        // set; an empty generator counts as none.
        if (type == null) {
            type = StringUtils.isEmpty(config.get(ExtEndptConstants.TOKEN_GENERATOR)) ? ExtEndptAuthNType.NONE
                : ExtEndptAuthNType.TOKEN;
        }
        switch (type) {
            case BASIC:
                return new ExtEndptAuthBasic(config.get(ExtEndptConstants.AUTHN_SECRET));
            case TOKEN:
                return new ExtEndptAuthToken(config.get(ExtEndptConstants.TOKEN_GENERATOR));
            case OAUTH:
                return new ExtEndptAuthOAuth(config.get(ExtEndptConstants.OAUTH_CONFIG));
            case JWT:
                return new ExtEndptJWTAuth(config.get(ExtEndptConstants.JWT_TOKEN));
            // NONE, and any type without a case here, authenticates with nothing.
            default:
                return new ExtEndptAuthNone();
        }
    }

    private ZoneOverrides overrides(String name) {
        return ZoneOverrideService.getService().getOverrides(nwCtx, ENDPOINT_CONFIG_TABLE, name);
    }

    /**
     * @return the session token of the endpoint's authentication, null without a session
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the request headers as sent, "key:value;" each, secrets masked
     */
    public @NonNull String getHeaders() {
        return headers;
    }

    public void setHeaders(@NonNull String headers) {
        this.headers = headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestPayload(@NonNull Document payload, boolean rootElementAdded) {
        // With a root element added, the records sit in a "root" list, and only that list is kept,
        // as a JSON array. A missing list gives "[]".
        this.requestPayload = rootElementAdded ? listToJSON(payload.getList("root", Document.class)) : payload.toJson();
    }

    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Marks that the response code was one the endpoint's response set maps.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setIntegrationName(String integrationName) {
        this.integrationName = integrationName;
    }

    /**
     * @return the documents as a JSON array
     */
    public static @NonNull String listToJSON(@Nullable List<Document> documents) {
        // Both null and an empty list give "[]".
        return documents == null ? "[]"
            : documents.stream().map(Document::toJson).collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Log of the endpoint call. A message is written with the call's details to the server log at
     * INFO when forced or when the endpoint logs always, else at TRACE.
     */
    public final class Logger {

        /**
         * False until set, so messages go to TRACE unless forced.
         */
        private boolean logAlways;

        public void setLogAlways(boolean logAlways) {
            this.logAlways = logAlways;
        }

        public void log(String message) {
            log(message, false);
        }

        public void log(String message, boolean force) {
            if (force || logAlways) {
                NwServerLogger.info(() -> describe(message));
            } else {
                NwServerLogger.trace(() -> describe(message));
            }
        }

        private String describe(String message) {
            // Fields not yet set show as "null". The integration part is left out when no name is
            // set.
            return "Endpoint " + endpointName + (integrationName == null ? "" : " (integration " + integrationName + ")")
                + ": " + message + " [url=" + url + ", headers=" + headers + ", request=" + requestPayload
                + ", response code=" + responseCode + (handled ? " (handled)" : "") + ", response=" + responsePayload + "]";
        }
    }
}
