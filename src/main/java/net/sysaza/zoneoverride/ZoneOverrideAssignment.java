/*
 * Data-mapped row of the zone override config assignments table. It adds the assigned config name
 * to the zone and tenant-stripe key fields it inherits.
 */
package net.sysaza.zoneoverride;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class ZoneOverrideAssignment extends ZoneOverrideAssignmentKey {

    /**
     * The table and its CLOUDAUTH BdmType, used together when querying assignments.
     */
    static final Map.Entry<String, BdmType> ASSIGNMENT_TABLE_ENTRY = Map.entry("ZoneOverrideConfigAssignments", BdmType.CLOUDAUTH);
    /**
     * Field types worked out once from this class's mapping annotations. Queries pass them on so
     * that returned rows are typed to match.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ZoneOverrideAssignment.class);

    @NwDataField(key = "ZoneOverrideConfigName", type = NwDataFieldType.TEXT, required = true)
    private String configName;

    public String getConfigName() {
        return configName;
    }

    /**
     * A mapping failure is rethrown as ZoneOverridesException, so callers do not have to declare
     * NwSysDataUtilsException.
     */
    static ZoneOverrideAssignment fromDocument(@NonNull Document document) {
        try {
            return NwDataUtils.documentToObject(ZoneOverrideAssignment.class, document);
        } catch (NwSysDataUtilsException ex) {
            throw new ZoneOverridesException(ex);
        }
    }
}
