package net.sysaza.dataaccess.archiving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmProcessor.SchemaLookups;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * <b>TableArchiveInfo</b> stores useful information of a table necessary for
 * archiving. This information includes table name as well as the map of table
 * lookups related fields for that table
 *
 */
public class TableArchiveInfo {
    /**
     * Name as resolved by BdmProcessor, which may differ from the name passed to build.
     */
    private String table;
    private BdmType bdmType;
    /**
     * Each key is a lookup on this table; its value lists the field names of the lookup table's
     * own table lookups.
     */
    private Map<SchemaLookups, List<String>> tableLookupRelatedFieldsMap;

    public TableArchiveInfo(@NonNull String table, @NonNull BdmType bdmType, @NonNull Map<SchemaLookups, List<String>> tableLookupRelatedFieldsMap) {
        Objects.requireNonNull(table, "Error : table is null in TableArchiveInfo!");
        Objects.requireNonNull(bdmType, "Error : bdmType is null in TableArchiveInfo!");
        Objects.requireNonNull(tableLookupRelatedFieldsMap, "Error : tableLookupRelatedFieldsMap is null in TableArchiveInfo!");
        this.table = table;
        this.bdmType = bdmType;
        this.tableLookupRelatedFieldsMap = tableLookupRelatedFieldsMap;
    }

    public String getTable() {
        return table;
    }

    public BdmType getBdmType() {
        return bdmType;
    }

    public Map<SchemaLookups, List<String>> getTableLookupRelatedFieldsMap() {
        return tableLookupRelatedFieldsMap;
    }

    /**
     * This method builds the <b>TableArchiveInfo</b> instance based on the input
     * nwCtx and table name<br>
     * Its main objective is to get the map of table lookups related fields, by
     * looping through the table lookups and appending related fields list.
     * Only main, header and detail tables are supported.
     * <ul>
     * <li>For Example : <br>
     * Customer lookup record is : Customer Lookup, PN, Name <br>
     * This table lookup has 2 related fields : PN, Name.
     * </ul>
     *
     * @param nwCtx
     *            the nwContext or session information
     * @param table
     *            the table which table lookup related fields to be retrieved
     *            from
     * @return the built TableArchiveInfo instance from the table and nwCtx
     * @throws NwException
     */
    public static TableArchiveInfo build(@NonNull NwContext nwCtx, @NonNull String table) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in TableArchiveInfo build");
        Objects.requireNonNull(table, "Error : table is null in TableArchiveInfo build");
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        // Any other table type fails before the lookup map is built, with the type as the message
        // argument.
        if (bdm.getTableType() != NwTableType.Main && bdm.getTableType() != NwTableType.Header && bdm.getTableType() != NwTableType.Detail) {
            throw new NwSysArchiveException(NwSysArchiveException.ErrorCode.UNSUPPORTED_TABLE_TYPE, bdm.getTableType().toString());
        }
        Map<SchemaLookups, List<String>> tableLookupRelatedFieldsMap = buildTableLookupRelatedFieldsMap(nwCtx, bdm);
        // The stored name comes from the BDM, not from the table argument.
        return new TableArchiveInfo(bdm.getbdmName(), bdm.getBdmType(), tableLookupRelatedFieldsMap);
    }

    /**
     * This method creates the map of table lookups to their related fields, by
     * looping through all the table lookups and appending their related fields
     * lists as values to the map. The keys of the map are the table lookups
     * themselves
     *
     * @param nwCtx
     *            the nwContext of session information
     * @param bdm
     *            the bdmProcessor instance helpful in building the tableLookups
     *            list/details
     * @return the built map with keys as the table lookups and values as the
     *         related fields for the given table lookup.
     * @throws NwException
     */
    private static Map<SchemaLookups, List<String>> buildTableLookupRelatedFieldsMap(NwContext nwCtx, BdmProcessor bdm) throws NwException {
        Map<SchemaLookups, List<String>> tableLookupRelatedFieldsMap = new HashMap<>();

        // Get the table lookups, go through them, and append their related fields.
        Map<String, SchemaLookups> lookupList = bdm.getSchemaLookupList();
        // Creates one BdmProcessor per lookup, so the build cost grows with the number of lookups.
        for (SchemaLookups tableLookup : lookupList.values()) {
            String tableLookupTable = tableLookup.getTable();
            BdmProcessor tableLookupBdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTable);
            List<DataDictBuilder> dataDictBuilderRelatedFields = tableLookupBdm.getTableLookupList();
            List<String> relatedFields = new ArrayList<String>();
            for (DataDictBuilder relatedField : dataDictBuilderRelatedFields) {
                relatedFields.add(relatedField.getName());
            }
            // The lookup object is the key, so key uniqueness depends on SchemaLookups equality; a
            // lookup with no related fields maps to an empty list.
            tableLookupRelatedFieldsMap.put(tableLookup, relatedFields);
        }
        return tableLookupRelatedFieldsMap;
    }
}
