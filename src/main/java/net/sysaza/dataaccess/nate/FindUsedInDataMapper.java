package net.sysaza.dataaccess.nate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.findusages.DataItemFindUsagesUtils;
import net.sysaza.findusages.UsageProfile;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Finds the data items referenced by data mapper objects in table data, using the find usages results.
 */
public class FindUsedInDataMapper {
    /**
     * Top-level field keys that identify a data mapper object in table records.
     */
    private static final Set<String> DATA_MAPPER_OBJECT_KEYS = Set.of("DataMapperObject",
            "VisualizationDataMapperObject", "CommonContextPublisherDataMapperObject",
            "CommonContextSubscriberDataMapperObject");

    private static final String FROM_VALUE = "sourceValue";
    private static final String TO_VALUE = "destinationValue";

    private FindUsedInDataMapper() {
    }

    /**
     * Get the set of records associated to each data item name present in a data mapper object.
     * @param nwCtx context used for communicating/iterating over the correct db
     * @return a map linking every data item present in a data mapper object to the records it appears in
     */
    public static Map<String, Set<String>> getNamesOfAllDataItemsInDataMapper(NwContext nwCtx) throws NwException {
        // Maps each data item name to the set of record labels it appears in, such as
        // "Applications: MyApp".
        Map<String, Set<String>> dataItemsToTablesTheyAppearInMap = new HashMap<>();
        DataItemFindUsagesUtils usagesUtilsAll = new DataItemFindUsagesUtils(DATA_MAPPER_OBJECT_KEYS);
        Map<String, UsageProfile> usagesAll = usagesUtilsAll.findUsages(nwCtx);
        for (var usage : usagesAll.entrySet()) {
            String tableToQuery = usage.getKey();
            UsageProfile usageProfile = usage.getValue();
            // only continue if there are no main subtables with data mapper objects
            throwErrorIfUsedInMainSubtables(usageProfile, tableToQuery);
            Map<String, Set<String>> subtablesUsedInToDataMapperTypesMap = usageProfile.getUsedInSubSubtables();
            Set<String> dataMapperTypesUsedTopLevel = usageProfile.getUsedDataItems();
            // Skipped only when there is neither a top-level nor a nested subtable usage.
            if (subtablesUsedInToDataMapperTypesMap.isEmpty() && !usageProfile.isUsedInTopLevel()) {
                // no need to iterate on this table's records, as the data mapper is not present anywhere
                continue;
            }
            // Stream mode reads the table row by row, and both the connection and the result set
            // are closed per table.
            try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.NOTYPE);
                 NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableToQuery).setStreamMode(true).build().execute(connect)) {
                while (result.hasNext()) {
                    // For each row
                    Document tableDoc = result.next();
                    String recordIdentifier = "";
                    // Applications and table schema records are labeled by name, others by nwId; a
                    // missing value gives an empty label suffix such as "Applications: ".
                    if (tableToQuery.equals("Applications")) {
                        String appName = tableDoc.getString("ApplicationName", "");
                        recordIdentifier = tableToQuery + ": " + appName;
                    } else if (tableToQuery.equals(TableSchemaUtils.getTableName())) {
                        String tableName = tableDoc.getString("TableSchema", "");
                        recordIdentifier = tableToQuery + ": " + tableName;
                    } else {
                        String nwId = tableDoc.getString("nwId", "");
                        recordIdentifier = tableToQuery + ": " + nwId;
                    }
                    // check top level data mapper objects
                    checkForDataMapperObj(recordIdentifier, tableDoc, dataMapperTypesUsedTopLevel, dataItemsToTablesTheyAppearInMap);

                    // check data mapper objects of subtables
                    for (var subtableNameToDataMapperObj : subtablesUsedInToDataMapperTypesMap.entrySet()) {
                        String subtableName = subtableNameToDataMapperObj.getKey();
                        Set<String> dataMapperObjects = subtableNameToDataMapperObj.getValue();
                        // Records without this subtable are skipped rather than failing.
                        if (tableDoc.getDocumentList(subtableName) != null) {
                            for (Document doc : tableDoc.getDocumentList(subtableName)) {
                                checkForDataMapperObj(recordIdentifier, doc, dataMapperObjects, dataItemsToTablesTheyAppearInMap);
                            }
                        }
                    }
                }
            }
        }
        return dataItemsToTablesTheyAppearInMap;
    }

    private static void checkForDataMapperObj(String recordFoundLocation, Document tableDoc, Set<String> dataMapperObjects,
                                              Map<String, Set<String>> dataItemsToTablesTheyAppearInMap) {
        // Quick rejection of documents that hold none of the expected keys before each key is
        // read.
        if (CollectionUtils.containsAny(tableDoc.keySet(), dataMapperObjects)) {
            for (String dataMapperObject : dataMapperObjects) {
                if (tableDoc.getDocumentList(dataMapperObject) != null) {
                    // check source and destination values of the data mapper object for data items
                    for (Document doc : tableDoc.getDocumentList(dataMapperObject)) {
                        getItemAtKey(doc, recordFoundLocation, dataItemsToTablesTheyAppearInMap, FROM_VALUE);
                        getItemAtKey(doc, recordFoundLocation, dataItemsToTablesTheyAppearInMap, TO_VALUE);
                    }
                }
            }
        }
    }

    private static void getItemAtKey(Document doc, String recordFoundLocation, Map<String, Set<String>> dataItemsToTablesTheyAppearInMap, String key) {
        // A value may be a list or a single string; non-string list entries and empty strings are
        // ignored, and any other type is skipped.
        if (doc.get(key) instanceof List) {
            List dataItemList = doc.getList(key);
            for (Object s : dataItemList) {
                if (s instanceof String) {
                    // Sets deduplicate repeated hits from the same record.
                    dataItemsToTablesTheyAppearInMap.computeIfAbsent((String) s, k -> new HashSet<String>()).add(recordFoundLocation);
                }
            }
        } else if (doc.get(key) instanceof String && !StringUtils.isEmpty(doc.getString(key))) {
            dataItemsToTablesTheyAppearInMap.computeIfAbsent(doc.getString(key), k -> new HashSet<String>()).add(recordFoundLocation);
        }
    }

    private static void throwErrorIfUsedInMainSubtables(UsageProfile usageProfile, String tableName) throws NwException {
        // if we are present in any main subtables, throw an error
        if (!usageProfile.getUsedInMainSubtables().isEmpty()) {
            throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.GLOBALIZATION_FOUND_TABLE_WITH_MAIN_SUBTABLE_WITH_DATA_MAPPER,
                    tableName, usageProfile.getUsedInMainSubtables().toString());
        }
    }

}
