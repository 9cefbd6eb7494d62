/*
 * Loads and caches named JWT definitions, one per zone, tenant and name, from the EndpointJWTokens
 * table. Once the data layer fills the annotated fields, deserializeObject derives the plain
 * secret from either an encrypted document or a string. getToken reads through a size-limited
 * cache whose loader fetches the record as system metadata using the key's context. A load failure
 * is logged and makes getToken return null. JWTokenCacheMethod handles ENDPOINT_JWT cache messages
 * by evicting one entry, or the whole cache when the message lacks a name, zone or tenant.
 */
package net.sysaza.callouts.auth;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.dataaccess.CurrencyConfig;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "EndpointJWTokens", uniqueKey = JWToken.TOKEN_NAME)
public class JWToken extends NwLoadableTenantCoreAdminObject<JWToken>
{
    private static final String table = "EndpointJWTokens";

    public static final Map.Entry<String, BdmType> tableMap = Map.entry(table, BdmType.TENANTCOREADMIN);

    public static final String JWT_SECRET = "JWTSecret";

    /**
     * Built from this class's field annotations when the class loads.
     */
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(JWToken.class);

    public static final String TOKEN_NAME = "TokenName";
    public static final String REUSABLE_TOKEN = "ReusableToken";
    public static final String JWT_ALGORITHM = "JWTAlgorithm";
    public static final String JWT_HEADERS = "JWTHeaders";
    public static final String JWT_CLAIMS = "JWTClaims";

    @NwDataField(key = TOKEN_NAME, type = NwDataFieldType.TEXT, required = true)
    private String name;
    @NwDataField(key = REUSABLE_TOKEN, type = NwDataFieldType.TRUEFALSE)
    private Boolean reusable;
    /**
     * Raw stored form of the secret. The plain secret below has no data annotation and is set only
     * by deserializeObject.
     */
    @NwDataField(key = JWT_SECRET, type = NwDataFieldType.OBJECT, required = true, unknownType = true)
    private transient Object rawSecretObject;
    private String secret;
    @NwDataField(key = JWT_ALGORITHM, type = NwDataFieldType.TEXT, required = true)
    private String algorithm;
    @NwDataField(key = JWT_HEADERS, type = NwDataFieldType.SUBTABLE)
    private transient List<JWTHeader> headers;
    @NwDataField(key = JWT_CLAIMS, type = NwDataFieldType.SUBTABLE)
    private transient List<JWTClaim> claims;

    @NwDataPostDeserialization
    private void deserializeObject()
    {
        // Runs after deserialization. A value that is neither a Document nor a String, null
        // included, leaves secret null, and establishSession then fails while building the key.
        if (rawSecretObject instanceof Document)
        {
            final Document encryptedSecret = (Document) rawSecretObject;
            secret = EncryptData.getDecryptedValue(JWT_SECRET, encryptedSecret);
        }
        else if (rawSecretObject instanceof String)
        {
            secret = (String) rawSecretObject;
        }
    }

    public String getSecret()
    {
        return secret;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public List<JWTHeader> getHeaders()
    {
        // Returns an empty list when the record has no headers subtable.
        return headers == null ? Collections.emptyList() : Collections.unmodifiableList(headers);
    }

    public List<JWTClaim> getClaims()
    {
        // Returns an empty list when the record has no claims subtable.
        return claims == null ? Collections.emptyList() : Collections.unmodifiableList(claims);
    }

    public boolean isReusable()
    {
        // A missing (null) flag counts as not reusable.
        return Boolean.TRUE.equals(reusable);
    }

    public static JWToken getToken(final NwContext context, final String jwtName)
    {
        try
        {
            // Zone and tenant come from the context, so the same token name in another tenant is a
            // separate entry.
            return cache.get(new CacheKey(context, jwtName, context.getZone(), context.getTenant()));
        }
        catch (final CacheLoaderException e)
        {
            // Callers must handle null; ExtEndptJWTAuth turns it into a NullPointerException
            // naming the record.
            return null;
        }
    }

    /**
     * Holds at most the number of entries given by the "EndpointJWT" config property, 50 when
     * unset.
     */
    private static final NextworldCache<CacheKey, JWToken> cache =
            new NextworldCacheBuilder<CacheKey, JWToken>(NextworldCacheBuilder.CacheType.AUTO,
                                        JWToken.class.getSimpleName(), NextworldCacheUtils.generateDeepVersionUId(CurrencyConfig.class), false)
                    .setCacheLimit(ConfigProperties.getProperty(Integer.class, "EndpointJWT", 50))
                    .setCacheLoader(key -> {
                        try
                        {
                            // Loads with the context carried in the key. Keys made with the
                            // three-argument constructor have no context, so they serve only for
                            // removal.
                            return loadAsSystemMetadataViaName(JWToken.class, key.getContext(), key.getJwtName());
                        }
                        catch (final Exception ex)
                        {
                            NwServerLogger.error(() -> String.format("Exception caught during JWToken load. Stack trace: %s", NwDebugUtils.parseStackTrace(ex.getStackTrace())));
                            // Rethrown after logging; the cache wraps it in the
                            // CacheLoaderException that getToken catches.
                            throw ex;
                        }

                    })
                    .buildOrGetExisting();

    /**
     * Equality and hash use only zone, tenant and name. The transient context is left out, so a
     * removal key built without a context matches the entry loaded with one.
     */
    public static class CacheKey implements Serializable, NextworldCacheKey
    {
        private final String zone;
        private final String tenant;
        private final String jwtName;
        private final transient NwContext context;

        /**
         * Builds a key without a context, used by clearCacheEntry to evict entries.
         */
        CacheKey(@NonNull final String jwtName, @NonNull final String zone, @NonNull final String tenant)
        {
            Objects.requireNonNull(jwtName, "JWToken name must be provided.");
            Objects.requireNonNull(zone, "Zone must be provided.");
            Objects.requireNonNull(tenant, "Tenant must be provided.");

            this.context = null;
            this.zone = zone;
            this.tenant = tenant;
            this.jwtName = jwtName;
        }

        /**
         * Builds a lookup key; it carries the context the loader needs.
         */
        CacheKey(@NonNull final NwContext context, @NonNull final String jwtName, @NonNull final String zone, @NonNull final String tenant)
        {
            Objects.requireNonNull(jwtName, "JWToken name must be provided.");
            Objects.requireNonNull(zone, "Zone must be provided.");
            Objects.requireNonNull(tenant, "Tenant must be provided.");

            this.context = context;
            this.zone = zone;
            this.tenant = tenant;
            this.jwtName = jwtName;
        }

        public String getZone()
        {
            return zone;
        }

        public String getTenant()
        {
            return tenant;
        }

        public String getJwtName()
        {
            return jwtName;
        }

        @Override
        public NwContext getContext()
        {
            return context;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(zone, cacheKey.zone) && Objects.equals(tenant, cacheKey.tenant) && Objects.equals(jwtName, cacheKey.jwtName);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(zone, tenant, jwtName);
        }
    }

    public static class JWTokenCacheMethod implements CacheMethod
    {

        @Override
        public Set<CacheMessageType> getTypes()
        {
            return Set.of(CacheMessageType.ENDPOINT_JWT);
        }

        @Override
        public void execute(final CacheMessage cacheMessage)
        {
            // The message key is taken as the token name.
            clearCacheEntry(cacheMessage.getKey(), cacheMessage.getZone(), cacheMessage.getTenant());
        }

        @Override
        public void clearAll(final boolean clearSys)
        {
            // Null arguments always fall into the full-clear branch below.
            clearCacheEntry(null, null, null);
        }

        private static void clearCacheEntry(final String jwtName, final String zone, final String tenant)
        {
            // isAnyEmpty is true for null or "". Example: a message with tenant "" clears every
            // cached token, not one entry.
            if (StringUtils.isAnyEmpty(jwtName, zone, tenant))
            {
                cache.clear();
            }
            else
            {
                cache.getAndRemove(new CacheKey(jwtName, zone, tenant));
            }
        }
    }

}
