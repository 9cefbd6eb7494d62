/*
 * Supplies OAuth access tokens for named OAuthConfig records. getOAuthAccessToken returns the
 * stored token while it decrypts to a non-empty value. Otherwise it obtains a new token with the
 * record's grant type: client credentials, or the stored refresh token for any other grant type.
 * Both grants meet in requestAccessToken, which posts a form to the token server, validates the
 * JSON answer and writes the new tokens back to the record, encrypted, before returning the access
 * token.
 */
package net.sysaza.callouts.oauth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException.ErrorCode;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * OAuth 2.0 access tokens of the OAuthConfig records used by endpoint calls. The tokens that the
 * token server hands out are kept encrypted on the record (OAuthAccessToken, OAuthRefreshToken).
 */
public final class ExternalOAuthHandler {

    /**
     * Table name and type of OAuthConfig, used both to look up the record and to update it in
     * requestAccessToken.
     */
    private static final NwDbTableTypeEntry OAUTH_CONFIG_ENTRY = new NwDbTableTypeEntry("OAuthConfig",
        BdmType.TENANTCOREADMIN);
    private static final String OAUTH_NAME = "OAuthName";
    private static final String ACCESS_TOKEN = "OAuthAccessToken";
    private static final String REFRESH_TOKEN = "OAuthRefreshToken";
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    /**
     * A single client shared by all token requests; requests set no timeout of their own, only the
     * connect timeout applies.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(60)).build();

    private ExternalOAuthHandler() {
    }

    /**
     * @return the OAuthConfig record of the name
     */
    public static @NonNull Document getOAuthConfigRecord(@NonNull NwContext nwCtx, String oAuthName)
            throws NwSysExternalOAuthHandlerException {
        try (MetadataQuery query = new MetadataQuery()) {
            // Queries the OAuthConfig table for records whose OAuthName equals the given name.
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), OAUTH_CONFIG_ENTRY.getTableName(), OAUTH_NAME, oAuthName,
                OAUTH_CONFIG_ENTRY.getTableType(), Map.of(OAUTH_NAME, NwDataFieldType.TEXT));
            if (query.hasNext()) {
                // The first document the query yields is used.
                return query.getNextDocument();
            }
        } catch (NwException ex) {
            throw new NwSysExternalOAuthHandlerException(ex, ErrorCode.MISSING_OAUTH_CONFIG_RECORD, oAuthName);
        }
        // An empty result and a failed query report the same MISSING_OAUTH_CONFIG_RECORD code;
        // only the failed query carries a cause.
        throw new NwSysExternalOAuthHandlerException(ErrorCode.MISSING_OAUTH_CONFIG_RECORD, oAuthName);
    }

    /**
     * @return the kept access token; without one, a new one through the record's grant type
     */
    public static @NonNull String getOAuthAccessToken(@NonNull NwContext nwCtx, String oAuthName) throws NwException {
        Document record = getOAuthConfigRecord(nwCtx, oAuthName);
        // A stored token is returned without any check of its age. A new one is requested only
        // when none is stored or it decrypts to an empty string.
        if (record.get(ACCESS_TOKEN) != null) {
            String token = EncryptData.getDecryptedValue(ACCESS_TOKEN, record.get(ACCESS_TOKEN));
            if (StringUtils.isNotEmpty(token)) {
                return token;
            }
        }
        // The grant type is compared ignoring case. Any other value, null included, takes the
        // refresh token path, which fails with MISSING_REFRESH_TOKEN when no refresh token is
        // stored.
        return StringUtils.equalsIgnoreCase(CLIENT_CREDENTIALS, record.getString("OAuthGrantType"))
            ? requestAccessToken(nwCtx, record, new ClientCredentialsParameters(record))
            : exchangeRefreshTokenForAccessToken(nwCtx, oAuthName);
    }

    /**
     * Gets a new access token with the client credentials grant.
     */
    public static @NonNull String exchangeClientCredentialsForAccessToken(@NonNull NwContext nwCtx, String oAuthName)
            throws NwException {
        Document record = getOAuthConfigRecord(nwCtx, oAuthName);
        return requestAccessToken(nwCtx, record, new ClientCredentialsParameters(record));
    }

    /**
     * Gets a new access token with the kept refresh token.
     */
    public static @NonNull String exchangeRefreshTokenForAccessToken(@NonNull NwContext nwCtx, String oAuthName)
            throws NwException {
        // Reads the record again even when called from getOAuthAccessToken, which has already
        // loaded it.
        Document record = getOAuthConfigRecord(nwCtx, oAuthName);
        // A missing refresh token field and one that decrypts to an empty string are both treated
        // as absent.
        String refreshToken = record.get(REFRESH_TOKEN) == null ? null
            : EncryptData.getDecryptedValue(REFRESH_TOKEN, record.get(REFRESH_TOKEN));
        if (StringUtils.isEmpty(refreshToken)) {
            throw new NwSysExternalOAuthHandlerException(ErrorCode.MISSING_REFRESH_TOKEN, oAuthName);
        }
        return requestAccessToken(nwCtx, record, new RefreshCodeParameters(record, refreshToken));
    }

    private static String requestAccessToken(NwContext nwCtx, Document record, OAuthParameters parameters)
            throws NwException {
        // The parameters object supplies both the token server address and the form-encoded body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(parameters.getAccessTokenServerURI()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(parameters.getEncodedRequestBody()));
        // When the parameters ask for it, the client credentials are also sent as a Basic
        // Authorization header.
        if (parameters.useAuthorizationHeader()) {
            request.header("Authorization",
                NwUtilities.generateBasicAuthHeader(parameters.getClientId(), parameters.getClientSecret(), null));
        }
        HttpResponse<String> response;
        try {
            // The body is read whole as a string because it is parsed as JSON below.
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new NwSysExternalOAuthHandlerException(ex, ErrorCode.INVALID_HTTP_REQUEST, parameters.getOAuthName());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so that callers further up still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new NwSysExternalOAuthHandlerException(ex, ErrorCode.INVALID_HTTP_REQUEST, parameters.getOAuthName());
        }
        // An empty body is reported before the status is looked at, so an error status with no
        // body gives MISSING_OAUTH_SERVER_RESPONSE.
        if (StringUtils.isEmpty(response.body())) {
            throw new NwSysExternalOAuthHandlerException(ErrorCode.MISSING_OAUTH_SERVER_RESPONSE, parameters.getOAuthName());
        }
        Document answer;
        try {
            // A body that is not a JSON object, such as an HTML error page, fails here with
            // INVALID_HTTP_RESPONSE, also before the status check.
            answer = Document.parse(response.body());
        } catch (RuntimeException ex) {
            throw new NwSysExternalOAuthHandlerException(ex, ErrorCode.INVALID_HTTP_RESPONSE, parameters.getOAuthName());
        }
        // Integer division keeps only the status class. For example, 201 / 100 is 2 and passes,
        // while 401 / 100 is 4 and fails. A 2xx answer that still carries an "error" key fails as
        // well.
        if (response.statusCode() / 100 != 2 || answer.containsKey("error")) {
            throw new NwSysExternalOAuthHandlerException(ErrorCode.OAUTH_ERROR_SERVER_RESPONSE, parameters.getOAuthName(),
                String.valueOf(response.statusCode()), answer.getString("error"));
        }
        String accessToken = answer.getString("access_token");
        if (StringUtils.isEmpty(accessToken)) {
            throw new NwSysExternalOAuthHandlerException(ErrorCode.MISSING_ACCESS_TOKEN, parameters.getOAuthName());
        }
        // The update holds only the token fields, encrypted under their field names, and matches
        // the record by its nwId.
        Document update = new Document(ACCESS_TOKEN, EncryptData.genEncryptedValue(ACCESS_TOKEN, accessToken));
        // The refresh token is replaced only when the server returns one; otherwise the update
        // does not touch the stored value.
        if (StringUtils.isNotEmpty(answer.getString("refresh_token"))) {
            update.put(REFRESH_TOKEN, EncryptData.genEncryptedValue(REFRESH_TOKEN, answer.getString("refresh_token")));
        }
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, OAUTH_CONFIG_ENTRY.getTableType())) {
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, OAUTH_CONFIG_ENTRY, update)
                .setPatchMode(true)
                .setNwIdFilterCriteria(record.getString("nwId"))
                .build()
                .execute(conn);
        } catch (NwException ex) {
            // At this point the server has already issued the token, but a failed write still ends
            // the call with an exception and returns no token.
            throw new NwSysExternalOAuthHandlerException(ex, ErrorCode.INVALID_OAUTH_CONFIG_RECORD_UPDATE,
                parameters.getOAuthName());
        }
        return accessToken;
    }

    /**
     * Parameters of the client credentials grant.
     */
    private static final class ClientCredentialsParameters extends OAuthParameters {

        ClientCredentialsParameters(Document oAuthRecord) throws NwException {
            super(oAuthRecord);
        }

        @Override
        protected String getGrantType() {
            return CLIENT_CREDENTIALS;
        }

        @Override
        public @NonNull String getEncodedRequestBody() {
            // Gives, for example,
            // "grant_type=client_credentials&client_id=a%2Fb&client_secret=..." with each value
            // form-encoded.
            String body = "grant_type=" + getGrantType() + "&client_id=" + encode(getClientId()) + "&client_secret="
                + encode(getClientSecret());
            // The scope parameter is added only when a scope is set.
            return StringUtils.isEmpty(getScope()) ? body : body + "&scope=" + encode(getScope());
        }

        private static String encode(String value) {
            // URLEncoder form-encodes in UTF-8, so a space becomes "+"; for example, the scope
            // "read write" is sent as "read+write".
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
