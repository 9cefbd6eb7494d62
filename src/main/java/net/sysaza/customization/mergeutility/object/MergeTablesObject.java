package net.sysaza.customization.mergeutility.object;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Object specifying merging of tables.
 */
@NwDataEnabled
public class MergeTablesObject {

    /**
     * The key string is the same as in the objects entry, so a table entry and an object entry
     * name their table under one key.
     */
    @NwDataField(key = Constants.MergeTables.MERGE_TABLE)
    private String mergeTable;

    /**
     * Fetches mergeTable.
     *
     * @return mergeTable
     */
    public String getMergeTable() {
        return mergeTable;
    }

    /**
     * Sets mergeTable.
     *
     * @param mergeTable mergeTable to be set
     * @return This so API users can chain calls.
     */
    public MergeTablesObject setMergeTable(final String mergeTable) {
        this.mergeTable = mergeTable;
        return this;
    }
}
