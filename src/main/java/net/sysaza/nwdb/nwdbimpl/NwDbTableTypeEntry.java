package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.dataaccess.BdmType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable pair of a table name and its BdmType, as taken by the low level statement builders
 * (key: table name, value: table type).
 */
public class NwDbTableTypeEntry extends AbstractMap.SimpleImmutableEntry<String, BdmType> {

    private static final long serialVersionUID = 1L;

    /**
     * Can be passed wherever a Map.Entry<String, BdmType> is taken, such as the low level builder
     * constructors.
     */
    public NwDbTableTypeEntry(@NonNull String tableName, @NonNull BdmType tableType) {
        super(tableName, tableType);
    }

    public @NonNull String getTableName() {
        return getKey();
    }

    public @NonNull BdmType getTableType() {
        return getValue();
    }
}
