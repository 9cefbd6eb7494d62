/*
 * Builds a signed JWT for an external endpoint call from a named token record. establishSession
 * fetches the record through JWToken's cache and turns its header rows into header parameters and
 * its claim rows into claims. It then signs them with the record's secret and returns the compact
 * token string. Claims marked as aliases take their value from the first populated request mapping
 * document, found through the context's field aliases; other claims use their stored or system
 * value. Any exception raised while building is rethrown as NwSysEndpointException with
 * UNABLE_TO_CREATE_JWT.
 */
package net.sysaza.callouts.auth;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ExtEndptJWTAuth implements ExtEndptAuth
{
    /**
     * TokenName of the record; it is the cache lookup name for both establishSession and
     * useTokenMap, and getName returns it.
     */
    private final String jwtName;

    public ExtEndptJWTAuth(@NonNull final String name)
    {
        jwtName = name;
    }

    @Override
    public HttpRequest.Builder generateHeader(final ExtEndptContext endpointCtx, final String endpointName, final HttpRequest.Builder builder)
    {
        // Adds nothing to the request; the builder is returned unchanged.
        return builder;
    }

    @Override
    public String establishSession(final ExtEndptContext endpointCtx) throws NwSysEndpointException, NwAppEndpointException
    {
        try
        {
            // getToken returns null when the cache loader failed, so requireNonNull raises a
            // NullPointerException naming the record, and the generic catch below wraps it.
            final JWToken tokenConfig = JWToken.getToken(endpointCtx.getNwCtx(), jwtName);
            Objects.requireNonNull(tokenConfig, String.format("JWToken can't be null when getting it out of the cache for record: %1$s", jwtName));

            final JwtBuilder tokenBuilder = Jwts.builder();
            // Header creation
            {
                final List<JWTHeader> headers = tokenConfig.getHeaders();
                // getHeaders never returns null; with an empty list setHeaderParams is skipped, so
                // the token carries only the header jjwt writes by itself.
                if (headers != null && !headers.isEmpty())
                {
                    final Map<String, Object> headerMap = new HashMap<>();
                    for (final JWTHeader header : headers)
                    {
                        // Values are resolved on every call, so SYSTEM-typed headers can differ
                        // per token. When two rows share a name, the later row wins because
                        // HashMap.put overwrites.
                        headerMap.put(header.getName(), header.getValue(endpointCtx.getNwCtx()));
                    }
                    tokenBuilder.setHeaderParams(headerMap);
                }
            }
            // Claim Creation
            {
                final List<JWTClaim> claims = tokenConfig.getClaims();
                if (claims != null && !claims.isEmpty())
                {
                    final Map<String, Object> claimMap = new HashMap<>();
                    for (final JWTClaim claim : claims)
                    {
                        Objects.requireNonNull(claim, "Claim can't be null when iterating over all claims.");
                        // Example: a claim with tokenIsAlias true and aliasName "acct" reads
                        // "acct"'s mapped field from the request data. If the context has no field
                        // aliases (null), the same claim falls back to its stored or system value
                        // instead of failing.
                        if (claim.isTokenAlias() && endpointCtx.getFieldAliases() != null)
                        {
                            claimMap.put(claim.getName(), resolveAliasValue(endpointCtx, claim));
                        }
                        else
                        {
                            // Duplicate claim names overwrite earlier ones, as with headers.
                            claimMap.put(claim.getName(), claim.getValue(endpointCtx.getNwCtx()));
                        }
                    }
                    tokenBuilder.addClaims(claimMap);

                }
            }

            // Build token
            final SecretKeySpec secret_key = new SecretKeySpec(tokenConfig.getSecret().getBytes(), tokenConfig.getAlgorithm());
            // The record's algorithm name becomes the key's algorithm, and jjwt's signWith(Key)
            // chooses the signature algorithm from the key. A null secret makes getBytes throw,
            // and the generic catch wraps that.
            return tokenBuilder.signWith(secret_key).compact();
        }
        catch (final NwException e)
        {

            // An NwException with an error code gets its message localized to the context's locale
            // with its original arguments; without a code its own localized message is used.
            throw new NwSysEndpointException(endpointCtx,
                                             e,
                                             NwSysEndpointException.ErrorCode.UNABLE_TO_CREATE_JWT,
                                             e.getErrorCode() != null ? e.getErrorCode().getErrorMessage(endpointCtx.getNwCtx().getLocale(), e.getOriginalArgs()) :
                                             e.getLocalizedMessage());
        }
        catch (final Exception e)
        {
            // Catches everything else, including the NullPointerExceptions from requireNonNull and
            // the NwSysEndpointExceptions thrown by alias resolution, and wraps them under the
            // same code.
            throw new NwSysEndpointException(endpointCtx, e, NwSysEndpointException.ErrorCode.UNABLE_TO_CREATE_JWT, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean useTokenMap(final ExtEndptContext endpointCtx) throws NwSysEndpointException
    {
        // Uses the same cache as establishSession, but a failed load surfaces here as an unwrapped
        // NullPointerException.
        final JWToken token = JWToken.getToken(endpointCtx.getNwCtx(), jwtName);
        Objects.requireNonNull(token, String.format("JWToken can't be null when getting it out of the cache for record: %1$s", jwtName));
        return token.isReusable();
    }

    @Override
    public String getName()
    {
        return jwtName;
    }


    /**
     * Reads an aliased claim value: alias name to mapped field name, then that field from the
     * first request mapping document.
     */
    private static String resolveAliasValue(@NonNull final ExtEndptContext endpointCtx, final JWTClaim claim) throws NwSysEndpointException
    {
        final List<Document> requestMappingTableDocuments = endpointCtx.getPopulatedSchemas();
        // getPopulatedSchemas must not be null; an empty list raises
        // MISSING_REQUEST_MAPPING_TABLE.
        if (requestMappingTableDocuments.isEmpty())
        {
            throw new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.MISSING_REQUEST_MAPPING_TABLE);
        }
        // Only the first populated document is consulted, even if there are more.
        final Document requestMappingDoc = endpointCtx.getPopulatedSchemas().get(0);
        Objects.requireNonNull(requestMappingDoc, "Request mapping document can't be null");

        final String aliasName = claim.getAliasName();
        final String fieldName = getAliasResolvedFieldName(endpointCtx, aliasName);
        final Object value = requestMappingDoc.get(fieldName);
        final String stringValue;
        // A Document value is treated as an encrypted field and decrypted under its field name; a
        // String is used as is.
        if (value instanceof Document)
        {
            stringValue = EncryptData.getDecryptedValue(fieldName, value);
        }
        else if (value instanceof String)
        {
            stringValue = (String) value;
        }
        else
        {
            // Any other value, including a missing field (null) or a number, raises
            // INVALID_FIELD_ALIAS_VALUE carrying the alias, field and value text.
            throw new NwSysEndpointException(endpointCtx,
                                             NwSysEndpointException.ErrorCode.INVALID_FIELD_ALIAS_VALUE,
                                             aliasName,
                                             fieldName,
                                             value != null ? value.toString() : "null value.");
        }
        NwServerLogger.debug(() -> String.format("Using an alias called: %1$s. That resolved to the field named: %2$s.",
                                                 aliasName,
                                                 fieldName));
        return stringValue;
    }

    private static String getAliasResolvedFieldName(@NonNull final ExtEndptContext endpointCtx, final String aliasName) throws NwSysEndpointException
    {
        // Takes the first alias whose alias name matches. StringUtils.equals is null-safe, so a
        // null aliasName matches an alias entry with a null name. Example: aliases
        // [("acct","AccountNo")] with aliasName "acct" gives "AccountNo"; with "cust" it raises
        // UNABLE_TO_FIND_ALIAS.
        return endpointCtx.getFieldAliases().stream()
                .filter(fieldAlias -> StringUtils.equals(aliasName, fieldAlias.getAliasName()))
                .findFirst()
                .orElseThrow(() -> new NwSysEndpointException(endpointCtx, NwSysEndpointException.ErrorCode.UNABLE_TO_FIND_ALIAS, aliasName))
                .getFieldMappingName();
    }
}
