/*
 * Links one table on a record generator to the name of a subtable detail config that generates
 * that table's child records. The config name is stored as text and resolved to a
 * DataGeneratorSubtableDetailConfig on the first getCachedSubtableDetailConfig call, then reused,
 * so later validation and generation through the same row share one config instance.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Data generator subtable detail config rows
 */
@NwDataEnabled
public class RecordGenDataGenSubtableDetailConfigsSTRow {
    public static final String RECORD_GEN_SUBTABLE_DETAIL_TABLE_KEY = "RecordGenSubtableDetailTable";
    public static final String RECORD_GEN_DATA_GEN_SUBTABLE_DETAIL_CONFIG_KEY = "RecordGenDataGenSubtableDetailConfig";

    @NwDataField(key = RECORD_GEN_SUBTABLE_DETAIL_TABLE_KEY, type = NwDataFieldType.TEXT, required = true)
    private String table;

    @NwDataField(key = RECORD_GEN_DATA_GEN_SUBTABLE_DETAIL_CONFIG_KEY, type = NwDataFieldType.TEXT, required = true)
    private String dataGenSubtableDetailConfigName;

    /**
     * Sharing one config instance also shares its lazily built generator map across calls.
     */
    private DataGeneratorSubtableDetailConfig cachedSubtableDetailConfig;

    // **********
    // Getters
    // **********

    public String getTable() {
        return table;
    }

    public String getDataGenSubtableDetailConfigName() {
        return dataGenSubtableDetailConfigName;
    }

    // **********
    // Logic
    // **********

    public DataGeneratorSubtableDetailConfig getCachedSubtableDetailConfig(NwContext nwCtx) throws DataGeneratorException {
        // Resolves only while the cache is empty, so a null fetch result is retried on the next
        // call.
        if (cachedSubtableDetailConfig == null) {
            cachedSubtableDetailConfig =
                DataGeneratorUtils.fetchDataGeneratorSubtableDetailConfigByName(
                    dataGenSubtableDetailConfigName, nwCtx);
        }
        return cachedSubtableDetailConfig;
    }
}
