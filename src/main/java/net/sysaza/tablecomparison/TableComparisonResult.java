/*
 * Compares a prior and a current table definition and stores the differences as a data-enabled
 * record in the TableComparisonResults table. Three static entry points build a result through the
 * private constructor. executeComparison runs the security-group, field and index comparisons,
 * then inserts the result only when field or general-config changes were found.
 * insertNewTableRecord flags a table that has no prior version, and handleFailedComparison records
 * errors. Each compare step appends to a list the constructor creates, and logError both logs a
 * failure and accumulates its user message in the errors text. All three entry points log insert
 * failures instead of throwing them.
 */
package net.sysaza.tablecomparison;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.metadata.TableFieldDefinition;
import net.sysaza.metadata.TableIndex;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class TableComparisonResult extends NwGenericObject {

    private static final String TABLE_NAME =  "TableComparisonResults";

    private static final BdmType TABLE_TYPE = BdmType.CLOUDCOREADMIN;

    /**
     * Pairs the table name with its BDM type. insert passes this pair to the insert builder as the
     * target table.
     */
    private static final Map.Entry TABLE_ENTRY = Map.entry(
        TABLE_NAME,
        TABLE_TYPE);

    /**
     * Computed once when the class loads, from this class's own type, and shared by every
     * instance.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(TableComparisonResult.class);
   
    /**
     * Run key supplied by the caller. It appears with the table name in log messages when an
     * insert fails.
     */
    @NwDataField(key = "TableComparisonRunKey", type = NwDataFieldType.TEXT)
    private String key;

    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String table;

    /**
     * Per-field changes, filled by compareTableFields with additions, modifications and removals.
     */
    @NwDataField(key = "ModifiedFields", type = NwDataFieldType.SUBTABLE)
    private List<TableFieldComparison> tableFields;

    /**
     * Filled by compareSecurityGroup, which adds at most one entry per comparison.
     */
    @NwDataField(key = "GeneralConfigChanges", type = NwDataFieldType.SUBTABLE)
    private List<GenConfigFieldComparison> genConfigFields;

    /**
     * Filled by compareIndexes. containsChanges does not read this list, so index-only differences
     * do not by themselves cause an insert.
     */
    @NwDataField(key = "TableIndexChanges", type = NwDataFieldType.SUBTABLE)
    private List<TableIndexComparison> indexChanges;

    /**
     * Set false at construction and not changed anywhere in this class.
     */
    @NwDataField(key = "Reviewed", type = NwDataFieldType.TRUEFALSE)
    private boolean changeReviewed;

    @NwDataField(key = "NewTable", type = NwDataFieldType.TRUEFALSE)
    private boolean newTable;

    /**
     * Accumulates the user messages from logError, each followed by a comma and a newline. It
     * starts as empty text.
     */
    @NwDataField(key = "ErrorDetailsTextArea", type = NwDataFieldType.TEXTAREA)
    private String errors;

    public TableComparisonResult() {
    }

    public static TableComparisonResult executeComparison(
        final NwContext nwCtx,
        final String key,
        final String table, 
        final TableDefinition priorTable,
        final TableDefinition currentTable
    ) {
        TableComparisonResult comparisonResult = new TableComparisonResult(key, table);

        // Each step appends to its own list and reads only the two definitions, so the order of
        // the three calls does not change what is recorded.
        comparisonResult.compareSecurityGroup(priorTable, currentTable);

        comparisonResult.compareTableFields(nwCtx, priorTable, currentTable);

        comparisonResult.compareIndexes(priorTable, currentTable);

        // containsChanges ignores indexChanges and errors. A table whose only differences are in
        // indexes, or whose field processing failed entirely, is returned to the caller but not
        // stored.
        if (comparisonResult.containsChanges()) {
            try {
                comparisonResult.insert(nwCtx);
            } catch (NwException ex) {
                // A failed insert is only logged, and the caller still receives the fully
                // populated result.
                NwServerLogger.warning(
                    () -> String.format(
                            "Unable to insert result for comparison run '%s' with table '%s'",
                            comparisonResult.getKey(),
                            comparisonResult.getTable()),
                    ex);
            }
        }

        return comparisonResult;
    }

    public static TableComparisonResult insertNewTableRecord(
        final NwContext nwCtx,
        final String key, 
        final String table
    ) {
        TableComparisonResult comparisonResult = new TableComparisonResult(key, table);
        // newTable is set before the insert, so the stored row carries the flag. No definitions
        // are compared, and the change lists stay empty.
        comparisonResult.newTable = true;

        try {
            // Unlike executeComparison, this inserts unconditionally, with no containsChanges
            // check.
            comparisonResult.insert(nwCtx);
        } catch (NwException ex) {
            NwServerLogger.warning(
                () -> "Exception thrown when trying to insert a table comparison result for a new table.",
                ex);
        }
        return comparisonResult;
    }

    public static TableComparisonResult handleFailedComparison(
        final NwContext nwCtx,
        final String key,
        final String table, 
        final Set<NwSysDataAccessException> exceptions
    ) {
        TableComparisonResult comparisonResult = new TableComparisonResult(key, table);

        // Each exception adds one message to errors. With an empty set, a record whose errors text
        // is empty is still inserted.
        for (NwSysDataAccessException ex : exceptions) {
            comparisonResult.logError(
                ex, 
                String.format(
                    "Unable to process Table '%s' in Run '%s'.  Cause: %s.",
                    table, 
                    key,
                    ex.getMessage()));
        }

        try {
            // Inserted regardless of content, so every failed table leaves a stored record.
            comparisonResult.insert(nwCtx);
        } catch (NwException ex) {
            NwServerLogger.warning(
                () -> "Exception thrown when trying to handle failed table comparison result.",
                ex);
        }

        return comparisonResult;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    public static BdmType getTableType() {
        return TABLE_TYPE;
    }

    public static Map.Entry getTableEntry() {
        return TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    public String getKey () {
        return key;
    }

    public String getTable () {
        return table;
    }

    public boolean isNewTable() {
        return newTable;
    }

    public List<GenConfigFieldComparison> getGenConfigFields() {
        return genConfigFields;
    }

    public List<TableFieldComparison> getTableFields() {
        return tableFields;
    }

    public List<TableIndexComparison> getIndexChanges() {
        return indexChanges;
    }

    public String getErrors() {
        return errors;
    }

    void setTableName(String table) {
        this.table = table;
    }

    void setTableFields(List<TableFieldComparison> tableFields) {
        this.tableFields = tableFields;
    }

    void setGenConfigFields(List<GenConfigFieldComparison> genConfigFields) {
        this.genConfigFields = genConfigFields;
    }

    /**
     * NwDataUtils converts the annotated fields, including the three subtable lists, into a BSON
     * Document.
     */
    public Document toDocument() throws NwSysDataUtilsException {
        return NwDataUtils.objectToDocument(this);
    }

    public void insert(final NwContext nwCtx) throws NwException {
        // The document is built before the connection opens, so a conversion failure throws
        // without acquiring a connection.
        Document insertDoc = format();
        // try-with-resources closes the connection whether execute or commit throws. Any failure
        // propagates to the caller as NwException.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, getTableType())) {
            NwDbInsertStatement insert = new NwDbInsertStatementLowLevelBuilder(
                nwCtx, 
                getTableEntry(), 
                insertDoc)
                .setSkipNateProcessing(true)
                .build();
            insert.execute(connect);
            // The commit follows execute on the same connection, so the row is committed before
            // the connection is closed.
            connect.commit();
        }
    }

    void logError(NwException ex, String userMessage) {
        NwServerLogger.warning(
            () -> String.format(
                "Error with TableComparisonRun: %s.  %nUser Error: %s. %nException Error: %s",
                table,
                userMessage,
                ex.getMessage()),
            ex);

        // The constructor sets errors to empty text, but a result made by the public no-argument
        // constructor starts with null, so the null is replaced first.
        if (errors == null) {
            errors = "";
        }
        // For example, logging "A" and then "B" leaves errors as "A, \nB, \n".
        errors = errors + userMessage + ", \n";
    }

    public boolean containsChanges() {
        // The JJWT Collections.isEmpty treats null as empty, so a result whose lists were never
        // set reports no changes.
        return !Collections.isEmpty(tableFields) ||
            !Collections.isEmpty(genConfigFields);
    }

    /*------------Internal Methods-----------*/

    private TableComparisonResult(String keyNwId, String table) {
        // Every list starts empty and mutable, so the compare steps and logError can append
        // without null checks.
        this.key = keyNwId;
        this.table = table;
        this.tableFields = new ArrayList<>();
        this.genConfigFields = new ArrayList<>();
        this.indexChanges = new ArrayList<>();
        this.changeReviewed = false;
        this.errors = "";
    }

    private Document format() throws NwSysDataUtilsException {
        return toDocument();
    }

    private void compareSecurityGroup(
        @NonNull final TableDefinition priorTable,
        @NonNull final TableDefinition currentTable
    ) {
        String priorSecGroup = priorTable.getSecurityGroup();
        String currentSecGroup = currentTable.getSecurityGroup();

        // StringUtils.equals treats two nulls as equal and null against a value as different. For
        // example, a prior group of "A" and a current null records one entry holding "A" and null.
        if (!StringUtils.equals(priorSecGroup, currentSecGroup)) {
            genConfigFields.add(new GenConfigFieldComparison(
                GenConfigFieldComparison.GeneralConfigField.SECURITY_GROUP,
                priorSecGroup,
                currentSecGroup
            ));
        }
    }

    private void compareTableFields(
        final NwContext nwCtx,
        final TableDefinition priorTable,
        final TableDefinition currentTable
    ) {
        // Fields are keyed by name. If a definition lists two fields with the same name, the later
        // one replaces the earlier one in the map.
        Map<String, TableFieldDefinition> priorFieldsMap = new HashMap<>();
        priorTable.getTableFields().forEach(field -> priorFieldsMap.put(field.getName(), field));

        Map<String, TableFieldDefinition> currentFieldsMap = new HashMap<>();
        currentTable.getTableFields().forEach(field -> currentFieldsMap.put(field.getName(), field));

        // First pass over the current fields. A name absent from the prior map is an added field.
        // A name present in both is compared with equals and processed as modified only when the
        // two differ.
        for (TableFieldDefinition currentField : currentFieldsMap.values()) {
            TableFieldComparison fieldComparison = new TableFieldComparison(
                currentField.getName(),
                currentTable.getName());

            if (!priorFieldsMap.containsKey(currentField.getName())) {
                try {
                    fieldComparison.processAddedField(nwCtx, currentField);
                } catch (NwSysDataAccessException ex) {
                    logError(
                        ex, 
                        String.format(
                            "Unable to process added field `%s`.  Cause: %s",
                            currentField.getName(),
                            ex.getMessage()));
                    // On failure, continue skips the status check, so the failed field is recorded
                    // only through the errors text and never in tableFields.
                    continue;
                }
            } else {
                TableFieldDefinition priorField = priorFieldsMap.get(currentField.getName());
                if (!currentField.equals(priorFieldsMap.get(currentField.getName()))) {
                    try {
                        fieldComparison.processModifiedField(nwCtx, priorField, currentField);
                    } catch (NwSysDataAccessException ex) {
                        logError(
                            ex, 
                            String.format(
                                "Unable to process modified field `%s`.  Cause: %s",
                                currentField.getName(),
                                ex.getMessage()));
                        continue;
                    }
                }
            }

            // Only comparisons that ended with a non-empty status are kept. The comparison object
            // is built for every field, whether it changed or not.
            if (StringUtils.isNotEmpty(fieldComparison.getStatus())) {
                tableFields.add(fieldComparison);
            }
        }

        // Second pass over the prior fields, which catches removals. For example, with prior {a,
        // b} and current {b, c}, the first pass handles c as added and compares b, and this pass
        // handles a as removed. For names present in both versions, processRemoved is not called
        // here, and the status check alone decides whether anything is added.
        for (TableFieldDefinition field : priorFieldsMap.values()) {
            TableFieldComparison fieldComparison = new TableFieldComparison(
                field.getName(), 
                currentTable.getName());

            if (!currentFieldsMap.containsKey(field.getName())) {
                try {
                    fieldComparison.processRemoved(nwCtx, field);
                } catch (NwSysDataAccessException ex) {
                    logError(
                        ex, 
                        String.format(
                            "Unable to process deleted field `%s`.  Cause: %s",
                            field.getName(),
                            ex.getMessage()));
                    continue;
                }
            }

            if (StringUtils.isNotEmpty(fieldComparison.getStatus())) {
                tableFields.add(fieldComparison);
            }
        }
    }

    private void compareIndexes(
        final TableDefinition priorTable, 
        final TableDefinition currentTable
    ) {
        // Indexes are keyed by index ID, so a later duplicate ID in a definition replaces the
        // earlier one.
        Map<String, TableIndex> priorTableIndexMap = new HashMap<>();
        for (TableIndex index : priorTable.getIndexes()) {
            priorTableIndexMap.put(index.getIndexId(), index);
        }

        Map<String, TableIndex> currentTableIndexMap = new HashMap<>();
      for (TableIndex index : currentTable.getIndexes()) {
            currentTableIndexMap.put(index.getIndexId(), index);
        }

        // First pass over the current indexes. An ID missing from the prior map is an added index.
        // An ID present in both is processed as modified when either version is flagged for
        // comparison results and the two differ by equals.
        for (Map.Entry<String, TableIndex> index : currentTableIndexMap.entrySet()) {
            String indexId = index.getValue().getIndexId();
            TableIndexComparison indexComparison = new TableIndexComparison(indexId);

            TableIndex currentIndex = currentTableIndexMap.get(indexId);
            TableIndex priorIndex = priorTableIndexMap.get(indexId);

            if (currentIndex == null) {
                if (priorIndex.includeInComparisonResults()) {
                    indexComparison.processRemovedIndex(priorIndex);    
                }
            } else if (priorIndex == null) {
                if (currentIndex.includeInComparisonResults()) {
                    indexComparison.processAddedIndex(currentIndex);
                }
            } else if ((currentIndex.includeInComparisonResults() || priorIndex.includeInComparisonResults()) && 
                !currentTableIndexMap.get(indexId).equals(priorTableIndexMap.get(indexId))) { 
                indexComparison.processModifiedIndex(priorIndex, currentIndex);
            }

            // An index comparison is kept only when processing gave it a non-empty modification
            // status. Unchanged or unflagged indexes are dropped.
            if (!Collections.isEmpty(indexComparison.getModificationStatus())) {
                indexChanges.add(indexComparison);
            }
        }

        // Second pass records removals: prior indexes that are flagged for comparison results and
        // whose ID is missing from the current map. For example, with prior {i1, i2} and current
        // {i2, i3}, i3 is added in the first pass and i1 is removed here.
        for (Map.Entry<String, TableIndex> index : priorTableIndexMap.entrySet()) {
            String indexId = index.getValue().getIndexId();
            TableIndexComparison indexComparison = new TableIndexComparison(indexId);

            TableIndex priorIndex = priorTableIndexMap.get(indexId);

            if (priorIndex.includeInComparisonResults() && 
                    !currentTableIndexMap.keySet().contains(indexId)) 
            {
                indexComparison.processRemovedIndex(priorTableIndexMap.get(indexId));
                // Unlike the first pass, this adds the comparison without checking its
                // modification status.
                indexChanges.add(indexComparison);
            }
        }
    }
}
