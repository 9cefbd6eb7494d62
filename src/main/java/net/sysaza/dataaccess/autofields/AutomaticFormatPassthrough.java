package net.sysaza.dataaccess.autofields;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A value handed to an automatic format under a key, for the format parts that read the
 * passthrough of that key (a row of AutoNumberPassthroughsST).
 */
@NwDataEnabled
public record AutomaticFormatPassthrough(
    @NwDataField(key = "AutoNumberPassthroughKey", type = NwDataFieldType.TEXT, required = true) String key,
    @NwDataField(key = "AutoNumberPassthroughValue", type = NwDataFieldType.TEXT) String value) {

    /**
     * Bean-style getters returning the same as the record accessors key() and value().
     */
    public String getKey() {
        return key;
    }

    /**
     * Only the key is marked required, so this can be null.
     */
    public String getValue() {
        return value;
    }
}
