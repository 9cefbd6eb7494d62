/*
 * Key for the zone override assignment cache, made of a zone and a tenant stripe. It converts to
 * and from BSON documents and JSON so the same key can travel in cache messages and be rebuilt on
 * the receiving side. Equality and hashing use only those two fields.
 */
package net.sysaza.zoneoverride;

import java.util.Map;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class ZoneOverrideAssignmentCacheKey extends ZoneOverrideAssignmentKey implements NextworldCacheKey {

    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ZoneOverrideAssignmentCacheKey.class);

    public ZoneOverrideAssignmentCacheKey() {
    }

    ZoneOverrideAssignmentCacheKey(@NonNull String zone, @NonNull String nwTenantStripe) {
        super(zone, nwTenantStripe);
    }

    /**
     * The copy leaves the caller's document unchanged. Fields such as ZoneOverrideConfigName are
     * removed from the copy before it is serialized.
     */
    public static String toCacheMessageKey(@NonNull Document document) {
        // Keep only the key fields so the JSON can be deserialized back into a cache key
        Document shallowCopy = new Document(document);
        shallowCopy.keySet().retainAll(FIELD_TYPE_MAP.keySet());
        return shallowCopy.toJson();
    }

    static @NonNull ZoneOverrideAssignmentCacheKey fromDocument(@NonNull Document document) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideAssignmentCacheKey.class, document);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }

    /**
     * This is the reverse of toCacheMessageKey. It rebuilds a key from the JSON carried in a cache
     * message.
     */
    static @NonNull ZoneOverrideAssignmentCacheKey fromCacheMessageKey(@NonNull String json) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideAssignmentCacheKey.class, json);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }

    public String toJson() {
        return toDocument().toJson();
    }

    Document toDocument() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }

    /**
     * hashCode and equals both use only the zone and the tenant stripe. Two keys built from
     * different documents therefore hit the same cache entry when those fields match.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getZone(), getNwTenantStripe());
    }

    /**
     * equals calls methods on getZone and getNwTenantStripe without a null check, so both fields
     * must be set before a key is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ZoneOverrideAssignmentCacheKey that = (ZoneOverrideAssignmentCacheKey) o;
        return getZone().equals(that.getZone()) &&
               getNwTenantStripe().equals(that.getNwTenantStripe());
    }
}
