/*
 * Resolves a record's document link to a streamed HTTP response. The URL is first parsed and
 * limited to absolute http or https links with a host, then matched against the store endpoints'
 * regexes: exactly one match sends the call through that endpoint, and more than one is an error.
 * With no match, the URL is checked against the BlackListRegexes patterns and fetched with a plain
 * GET, whose redirects are followed by hand so that each hop is checked again. The caller owns the
 * returned body stream and must close it.
 */
package net.sysaza.callouts.externaldocstore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.regex.Pattern;

import net.sysaza.callouts.BlackListRegexes;
import net.sysaza.callouts.exceptions.ExternalDocumentServiceErrorCode;
import net.sysaza.callouts.exceptions.NwExternalDocumentServiceException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Fetches documents that records link to. A link matching the ExternalDocumentURLRegex of an
 * endpoint of type "External Document Store" is fetched through that endpoint, with its
 * authentication; any other link with a plain GET.
 */
public final class ExternalDocumentStoreService {

    /**
     * One shared instance, reached only through getService, so every caller uses the same
     * HttpClient below.
     */
    private static final ExternalDocumentStoreService INSTANCE = new ExternalDocumentStoreService();
    private static final String ENDPOINT_TYPE = "EndpointType";
    private static final String STORE_TYPE = "External Document Store";
    private static final String URL_REGEX = "ExternalDocumentURLRegex";

    /**
     * Automatic redirects are off so that the loop in fetchResponseFromExternalURL sees and checks
     * every Location before following it.
     */
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(60)).build();

    private ExternalDocumentStoreService() {
    }

    public static @NonNull ExternalDocumentStoreService getService() {
        return INSTANCE;
    }

    /**
     * @return the response, whose body is the document's content
     */
    public @NonNull HttpResponse<InputStream> fetchResponseFromExternalURL(@NonNull NwContext nwCtx, @NonNull String url)
            throws IOException, InterruptedException {
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, such as a space in the
            // path, and that case is reported as INVALID_URL_FORMAT.
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            throw new NwExternalDocumentServiceException(ex, ExternalDocumentServiceErrorCode.INVALID_URL_FORMAT, url);
        }
        // A relative link has a null scheme and fails equalsAnyIgnoreCase, so it is rejected here,
        // as is an ftp link or an http link with an empty host.
        if (!StringUtils.equalsAnyIgnoreCase(uri.getScheme(), "http", "https") || StringUtils.isEmpty(uri.getHost())) {
            throw new NwExternalDocumentServiceException(ExternalDocumentServiceErrorCode.INVALID_URL_FORMAT, url);
        }
        String endpointName = findEndpoint(nwCtx, url);
        // A URL that matches a configured store goes only through that endpoint's call, and the
        // pattern checks and redirect handling below are not applied to it.
        if (endpointName != null) {
            try {
                return nwCtx.getLBContext().getExtEndpointHandler(nwCtx).invokeExternalDocumentStore(endpointName, url)
                    .getResponse();
            } catch (NwException ex) {
                throw new NwExternalDocumentServiceException(ex,
                    ExternalDocumentServiceErrorCode.UNABLE_TO_EXECUTE_EXTERNAL_ENDPOINT, endpointName, url);
            }
        }
        // Each pattern is applied with find, so a match anywhere in the URL is enough to refuse
        // it.
        for (Pattern regex : new BlackListRegexes().getBlackListedRegexes()) {
            if (regex.matcher(url).find()) {
                throw new NwExternalDocumentServiceException(
                    ExternalDocumentServiceErrorCode.UNABLE_TO_EXECUTE_DEFAULT_EXTERNAL_ENDPOINT, url);
            }
        }
        HttpResponse<InputStream> response =
            client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        // Holds every URI fetched so far, the first included, so that a redirect back to any
        // earlier hop ends the loop.
        Set<URI> visited = new HashSet<>();
        visited.add(uri);
        // Only these redirect codes are followed; any other status, including 304, returns at
        // once.
        while (List.of(301, 302, 303, 307, 308).contains(response.statusCode())) {
            String location = response.headers().firstValue("Location").orElse(null);
            if (location == null) {
                // A redirect without a Location header is returned to the caller as it is.
                return response;
            }
            URI next;
            try {
                // A relative Location such as "/docs/2" keeps the current scheme and host.
                next = uri.resolve(location);
            } catch (IllegalArgumentException ex) {
                return response;
            }
            // The current redirect response is returned unfollowed when the target is not http or
            // https, has no host, moves from https to http, repeats a visited URI, or when five
            // redirects have already been followed. The set starts with one entry and gains one
            // per hop, so the sixth redirect finds six entries and stops here.
            if (!StringUtils.equalsAnyIgnoreCase(next.getScheme(), "http", "https") || StringUtils.isEmpty(next.getHost())
                || ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(next.getScheme()))
                || visited.size() > 5 || !visited.add(next)) {
                return response;
            }
            // The body of a redirect that is being followed is closed, since only the last
            // response reaches the caller.
            response.body().close();
            // Each redirect target goes through the same pattern check as the first URL before it
            // is requested.
            for (Pattern regex : new BlackListRegexes().getBlackListedRegexes()) {
                if (regex.matcher(next.toString()).find()) {
                    throw new NwExternalDocumentServiceException(
                        ExternalDocumentServiceErrorCode.UNABLE_TO_EXECUTE_DEFAULT_EXTERNAL_ENDPOINT, next.toString());
                }
            }
            uri = next;
            response = client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        }
        return response;
    }

    /**
     * Returns the name of the single store endpoint whose regex finds a match in the URL, or null
     * when none matches.
     */
    private static String findEndpoint(NwContext nwCtx, String url) {
        List<String> matches = new ArrayList<>();
        try (MetadataQuery query = new MetadataQuery()) {
            // Reads only EndpointConfig records whose EndpointType is the external document store
            // type.
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), "EndpointConfig", ENDPOINT_TYPE, STORE_TYPE,
                BdmType.TENANTCOREADMIN, Map.of(ENDPOINT_TYPE, NwDataFieldType.TEXT));
            while (query.hasNext()) {
                Document endpoint = query.getNextDocument();
                String regex = endpoint.getString(URL_REGEX);
                // Records with an empty regex never match. A regex that does not compile raises
                // PatternSyntaxException, which is not an NwException and so is not wrapped below.
                if (StringUtils.isNotEmpty(regex) && Pattern.compile(regex).matcher(url).find()) {
                    matches.add(endpoint.getString("EndpointName"));
                }
            }
        } catch (NwException ex) {
            throw new NwExternalDocumentServiceException(ex, ExternalDocumentServiceErrorCode.INVALID_ENDPOINT_CONFIG_NAME,
                url);
        }
        // Two matching endpoints are an error rather than a choice, and the message lists the
        // names of all the matches.
        if (matches.size() > 1) {
            throw new NwExternalDocumentServiceException(
                ExternalDocumentServiceErrorCode.MULTIPLE_REGULAR_EXPRESSION_MATCHES, url, String.join(", ", matches));
        }
        return matches.isEmpty() ? null : matches.get(0);
    }
}
