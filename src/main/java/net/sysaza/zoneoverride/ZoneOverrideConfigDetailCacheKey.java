/*
 * Identifies one cached zone override record by tenant, configuration name, table and object; the
 * four fields come from ZoneOverrideConfigDetailKey. Keys move between JSON, BSON documents and
 * objects. toCacheMessageKey trims a record document down to the fields this class maps and
 * serializes it to JSON. fromCacheMessageKey parses such JSON back into a key. equals and hashCode
 * use the same four fields, so a key rebuilt from a message matches the key the service built for
 * the same tuple.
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

/**
 * Cache key for {@link ZoneOverrideConfigDetail} based data.
 * Used in {@link ZoneOverrideConfigDetailCache}.
 *
 */
@NwDataEnabled
public final class ZoneOverrideConfigDetailCacheKey
        extends ZoneOverrideConfigDetailKey<ZoneOverrideConfigDetailCacheKey> implements NextworldCacheKey {
    /**
     * The field names NwDataUtils reports for this class; toCacheMessageKey uses them as the
     * allow-list when trimming a document.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ZoneOverrideConfigDetailCacheKey.class);

    /**
     * Leaves all fields null until deserialization fills them.
     */
    public ZoneOverrideConfigDetailCacheKey() {
        // Required constructor by NwDataUtils
    }

    ZoneOverrideConfigDetailCacheKey(String tenant, String configName, String tableName, String objectName) {
        super(tenant, configName, tableName, objectName);
    }

    @Override
    protected ZoneOverrideConfigDetailCacheKey getThis() {
        return this;
    }
     /**
     * Converts {@link ZoneOverrideConfigDetail} based data to a cache message key.
     * <p>
     *     The underlying JSON representation contains only the fields relevant to the cache, i.e. the key fields
     *     of this class.
     * </p>
     */
    public static String toCacheMessageKey(@NonNull Document document) {
        // Copies the entries first, so that retainAll below does not strip fields from the
        // caller's document.
        Document shallowCopy = new Document(document);
        // Drops every field not named in FIELD_TYPE_MAP, such as ZoneFieldOverridesSub, so the
        // message carries only key fields. A key field missing from the document stays missing.
        shallowCopy.keySet().retainAll(FIELD_TYPE_MAP.keySet());
        return shallowCopy.toJson();
    }

    static @NonNull ZoneOverrideConfigDetailCacheKey fromDocument(@NonNull Document document) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideConfigDetailCacheKey.class, document);
        } catch (NwSysDataUtilsException ex) {
            // Turns the checked conversion failure into the package's runtime exception.
            throw new ZoneOverridesException(ex);
        }
    }

    static @NonNull ZoneOverrideConfigDetailCacheKey fromCacheMessageKey(@NonNull String json) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideConfigDetailCacheKey.class, json);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }

    public String toJson() {
        // Serializes every mapped field of this key through the document form.
        return toDocument().toJson();
    }

    Document toDocument() {
        try {
            return NwDataUtils.objectToDocument(this);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys always hash alike.
        return Objects.hash(nwTenantStripe, configName, tableName, objectName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ZoneOverrideConfigDetailCacheKey that = (ZoneOverrideConfigDetailCacheKey) o;
        // Dereferences each field of this key, so all four must be set. The four-argument
        // constructor guarantees this; a key from the no-arg constructor relies on deserialization
        // filling the required fields.
        return nwTenantStripe.equals(that.nwTenantStripe)
                && configName.equals(that.configName)
                && tableName.equals(that.tableName)
                && objectName.equals(that.objectName);
    }
}
