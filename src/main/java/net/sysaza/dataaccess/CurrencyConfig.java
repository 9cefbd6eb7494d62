/*
 * Holds one currency's standard decimals, per-profile-group extended precision and symbol, as read
 * from the CurrencyConfig table, and serves them through a shared cache keyed by zone, tenant and
 * currency code. getConfig builds a key that carries the caller's context. On a miss, the cache
 * loader uses that context to load the record as the user, then drops the context from the key.
 * The nested cache method reacts to CURRENCY_CONFIG messages by evicting one entry, or the whole
 * cache when any key part is missing, so the next read reloads from the table. The precision
 * getters fall back to the standard decimals when no profile-group definition supplies a value.
 */
package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cached list of standard and extended currency decimal display values extracted from CurrencyConfig table
 */
@NwDataEnabled(table = CurrencyConfig.CURRENCY_CONFIG_TABLE, uniqueKey = CurrencyConfig.CURRENCY_CODE_KEY)
@SuppressWarnings({ "java:S3077", "java:S2160" })
public class CurrencyConfig extends NwLoadableTenantObject<CurrencyConfig> {

    // This also names the configuration property that sets the cache's entry limit.
    public static final String CURRENCY_CONFIG_TABLE = "CurrencyConfig";

    // The entry limit comes from the configuration property named after the table, and is 50 when
    // that property is unset.
    private static final NextworldCache<CacheKey, CurrencyConfig> cache = new NextworldCacheBuilder(NextworldCacheBuilder.CacheType.AUTO, CurrencyConfig.class.getSimpleName(),
            NextworldCacheUtils.generateDeepVersionUId(CurrencyConfig.class), false)
                    .setCacheLimit(ConfigProperties.getProperty(Integer.class, CURRENCY_CONFIG_TABLE, 50)).setCacheLoader(loaderKey -> {
                        CacheKey key = (CacheKey)loaderKey;

                        try {
                            NwContext ctx = key.context;
                            key.context = null; // context is only needed for this load, so release it from the key
                            return loadAsUserViaName(CurrencyConfig.class, ctx, key.getCurrencyCode());
                        } catch (Exception ex) {
                            NwServerLogger.error(() -> String.format("Exception caught during currency config load. Stack trace: %s",
                                    NwDebugUtils.parseStackTrace(ex.getStackTrace())));
                            // The exception is logged with its stack trace and rethrown; getConfig
                            // catches CacheLoaderException and returns null instead of propagating
                            // it.
                            throw ex;
                        }
                    }).buildOrGetExisting();

    // Callers must handle null, which is returned when loading fails with CacheLoaderException. On
    // a cache hit, only the context's zone and tenant matter, because only they form part of the
    // key.
    public static CurrencyConfig getConfig(@NonNull NwContext context, @NonNull String code) {
        try {
            return cache.get(new CacheKey(context, code));
        } catch (CacheLoaderException e) {
            // Could not load currency so return null
            return null;
        }
    }

    public static final String CURRENCY_CODE_KEY = "CurrencyCode";

    @NwDataField(key = CURRENCY_CODE_KEY, type = NwDataFieldType.TEXT)
    private String code;

    public static final String CURRENCY_DECIMALS_KEY = "CurrencyDecimals";

    @NwDataField(key = CURRENCY_DECIMALS_KEY, type = NwDataFieldType.NUMBER)
    private Integer standardDecimals = null;

    @NwDataField(key = "ExtendedPrecisionDefinitions", type = NwDataFieldType.SUBTABLE)
    private transient List<ExtendedPrecisionDefinition> extendedPrecisionDefinitions = null;

    public static final String CURRENCY_VALUE_KEY = "CurrencyValue";

    @NwDataField(key = "CurrencySymbol", type = NwDataFieldType.TEXT)
    private String currencySymbol;

    public String getCode() {
        return code;
    }

    public Integer getStandardDecimals() {
        return standardDecimals;
    }

    // The first matching definition wins. For example, with standard decimals 2 and a "Sales"
    // definition of precision 4, "Sales" gives 4 and "Ops" gives 2. A "Sales" definition with null
    // precision, a null group, or no definitions at all also gives 2.
    public Integer getExtendedDecimals(String profileGroup) {
        if (extendedPrecisionDefinitions == null || profileGroup == null) {
            return standardDecimals;
        }

        for (ExtendedPrecisionDefinition def : extendedPrecisionDefinitions) {
            if (StringUtils.equals(profileGroup, def.getAssociatedProfileGroup())) {
                return def.getExtendedPrecision() == null ? standardDecimals : def.getExtendedPrecision();
            }
        }
        return standardDecimals;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Returns whether to display extended precision objects on user profile group.
     * 
     * @param profileGroup
     *        user profile group
     * @return whether 'Use Extended Precision on Display' is checked on corresponding profile group.
     */
    public boolean displayExtendedPrecision(String profileGroup) {
        if (extendedPrecisionDefinitions == null) {
            return false;
        }

        // Unlike getExtendedDecimals, this does not reject a null profileGroup up front.
        // StringUtils.equals treats two nulls as equal, so a null group can match a definition
        // that has no associated group.
        for (ExtendedPrecisionDefinition def : extendedPrecisionDefinitions) {
            if (StringUtils.equals(profileGroup, def.getAssociatedProfileGroup())) {
                return def.getUseExtendedPrecisionOnDisplay();
            }
        }
        return false;
    }

    // Equality and hash use only zone, tenant and currency code. A key built from a context and
    // one built from message strings therefore address the same entry, and the transient context
    // affects neither comparison nor serialization.
    public static class CacheKey implements Serializable, NextworldCacheKey {
        private final String zone;
        private final String tenant;
        private final String currencyCode;

        private transient NwContext context;

        CacheKey(@NonNull NwContext context, @NonNull String code) {
            Objects.requireNonNull(context, "Context must be provided.");
            this.context = context;
            this.zone = context.getZone();
            this.tenant = context.getTenant();
            this.currencyCode = code;
        }

        /**
         * Eviction uses this constructor, building keys from cache-message fields where no context
         * is available, so no loading can be driven by the context.
         */
        CacheKey(@NonNull String code, @NonNull String zone, @NonNull String tenant) {
            Objects.requireNonNull(code, "Currency code must be provided.");
            Objects.requireNonNull(zone, "Zone must be provided.");
            Objects.requireNonNull(tenant, "Tenant must be provided.");
            this.context = null;
            this.zone = zone;
            this.tenant = tenant;
            this.currencyCode = code;
        }

        public String getZone() {
            return zone;
        }

        public String getTenant() {
            return tenant;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public NwContext getContext() {
            return context;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CacheKey cacheKey = (CacheKey) o;

            return Objects.equals(zone, cacheKey.zone) && Objects.equals(tenant, cacheKey.tenant) && Objects.equals(currencyCode, cacheKey.currencyCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(zone, tenant, currencyCode);
        }
    }

    public static class CurrencyConfigCacheMethod implements CacheMethod {

        /**
         * When code, zone or tenant is null or empty, no exact key can be built, so the entire
         * cache is cleared. For example, a message with key "USD" but an empty tenant drops every
         * currency for every tenant.
         */
        private static void clearCacheEntry(String code, String zone, String tenant) {
            if (StringUtils.isAnyEmpty(code, zone, tenant)) {
                cache.clear();
            } else {
                cache.getAndRemove(new CacheKey(code, zone, tenant));
            }
        }

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.CURRENCY_CONFIG);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {
            clearCacheEntry(cacheMessage.getKey(), cacheMessage.getZone(), cacheMessage.getTenant());
        }

        @Override
        public void clearAll(boolean clearSys) {
            // The clearSys flag is not consulted, so every entry is dropped either way.
            clearCacheEntry(null, null, null);
        }

    }
}
