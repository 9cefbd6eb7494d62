/*
 * Data-enabled holder for one lookup entry. Its name, value, description and system group are each
 * mapped by @NwDataField to a required TEXT field under the given key. The class declares only
 * getters, with no setters or constructors.
 */
package net.sysaza.globalization;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/** Lookup key. */
@NwDataEnabled
public class LookupKey {

    @NwDataField(key = "LookupName", type = NwDataFieldType.TEXT, required = true)
    private String lookupName;
    @NwDataField(key = "LookupValue", type = NwDataFieldType.TEXT, required = true)
    private String lookupValue;
    @NwDataField(key = "LookupDescription", type = NwDataFieldType.TEXT, required = true)
    private String lookupDescription;
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT, required = true)
    private String systemGroup;

    public String getLookupName() {
        return lookupName;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public String getLookupDescription() {
        return lookupDescription;
    }

    public String getSystemGroup() {
        return systemGroup;
    }

}
