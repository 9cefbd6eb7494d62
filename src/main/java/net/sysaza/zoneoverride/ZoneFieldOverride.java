/*
 * Data-mapped holder for one zone override entry. It pairs a field name with a value, and the
 * value is stored as a chameleon object that is unwrapped when read.
 */
package net.sysaza.zoneoverride;

import java.util.Optional;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class ZoneFieldOverride {

    @NwDataField(key = "ZoneOverrideDataItem", type = NwDataFieldType.TEXT, required = true)
    private String fieldName;

    @NwDataField(key = "ZoneOverrideValue", type = NwDataFieldType.OBJECT, required = true)
    private NwChameleonObject value;

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns null when no value object was mapped. Otherwise it returns the value held inside the
     * chameleon object.
     */
    public Object getValue() {
        return Optional.ofNullable(value)
                .map(NwChameleonObject::getValue)
                .orElse(null);
    }
}
