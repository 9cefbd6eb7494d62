/*
 * Reads external endpoint configuration records from the metadata store and turns each into a
 * processor that holds the request mapping, response-code handlers, default authentication
 * settings and an HTTP client. Processors are kept in one static cache keyed by tenant, database
 * cache and endpoint name, and getEndpoint is the entry point that fills it. A call to
 * invokeExternalEndpoint (or invoke) builds the URL from placeholders and query parameters, checks
 * it against blacklisted patterns, adds configured and authentication headers, and sends the
 * request. The status code is then routed to a matching response-code handler. Failed attempts are
 * retried after a delay until the attempt count runs out, and the nested EndpointCacheMethod
 * clears cache entries when cache messages arrive.
 */
package net.sysaza.callouts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import net.sysaza.callouts.auth.ExtEndptAuth;
import net.sysaza.callouts.exceptions.NwAppEndpointAuthNException;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwAppEndpointRetryException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents Endpoint
 */
public class ExtEndptProcessor {

    /**
     * Key under which the request body is stored, either as a single document or as a list of
     * documents; parseEndpoint handles both forms.
     */
    private static final String REQUEST_BODY = "RequestBody";

    /**
     * Content encoding response header key.
     */
    public static final String RESPONSE_ENCODING = "Content-Encoding";

    /**
     * One cache shared by every caller and thread. Entries never expire and stay until clearCache
     * removes them. Capacity comes from the EndpointCache property and defaults to 500. Because
     * values are stored by reference, every caller of getEndpoint gets the same processor instance
     * and shares its state.
     */
    private static final Cache<String, ExtEndptProcessor> endpointCache = new Cache2kBuilder<String, ExtEndptProcessor>() {}
        .name("EndpointCache")
        .entryCapacity(ConfigProperties.getProperty(Integer.class, "EndpointCache", Integer.valueOf("500")))
        .eternal(true)
        .storeByReference(true)
        .permitNullValues(false)
        .build();

    /**
     * Field typing passed to the metadata query so that the EndpointName lookup key is treated as
     * text.
     */
    private static final Map<String, NwDataFieldType> endpointConfigFieldTypes = Map.of("EndpointName",
        NwDataFieldType.TEXT);

    /**
     * Field typing for the EndpointResponseName lookup key used when the response set is read.
     */
    private static final Map<String, NwDataFieldType> endpointResponseFieldTypes = Map.of("EndpointResponseName",
        NwDataFieldType.TEXT);

    /**
     * {@value}.
     */
    public static final String TOKEN_ALIAS_SUBTABLE = "TokenAliasSubtable";

    private static final String RESPONSE = "Response";

    private String              name;

    private ExtEndptVerb        verb;

    private String              defaultUrl;

    private Map<String, String> defaultAuthNConfig;

    /**
     * Timeout in seconds. parseEndpoint clamps it to 1..60, and it is used only as the client's
     * connect timeout.
     */
    private int                 timeout;

    private ExtEndptRequest     request;

    private String              responseSchema       = null;

    private String              responseSetName;

    /**
     * Handlers keyed by status text, either exact like "200" or with x wildcards like "4xx". It
     * stays null when the endpoint has no response set and is not of type Token Creation.
     */
    private Map<String, ExtEndptResponseCode> responseCodes;

    /**
     * Response-code keys in string order, used by getResponse for wildcard fallback. It stays
     * empty on the Token Creation path, so only exact matches apply there.
     */
    private List<String>        sortedResponseCodes  = new ArrayList<>();

    /**
     * When true, a status with no handler raises a retry exception, so the invoke loop tries again
     * instead of failing at once.
     */
    private boolean             retryUnhandled       = false;

    /**
     * Pause in milliseconds between attempts, passed to Thread.sleep.
     */
    private int                 retryDelay;

    private String              tokenGenerator;

    private String              tokenRelease;

    /**
     * Attempt count used when the caller passes null attempts; the default of 1 means a single
     * try.
     */
    private int                 maxAttempts          = 1;

    private boolean             logAlways;

    private String              integrationName;

    /**
     * Built once per processor and reused by every invocation on the cached instance.
     */
    private HttpClient          client;

    /**
     * Filled once by loadFieldAliases while the endpoint is parsed.
     */
    private List<FieldAlias>    fieldAliases         = new ArrayList<>();

    /**
     * Set of blacklisted regular expression patterns for configured endpoint url.
     */
    private Set<Pattern> blackListedRegexes = new BlackListRegexes().getBlackListedRegexes();

    /**
     * Regular expression pattern for locating dynamic url replacement fields.
     */
    public static final Pattern pattern = Pattern.compile("\\{(.+?)}");

    // GETTING
    /**
     * @param     endpointCtx endpoint context
     *
     * @return    returns specific endpoint - from cache or goes to DB
     *
     * @throws    NwSysEndpointException when something went wrong when reading endpoint
     */
    public static ExtEndptProcessor getEndpoint(final ExtEndptContext endpointCtx) throws NwSysEndpointException {
        // On a miss, the endpoint record is read and parsed and the result is stored under the
        // same key, so later calls with the same tenant, cache and name skip the database.
        ExtEndptProcessor endpoint = ExtEndptProcessor.endpointCache.get(constructCacheKey(endpointCtx));
        if (endpoint == null) {
            endpoint = ExtEndptProcessor.buildProcessor(endpointCtx);
            ExtEndptProcessor.endpointCache.put(constructCacheKey(endpointCtx), endpoint);
        }
        // Applied on every call, hits included, because the context belongs to this call while the
        // processor is shared.
        endpointCtx.getLogger().setLogAlways(endpoint.isLogAlways());
        endpointCtx.setIntegrationName(endpoint.getIntegrationName());
        return endpoint;
    }

    /**
     * Reads the configuration document and parses it into a new processor; both steps throw
     * NwSysEndpointException on failure.
     */
    private static ExtEndptProcessor buildProcessor(final ExtEndptContext endpointCtx) throws NwSysEndpointException {
        final Document endptDoc = ExtEndptProcessor.readEndpoint(endpointCtx);
        return new ExtEndptProcessor(endpointCtx, endptDoc);
    }

    /**
     * Package-private so that code in this package can build a processor from a document it
     * already holds, without going through the cache.
     */
    ExtEndptProcessor(final ExtEndptContext endpointCtx, final Document endptDoc) throws NwSysEndpointException {
        this.parseEndpoint(endpointCtx, endptDoc);
    }

    /**
     * Joins the parts without a separator; for example, tenant "t1", cache "c" and name "E" give
     * "t1cE".
     */
    private static String constructCacheKey(final ExtEndptContext endpointCtx) {
        return endpointCtx.getNwCtx().getTenant()
            + endpointCtx.getNwCtx().getZoneData().getDbDetlsCore().getDbCache()
            + endpointCtx.getEndpointName();
    }

    /**
     * Returns the first EndpointConfig record whose EndpointName matches the context's endpoint
     * name. Both a query failure and a missing record end in ENDPOINT_READ.
     */
    private static Document readEndpoint(final ExtEndptContext endpointCtx) throws NwSysEndpointException {
        final String life = endpointCtx.getNwCtx().getLifecycle();
        try (MetadataQuery nwDbQuery = new MetadataQuery()) {
            nwDbQuery.loadSingleData(endpointCtx.getNwCtx(), life, "EndpointConfig", "EndpointName",
                endpointCtx.getEndpointName(), BdmType.TENANTCOREADMIN, ExtEndptProcessor.endpointConfigFieldTypes);
            if (nwDbQuery.hasNext()) {
                final Document retDoc = nwDbQuery.getNextDocument();
                // Query cursors are released before returning, in addition to the close done by
                // try-with-resources.
                nwDbQuery.closeAll();
                return retDoc;
            }
        } catch (final NwException ex) {
            throw new NwSysEndpointException(endpointCtx, ex, NwSysEndpointException.ErrorCode.ENDPOINT_READ,
                endpointCtx.getEndpointName());
        }

        // Reached only when the query succeeded but found no record.
        throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.ENDPOINT_READ,
            endpointCtx.getEndpointName());
    }

    /**
     * Reads the endpoint response record for the given response name.
     * @param     nwCtx        NextWorld context.
     * @param     responseName the endpoint response name to read
     * @return    {@link Document}, or null when no response name is given.
     * @throws    NwSysEndpointException if the response record cannot be read.
     */
    static @Nullable
        Document readResponses(final NwContext  nwCtx,
                               final String     responseName)
            throws NwSysEndpointException {
        // Entry for callers without an endpoint context; any exception raised is built with a null
        // endpoint context.
        return ExtEndptProcessor.readResponses(null, nwCtx, responseName);
    }

    private static
        @Nullable
        Document readResponses(final ExtEndptContext endpointCtx,
                               final String          responseName)
            throws NwSysEndpointException {
        // Uses the endpoint context's own NwContext for the lifecycle and lookup.
        return ExtEndptProcessor.readResponses(endpointCtx, endpointCtx.getNwCtx(), responseName);
    }

    private static
        @Nullable
        Document readResponses(final ExtEndptContext endpointCtx,
                               final NwContext       nwCtx,
                               final String          responseName)
            throws NwSysEndpointException {
        // An empty or null name yields null. A non-empty name with no matching record throws
        // ENDPOINT_RESPONSE_SET_READ instead of returning null.
        if (StringUtils.isNotEmpty(responseName)) {
            final String life = nwCtx.getLifecycle();
            try (MetadataQuery nwDbQuery = new MetadataQuery()) {
                nwDbQuery.loadSingleData(nwCtx, life, "EndpointResponse",
                    "EndpointResponseName", responseName, BdmType.TENANTCOREADMIN,
                    ExtEndptProcessor.endpointResponseFieldTypes);
                if (nwDbQuery.hasNext()) {
                    final Document retDoc = nwDbQuery.getNextDocument();
                    nwDbQuery.closeAll();
                    return retDoc;
                }
            } catch (NwException e) {
                throw new NwSysEndpointException(endpointCtx, e,
                    NwSysEndpointException.ErrorCode.ENDPOINT_RESPONSE_SET_READ, responseName);
            }
            throw new NwSysEndpointException(endpointCtx,
                NwSysEndpointException.ErrorCode.ENDPOINT_RESPONSE_SET_READ, responseName);
        }
        return null;
    }

    /**
     * With a null document, no field is set, so verb, request and client keep their defaults. The
     * readEndpoint path never passes null.
     */
    private void parseEndpoint(final ExtEndptContext endpointCtx, final Document endptDoc)
            throws NwSysEndpointException {

        if (endptDoc != null) {
            this.name     = endptDoc.getString("EndpointName");
            this.verb     = ExtEndptVerb.fromString(endptDoc.getString("EndpointVerb"));
            this.defaultUrl =  endptDoc.getString("EndpointURL");
            this.tokenGenerator = endptDoc.getString("EndpointTokenGenerator");
            this.tokenRelease = endptDoc.getString("EndpointTokenRelease");
            // Copies only the authentication keys that are present in the record into an
            // unmodifiable map, which getAuthN later passes as defaults.
            this.defaultAuthNConfig = ExtEndptConstants.AUTH_CONFIG_KEYS.stream()
                .filter(endptDoc::containsKey)
                .collect(Collectors.toUnmodifiableMap(key -> key, endptDoc::getString));
            // A missing timeout defaults to 60 seconds.
            this.timeout  =  endptDoc.getInteger("EndpointTimeout", Integer.valueOf(60));
            this.maxAttempts = endptDoc.getInteger("MaximumAttempts", 1);
            this.retryDelay  = endptDoc.getInteger("DelayBetween", 100);
            // Out-of-range values are reset: 0 or 120 become 60, while 30 stays 30.
            if (this.timeout <= 0 || this.timeout > 60) {
                this.timeout = 60;
            }
            // Collects header, query parameter, field map and secret subtables along with the body
            // into the request description used by prepareRequest.
            ExtEndptRequest.ExtEndptRequestBuilder requestBuilder = new ExtEndptRequest.ExtEndptRequestBuilder()
                .setSchema(endptDoc.getString("RequestTableSchema"))
                .setHeaderDocList(endptDoc.getDocumentList("EndpointHeaders"))
                .setQueryParamsDocList(endptDoc.getDocumentList("EndpointQueryParams"))
                .setFieldMapDocList(endptDoc.getDocumentList("EndpointRequestFieldMap"))
                .setSecretList(endptDoc.getDocumentList("EndpointSecretSub"))
                .setRequestBody(endptDoc.getDocument(ExtEndptProcessor.REQUEST_BODY));
            // When RequestBody is stored as a list, it is wrapped as {"root": [...]}, flagged as
            // root-added, and replaces the body set just above.
            if (endptDoc.getDocumentList(ExtEndptProcessor.REQUEST_BODY) != null) {
                requestBuilder = requestBuilder
                    .setRequestBody(new Document("root",
                        endptDoc.getDocumentList(ExtEndptProcessor.REQUEST_BODY)))
                    .setRootElementAdded(true);
            }
            this.request = requestBuilder.create();

            this.responseSetName =  endptDoc.getString("EndpointResponseName");

            // Loads the response set named on the endpoint. Its schema, retry flag and per-code
            // handlers drive processResponse.
            Document responseDoc = ExtEndptProcessor.readResponses(endpointCtx, this.responseSetName);
            if (responseDoc != null) {
                this.responseSchema = responseDoc.getString("ResponseTableSchema");
                this.retryUnhandled = responseDoc.getBoolean("RetryUnhandled", false);
                List<Document> responseCodeDocs = ExtEndptResponseCode
                    .readResponseCodes(endpointCtx, this.responseSetName);
                this.responseCodes = ExtEndptResponseCode.parseResponseCodes(responseCodeDocs);
                // String sort places keys such as ["200","2xx","4xx"] in that order, because '0'
                // sorts before 'x'. getResponse relies on this order for prefix matching.
                if (this.responseCodes != null) {
                    this.sortedResponseCodes = new ArrayList<>(this.responseCodes.keySet());
                    Collections.sort(this.sortedResponseCodes);
                }
            } else if (StringUtils.equals("Token Creation", endptDoc.getString("EndpointType"))) {
                ExtEndptKeyValuePair tokenPair = new ExtEndptKeyValuePair("token", endptDoc.getString("JSONPath"),
                    "Field");
                this.responseCodes = Collections.singletonMap(Integer.toString(endptDoc.getInteger("ResponseCode", 200)),
                    new ExtEndptResponseCode(tokenPair));
            }

            // HTTPVersion must be an HttpClient.Version constant name such as HTTP_1_1 or HTTP_2;
            // any other text makes valueOf throw IllegalArgumentException.
            HttpClient.Version version = null;
            if (!StringUtils.isEmpty(endptDoc.getString("HTTPVersion"))) {
                version = HttpClient.Version.valueOf(endptDoc.getString("HTTPVersion"));
            }
            if (version != null) {
                // NORMAL follows redirects except from HTTPS to HTTP. The timeout limits only
                // connection setup, not the whole exchange.
                this.client = HttpClient.newBuilder()
                    .version(version)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(this.timeout))
                    .build();
            } else {
                // With no version configured, the client uses the HttpClient builder's default
                // protocol version.
                this.client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(this.timeout))
                .build();
            }
            this.logAlways = endptDoc.getBoolean("LogAlways", false);
            this.integrationName = endptDoc.getString("IntegrationName");

            // Aliases are loaded last, after all other fields are set.
            this.loadFieldAliases(endpointCtx, endptDoc);
        }
    }

    /**
     * Method reads field aliases from endpoint table.
     *
     * @param endpointCtx      context of endpoint.
     * @param endpointDocument document read for endpoint.
     * @throws NwSysEndpointException if there is an error in loading field
     *                                aliases.
     */
    private void loadFieldAliases(final @NonNull ExtEndptContext endpointCtx,
                                  final @NonNull Document endpointDocument) throws NwSysEndpointException {

        // Each TokenAliasSubtable row is converted to a FieldAlias. The first row that fails
        // aborts parsing with UNABLE_TO_CONVERT_FIELD_ALIAS and the row text.
        final List<Document> tokenAliasSubtable = endpointDocument.getDocumentList(TOKEN_ALIAS_SUBTABLE);
        if (tokenAliasSubtable != null) {
            for (final Document tokenAliasRecord : tokenAliasSubtable) {
                try {
                    this.fieldAliases.add(NwDataUtils.documentToObject(FieldAlias.class, tokenAliasRecord, new Object[0]));
                } catch (final NwSysDataUtilsException ex) {
                    throw new NwSysEndpointException(endpointCtx, ex,
                            NwSysEndpointException.ErrorCode.UNABLE_TO_CONVERT_FIELD_ALIAS,
                            tokenAliasRecord.toString());
                }
            }
        }
    }

    /**
     * @return   request body as provided from DB
     */
    public Document getRequestBody() {
        // Returns the body as held by the request description, including any "root" wrapper added
        // in parseEndpoint.
        return this.request.getRequestBody();
    }

    private HttpRequest.Builder getRequestHeaders(HttpRequest.Builder builder,
                                                  final ExtEndptContext endpointCtx)
        throws NwAppEndpointException, NwSysEndpointException {

        // Configured headers are added first, then the authentication handler adds its own headers
        // to the same builder.
        builder = this.request.getRequestHeaders(builder, endpointCtx);
        return this.getAuthN(endpointCtx).generateHeader(endpointCtx, this.name, builder);
    }

    /**
     * Delegates to the request description, which resolves parameter values through the context.
     */
    String getQueryParams(final ExtEndptContext endpointCtx) throws NwSysEndpointException {
        return this.request.getQueryParams(endpointCtx);
    }

    /**
     * Invoke external endpoint. This method is used by a Logic block Call External Endpoint and retruns the
     * response as a list of Documents. It is the classes responsibility to format them correctly.
     *
     *
     * @param     endpointCtx Endpoint context
     * @param     attempts Possible multiple attempts
     *
     * @param retryAuthNFailure Boolean indicating if an AuthN failure should be retried
     *
     * @return    endpoint payload
     *
     * @throws NwAppEndpointException When a business issue arises
     * @throws NwSysEndpointException When a system issue arises
     */
    public List<Document> invoke(final ExtEndptContext endpointCtx, final Integer attempts,
                                  boolean retryAuthNFailure)
        throws NwAppEndpointException, NwSysEndpointException {
        // The cast requires the handler chain to produce a LogicBlockExternalEndpointResponse; any
        // other subtype raises ClassCastException here.
        LogicBlockExternalEndpointResponse response = (LogicBlockExternalEndpointResponse) this
            .invokeExternalEndpoint(endpointCtx, attempts,
                retryAuthNFailure);

        return response.getLogicBlockResponse();
    }

    /**
     * Invoke endpoint, process response.
     *
     * @param     endpointCtx Endpoint context
     * @param     attempts Possible multiple attempts
     *
     * @param retryAuthNFailure Boolean indicating if an AuthN failure should be retried
     *
     * @return    endpoint payload
     *
     * @throws    NwAppEndpointException when a business issue arises
     * @throws    NwSysEndpointException when a system issue arises
     */
    public ExternalEndpointResponse invokeExternalEndpoint(final ExtEndptContext endpointCtx, final Integer attempts,
        boolean retryAuthNFailure)
        throws NwAppEndpointException, NwSysEndpointException {

        // Declared outside the loop so that the fallback return after the loop can carry the last
        // response, which is null if nothing was sent.
        HttpResponse<InputStream> response = null;

        // A null attempts falls back to maxAttempts; for example, passing 3 allows up to three
        // sends.
        int remainingAttempts = attempts == null ? this.maxAttempts : attempts.intValue();
        do {

            try {
                // Returns null when the verb matches none of the switch cases in prepareRequest;
                // that attempt is then used up without sending.
                final HttpRequest httpRequest = this.prepareRequest(endpointCtx);

                if (httpRequest != null) {
                    // when called from an external document store, the caller provides the URL
                    if (endpointCtx.isExternalDocumentStoreEndpoint()) {
                        NwServerLogger.trace(() -> "External Endpoint Call being called from External Document Store. " +
                        "The URL defined in the Endpoint Config will not be used, the caller of the External Document " +
                        "Store will provide the new URL.");
                    }
                    // Read again here because prepareRequest stored the full URL on the context.
                    // This value is used for tracing and a second blacklist check.
                    final String configuredUrl = endpointCtx.getConfiguredURL(this.name, this.defaultUrl);
                    NwServerLogger.trace(() -> "External Endpoint Call: before call " + "to " + configuredUrl);

                    this.verifyNonBlackListedURL(endpointCtx, configuredUrl);

                    // Blocks until the response headers arrive. The body stays an unread stream
                    // until processResponse consumes it, and IO or interrupt failures fall to the
                    // generic catch.
                    response = this.client.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());

                    NwServerLogger.trace(() -> "External Endpoint Call: after call " + "to " + configuredUrl);

                    if (response != null) {
                        NwServerLogger.trace(() -> "External Endpoint Payload: before parsing response " +
                        "" + configuredUrl);
                        // The last argument tells the handler whether another attempt exists, so
                        // it can decide to request a retry.
                        final ExternalEndpointResponse externalEndpointResponse = this.processResponse(endpointCtx, response,
                            retryAuthNFailure, remainingAttempts > 1);
                        NwServerLogger.trace(() -> "External Endpoint Payload: after parsing response " +
                        "" + configuredUrl);
                        return externalEndpointResponse;
                    }
                    // Thrown as a plain application exception, so the generic catch rethrows it
                    // without retrying.
                    throw new NwAppEndpointException(endpointCtx, NwAppEndpointException.ErrorCode.NO_RESPONSE);
                }
            } catch (final NwSysEndpointException e) {
                // System failures are retried while attempts remain. Each one is logged, and on
                // the last attempt it propagates unchanged.
                if (remainingAttempts <= 1) {
                    throw e;
                }
                endpointCtx.getLogger().log(e.getPropagatedMessages(), true);
            } catch (final NwAppEndpointAuthNException e) {
                throw e;
            } catch (final Exception e) {
                // Restores the interrupt flag cleared by the blocking send, so callers can still
                // see the interrupt.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Application errors propagate at once unless they are retry exceptions. Retry
                // exceptions, IO errors and runtime errors go on to retry.
                if (e instanceof NwAppEndpointException && !(e instanceof NwAppEndpointRetryException)) {
                    throw (NwAppEndpointException) e;
                }
                if (remainingAttempts <= 1) {

                    // On the final attempt, the failure is wrapped as INVOCATION_FAILURE with the
                    // original exception as its cause.
                    throw new NwAppEndpointException(endpointCtx, true, e,
                        NwAppEndpointException.ErrorCode.INVOCATION_FAILURE, endpointCtx.getEndpointName());
                }
                // Falls back to toString because some exceptions carry no message.
                endpointCtx.getLogger().log(e.getMessage() != null ? e.getMessage() : e.toString(), true);
            }
            // Example with 2 attempts: the first failure is logged, remaining drops to 1, the loop
            // sleeps and sends again, and a second failure throws because remaining is then 1.
            remainingAttempts--;
        } while (this.retriesRemain(remainingAttempts));

        // Reached only when every attempt ended without a return or throw, such as prepareRequest
        // returning null each time.
        return new LogicBlockExternalEndpointResponse(response, Collections.emptyList());
    }

    private void verifyNonBlackListedURL(final ExtEndptContext endpointCtx,
                                         final String configuredUrl)
            throws NwSysEndpointException {
        // A pattern matching anywhere in the URL rejects it with BLACK_LISTED_URL; the first match
        // ends the check.
        for (final Pattern regex : this.blackListedRegexes) {
            if (regex.matcher(configuredUrl).find()) {
                throw new NwSysEndpointException(endpointCtx,
                        NwSysEndpointException.ErrorCode.BLACK_LISTED_URL,
                        configuredUrl);
            }
        }
    }

    private HttpRequest prepareRequest(final ExtEndptContext endpointCtx)
        throws NwSysEndpointException, NwAppEndpointException {

        final String queryParamsPopulated = this.request.getQueryParams(endpointCtx);

        String fullURL = this.getUrl(endpointCtx);

        if (queryParamsPopulated != null) {
            fullURL += "?" + queryParamsPopulated;
        }

        // The full URL, query string included, is checked before it is stored on the context or
        // sent.
        this.verifyNonBlackListedURL(endpointCtx, fullURL);

        // Stores the built URL on the context for this call.
        endpointCtx.setUrl(fullURL);
        final String configuredUrl = endpointCtx.getConfiguredURL(this.name, this.defaultUrl);

        NwServerLogger.trace(() -> "External Endpoint Payload: before preparing request " + "" + configuredUrl);

        // create a publisher out of request body before the auth headers are added
        final HttpRequest.BodyPublisher bodyPub = this.request.getBodyPublisher(endpointCtx);

        NwServerLogger.trace(() -> "External Endpoint Payload: after preparing request " + "" + configuredUrl);

        HttpRequest httpRequest = null;
        // The URI is set here and set again with the same value in each verb case.
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(URI.create(fullURL));

        // Headers, including authentication headers, are added before the method is chosen, so
        // every verb sends them.
        reqBuilder = this.getRequestHeaders(reqBuilder, endpointCtx);
        switch (this.verb) {
            case GET:
                // GET and DELETE carry no body, so the publisher prepared above is not attached
                // for them.
                httpRequest = reqBuilder.uri(URI.create(fullURL)).build();
                break;
            case PUT:
                httpRequest = reqBuilder.uri(URI.create(fullURL)).PUT(bodyPub).build();
                break;
            case POST:
                httpRequest = reqBuilder.uri(URI.create(fullURL)).POST(bodyPub).build();
                break;
            case PATCH:
                // PATCH has no shortcut on HttpRequest.Builder, so the generic method call uses
                // the verb's text with the body publisher.
                httpRequest = reqBuilder.uri(URI.create(fullURL)).method(this.verb.getString(), bodyPub)
                    .build();
                break;
            case DELETE:
                httpRequest = reqBuilder.uri(URI.create(fullURL)).DELETE().build();
                break;
        }
        return httpRequest;
    }

    /**
     * Sleeps retryDelay milliseconds only when another attempt will follow. An interrupt cuts the
     * sleep short and restores the flag, but the loop still continues.
     */
    private boolean retriesRemain(final int remainingAttempts) {
        try {
            if (remainingAttempts > 0) {
                Thread.sleep(this.retryDelay);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return remainingAttempts > 0;
    }

    private ExternalEndpointResponse processResponse(final ExtEndptContext endpointCtx,
                                                     final HttpResponse<InputStream> response,
                                                     boolean retryAuthNFailure,
                                                     boolean retriesRemain)
        throws NwAppEndpointException {

        // The status is recorded before the body is read, so it is on the context even if reading
        // fails.
        endpointCtx.setResponseCode(response.statusCode());

        try {
            String bodyString = "";
            // A missing header becomes "", which selects the plain read path.
            final String encoding = response.headers().firstValue(ExtEndptProcessor.RESPONSE_ENCODING).orElse("");

            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // For external document store calls the body is not read. A localized JSON message
                // is stored as the payload instead, and bodyString stays "" for the handler.
                if (!endpointCtx.isExternalDocumentStoreEndpoint()) {
                    // Only an exact "gzip" value is decompressed; values such as "GZIP" or "gzip,
                    // br" are read as raw bytes.
                    if (encoding.equals("gzip")) {
                        try (InputStream iStream = new GZIPInputStream(response.body())) {
                            iStream.transferTo(os);
                        }
                    } else {
                        try (InputStream iStream = response.body()) {
                            if (iStream != null) {
                                iStream.transferTo(os);
                            }
                        }
                    }

                    // The body is decoded as UTF-8 whatever charset the response declares.
                    bodyString = os.toString(StandardCharsets.UTF_8);
                    endpointCtx.setResponsePayload(bodyString);
                } else {

                    endpointCtx.setResponsePayload(new Document().append(ExtEndptProcessor.RESPONSE,
                        ExtEndptMessageCode.EXTERNAL_DOC_STORE_RESPONSE
                            .getMessage(endpointCtx.getNwCtx().getLocale())).toJson());
                }
            }

            if (this.responseCodes != null) {
                // Looks up a handler by exact status first, then by wildcard prefix.
                final ExtEndptResponseCode responseCode = this.getResponse(Integer.toString(response.statusCode()));
                if (responseCode != null) {
                    return responseCode.processResponse(endpointCtx,
                        this.name,
                        response,
                        bodyString,
                        retryAuthNFailure,
                        retriesRemain);
                }
            }

            // An unmatched status becomes a retry exception when retryUnhandled is set. Otherwise
            // it becomes UNMAPPED_RESPONSE, which the invoke loop rethrows without retrying.
            if (this.retryUnhandled) {
                throw new NwAppEndpointRetryException(endpointCtx,
                    NwAppEndpointRetryException.ErrorCode.RETRY_ERROR_RESPONSE,
                    Integer.toString(response.statusCode()));
            }
            throw new NwAppEndpointException(endpointCtx, true, NwAppEndpointException.ErrorCode.UNMAPPED_RESPONSE,
                Integer.toString(response.statusCode()));

        } catch (final IOException e) {
            // Read or decompression failures become UNPARSABLE_RESPONSE, which the invoke loop
            // also rethrows without retrying.
            throw new NwAppEndpointException(endpointCtx, e, true,
                NwAppEndpointException.ErrorCode.UNPARSABLE_RESPONSE);
        }
    }

    /**
     * For status "404" with keys ["200","4xx","5xx"], there is no exact hit. "200" does not prefix
     * "404", but "4xx" stripped to "4" does, so the 4xx handler is returned. Returns null when
     * nothing matches.
     */
    private ExtEndptResponseCode getResponse(final String httpResponse) {
        ExtEndptResponseCode responseCode = this.responseCodes.get(httpResponse);
        if (responseCode == null) {
            for (final String codeKey : this.sortedResponseCodes) {
                if (httpResponse.startsWith(codeKey.replaceAll("x", ""))) {
                    return this.responseCodes.get(codeKey);
                }
            }
        }
        return responseCode;
    }

    /**
     * Clear caches in specific combinations.
     *
     * @param tenant Tenant identifier.
     * @param endpointName Endpoint name.
     * @param responseSetName Response set name.
     */
    public static void clearCache(final String tenant, final String endpointName, final String responseSetName) {
        // Because && binds tighter than ||, the whole cache is cleared when the tenant is empty or
        // when both names are empty; otherwise only matching entries are removed.
        if (StringUtils.isEmpty(tenant) || StringUtils.isEmpty(endpointName) && StringUtils.isEmpty(responseSetName)) {
            ExtEndptProcessor.endpointCache.removeAll();
        } else {
            ExtEndptProcessor.removeCacheByName(endpointName, responseSetName);
        }
    }

    private static void removeCacheByName(final String endpointName, final String responseSetName) {
        // The tenant is not part of this match, so entries with that endpoint or response-set name
        // are removed for every tenant. A null argument skips that comparison.
        for (final CacheEntry<String, ExtEndptProcessor> entry : ExtEndptProcessor.endpointCache.entries()) {
            if (endpointName != null && StringUtils.equals(endpointName, entry.getValue().name)
                || responseSetName != null && StringUtils.equals(responseSetName, entry.getValue().responseSetName)) {
                ExtEndptProcessor.endpointCache.remove(entry.getKey());
            }
        }
    }

    // GETTERS
    /**
     * @return   endpoint name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return   verb used (POST, PATCH, ...)
     */
    public ExtEndptVerb getVerb() {
        return this.verb;
    }

    /**
     * @param     endpointCtx endpoint name
     *
     * @return    endpoint URL
     *
     * @throws    NwSysEndpointException when unable to map URL
     * @throws NwAppEndpointException when there is an issue with the URL
     */
    public String getUrl(final ExtEndptContext endpointCtx) throws NwSysEndpointException, NwAppEndpointException {

        // Uses the URL the context resolves for this endpoint, with the configured URL as its
        // default.
        final String url = endpointCtx.getConfiguredURL(this.name, this.defaultUrl);
        if (!ExtEndptProcessor.pattern.matcher(url).find()) {
            // no regex in URL - just return it
            return url;
        }
        // regex in URL - need to replace those with values from populated schemas
        final StringBuilder returnUrl = new StringBuilder();
        final Matcher matcher = ExtEndptProcessor.pattern.matcher(url);

        // Each placeholder is filled from the first populated schema record. For example
        // "/orders/{Id}" with Id "42" becomes "/orders/42". Values are inserted as they are and
        // are not scanned again for placeholders.
        while (matcher.find()) {
            // The lazy group takes the text between the nearest braces, so "{a}/{b}" yields "a"
            // and then "b".
            final String fieldName = matcher.group(1);

            // Substitution needs at least one populated schema record; without one, the call fails
            // before any lookup.
            if (endpointCtx.getPopulatedSchemas().isEmpty()) {
                throw new NwSysEndpointException(endpointCtx,
                    NwSysEndpointException.ErrorCode.MISSING_RECORD_FOR_FIELD_SUBSTITUTION,
                    fieldName, this.getRequestSchema());
            }

            // This matches our regex: \{(.+?)\}
            final String value = endpointCtx.getPopulatedSchemas().get(0).getString(fieldName);
            // A field missing from the record fails with URL_MAPPING, naming the endpoint and the
            // placeholder.
            if (value == null) {
                throw new NwAppEndpointException(endpointCtx, NwAppEndpointException.ErrorCode.URL_MAPPING, this.name,
                    matcher.group(1));
            }
            // quoteReplacement makes $ and \ in the value literal, so they are not read as group
            // references.
            matcher.appendReplacement(returnUrl, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last placeholder.
        matcher.appendTail(returnUrl);
        return returnUrl.toString();
    }

    /**
     * @return   endpoint timeout, max 60
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * @return   request schema name
     */
    public String getRequestSchema() {
        return this.request.getRequestSchema();
    }

    /**
     * @return    response schema name
     */
    public String getResponseSchema() {
        return this.responseSchema;
    }

    /**
     * Returns the configured headers from the request description.
     */
    List<ExtEndptKeyValuePair> getHeaders() {
        return this.request.getHeaders();
    }

    @NonNull
    ExtEndptAuth getAuthN(final @NonNull ExtEndptContext endpointContext) {
        // The context chooses the authentication handler from the endpoint name and the defaults
        // copied in parseEndpoint.
        return endpointContext.getAuthN(this.name, this.defaultAuthNConfig);
    }

    ExtEndptContext getAuthNContext(final ExtEndptContext endpointContext) {
        // When a token generator endpoint is configured, authentication runs in a new context for
        // that endpoint on the same NwContext; otherwise the given context is used.
        if (this.tokenGenerator != null) {
            return new ExtEndptContext(endpointContext.getNwCtx(), this.tokenGenerator);
        }
        return endpointContext;
    }

    String getTokenGenerator() {
        return this.tokenGenerator;
    }

    String getTokenRelease() {
        return this.tokenRelease;
    }

    private boolean isLogAlways() {
        return this.logAlways;
    }

    private String getIntegrationName() {
        return this.integrationName;
    }

    /**
     * @return list of field aliases read from endpoint record
     */
    public List<FieldAlias> getFieldAliases() {
        // Returns the processor's own list, which is shared by every caller of the cached
        // instance.
        return this.fieldAliases;
    }

    /**
     * Cache manager routine for cache map for performance.
     */
    public static class EndpointCacheMethod implements CacheMethod {
        /**
         * Gets the type of data cache entries to clear.
         *
         * @return
         *         Types of cache.
         */
        @Override
        public Set<CacheMessageType> getTypes() {
            // Subscribes to endpoint and response-set changes, the two kinds that can make a
            // cached processor stale.
            return Set.of(CacheMessageType.ENDPOINTS, CacheMessageType.ENDPOINT_RESPONSES);
        }

        /**
         * Executes cache clearing for specific type related to endpoint cache.
         *
         * @param  cacheMessage the cache message received.
         */
        @Override
        public void execute(final @NonNull CacheMessage cacheMessage) {
            // A null type is ignored. The message key is used as the endpoint name for ENDPOINTS
            // and as the response set name for ENDPOINT_RESPONSES, and other types do nothing.
            if (cacheMessage.getType() != null) {
                switch (cacheMessage.getType()) {
                    case ENDPOINTS:
                        ExtEndptProcessor.clearCache(cacheMessage.getTenant(), cacheMessage.getKey(), null);
                        break;
                    case ENDPOINT_RESPONSES:
                        ExtEndptProcessor.clearCache(cacheMessage.getTenant(), null, cacheMessage.getKey());
                        break;
                }
            }
        }

        @Override
        public void clearAll(final boolean clearSys) {
            // A null tenant makes clearCache empty the whole cache; clearSys is not used.
            ExtEndptProcessor.clearCache(null, null, null);
        }
    }
}
