/*
 * Holds one stored zone override record and answers field lookups from it. The record is built in
 * one of two ways: NwDataUtils deserializes a document and then runs the post-deserialization
 * hook, or code calls setFieldOverrides, which runs the same hook. Both paths rebuild overridesMap
 * from the fieldOverrides list. getZoneSpecificValue and getOverriddenFields read only
 * overridesMap, so the map must be rebuilt after any change to the list.
 */
package net.sysaza.zoneoverride;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Zone override configuration for one tenant, configuration name, table and object.</br>
 * The field overrides are stored as a list of {@link ZoneFieldOverride} elements in the
 * {@code ZoneFieldOverridesSub} subtable. The {@code @NwDataPostDeserialization}-annotated method constructs the
 * {@code overridesMap} map from this list.
 */
@NwDataEnabled
public final class ZoneOverrideConfigDetail
        extends ZoneOverrideConfigDetailKey<ZoneOverrideConfigDetail> implements ZoneOverrides {

    /**
     * Pairs the detail table name with its BdmType; the detail cache passes this pair to address
     * its query.
     */
    static final Map.Entry<String, BdmType> CONFIG_DETAIL_TABLE_ENTRY =
            Map.entry(ZoneOverrideConstants.ZONE_OVERRIDE_CONFIG_DETAIL_TABLE_NAME, BdmType.CLOUDAUTH);
    /**
     * Maps each annotated field of this class to its stored type; the cache query uses it to type
     * the returned document.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ZoneOverrideConfigDetail.class);

    @NwDataField(key = "nwHeaderId", type = NwDataFieldType.ID)
    private String nwHeaderId;

    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String nwId;

    @Override
    protected ZoneOverrideConfigDetail getThis() {
        return this;
    }

    ZoneOverrideConfigDetail setNwHeaderId(String nwHeaderId) {
        this.nwHeaderId = nwHeaderId;
        return this;
    }

    /**
     * Replaces the field overrides and rebuilds the overrides map.
     */
    ZoneOverrideConfigDetail setFieldOverrides(List<ZoneFieldOverride> fieldOverrides) {
        this.fieldOverrides = fieldOverrides;
        // Keeps overridesMap in step with the new list; without this call, lookups would keep
        // answering from the previous list.
        postDeserialize();
        return this;
    }

    @NwDataField(key = ZoneOverrideConstants.MAPPINGS_FIELD, type = NwDataFieldType.SUBTABLE)
    private List<ZoneFieldOverride> fieldOverrides = Collections.emptyList();
    private Map<String, Object> overridesMap = Collections.emptyMap();

    @NwDataPostDeserialization
    private void postDeserialize() {
        // A null list gives an empty map through emptyIfNull. toUnmodifiableMap throws
        // IllegalStateException when two overrides name the same field, and NullPointerException
        // when a name or value is null.
        overridesMap = CollectionUtils.emptyIfNull(fieldOverrides).stream()
                .collect(Collectors.toUnmodifiableMap(ZoneFieldOverride::getFieldName, ZoneFieldOverride::getValue));
    }

    @Override
    public <T> T getZoneSpecificValue(String name, T defVal) {
        // Returns defVal when name has no entry; otherwise returns the stored value cast to the
        // caller's type.
        return (T) overridesMap.getOrDefault(name, defVal);
    }

    @Override
    public Set<String> getOverriddenFields() {
        // The view is taken over the current map object, so a set returned before a later
        // setFieldOverrides call keeps the old names.
        return Collections.unmodifiableSet(overridesMap.keySet());
    }

    String getNwId() {
        return nwId;
    }

    static ZoneOverrideConfigDetail fromDocument(@NonNull Document document) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideConfigDetail.class, document);
        } catch (NwSysDataUtilsException ex) {
            // Wraps the checked exception in the runtime ZoneOverridesException, so this method
            // can be used inside Optional.map in the cache loader.
            throw new ZoneOverridesException(ex);
        }
    }
}
