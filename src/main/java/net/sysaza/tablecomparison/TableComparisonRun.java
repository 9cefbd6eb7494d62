package net.sysaza.tablecomparison;

import io.jsonwebtoken.lang.Collections;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
public class TableComparisonRun extends NwGenericObject {

    public static final String CURRENT_ZONE = "FromZone";
    public static final String PRIOR_ZONE = "ToZone";

    private static final String TABLE_NAME = "TableComparisonRuns";
    private static final BdmType TABLE_TYPE = BdmType.CLOUDCOREADMIN;
    private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(TableComparisonRun.class);

    private static final String TABLE_COMPARISON_RUN = "TableComparisonRunKey";

    @NwDataField(key = "TableComparisonRun", type = NwDataFieldType.TEXT)
    private String key;

    @NwDataField(key = PRIOR_ZONE, type = NwDataFieldType.TEXT)
    private String priorZone;

    @NwDataField(key = CURRENT_ZONE, type = NwDataFieldType.TEXT)
    private String currentZone;

    @NwDataField(key = "nwId", type = NwDataFieldType.TEXT)
    private String keyNwId;

    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
    private String family;

    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
    private String module;

    @NwDataField(key = "ComparisonTables", type = NwDataFieldType.SUBTABLE)
    private List<Document> tablesByName;


    /**
     * @return The name of the data server table - {@value #TABLE_NAME}
     */
    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return The BDM table type - {@link #TABLE_TYPE}
     */
    public static BdmType getTableType() {
        return TABLE_TYPE;
    }

    /**
     * @return The Table Entry object - i.e. the {@link TableComparisonRun} table name & table type mapped in a
     *         single object
     */
    public static Map.Entry<String, BdmType> getTableEntry() {
        return TABLE_ENTRY;
    }

    /**
     * @return The field types map for all fields in {@code TableComparisonRun}
     */
    public static Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    /**
     * Runs one comparison: earlier results for this run are purged first, then every selected
     * table is loaded from both zones with the caller's user, tenant and base lifecycle, and one
     * result is recorded per table.
     */
    public void execute(NwContext nwCtx) throws NwException {
        // The purge has to come before any comparison, or results from a rerun of the same run
        // would be mixed in with those left by the previous execution.
        purgeResultsTable(nwCtx);

        // load the tables from the from zone (most recent) and compare them against the to zone (prior)
        try (
            NwContext currentZoneCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(currentZone).setLifecycle(nwCtx.getZoneData().getBaseLife()).build();
            NwContext priorZoneCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(priorZone).setLifecycle(nwCtx.getZoneData().getBaseLife()).build();
        ) {
            // The table list comes from the current zone only, so a table found only in the prior
            // zone is never picked up by family or module.
            Set<String> tables = buildTablesSet(currentZoneCtx);
            compareTables(nwCtx, currentZoneCtx, priorZoneCtx, tables);
        }

    }

    /**
     * Deletes any Table Comparison results previously recorded for this run.
     *
     * @param nwCtx
     * @throws NwException
     */
    private void purgeResultsTable(NwContext nwCtx) throws NwException {
        // Results are tied to the run by its nwId under the TableComparisonRunKey field, not by
        // the TableComparisonRun text key.
        Document filterCriteria = new Document(TABLE_COMPARISON_RUN, keyNwId);

        // The connection is opened for the result table's type because the delete targets
        // TableComparisonResult rows, not the run table.
        try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, TableComparisonResult.getTableType())) {
            NwDbDeleteStatement delete = new NwDbDeleteStatementLowLevelBuilder(nwCtx, TableComparisonResult.getTableEntry())
                                         .setFilterCriteriaAndFieldTypeMap(filterCriteria, TableComparisonResult.getFieldTypeMap())
                                         .setSkipNateProcessing(true)
                                         .build();
            delete.execute(connect);
            connect.commit();
        }
    }

    /**
     * Populate a {@link Set} with the table names for the provided family & module and/or specific tables for comparison
     * 
     * @param nwCtx - the user, zone (most recent one) & lifecycle to use during processing
     * @return a {@link Set} of the unique table schemas
     * @throws NwSysDataAccessException
     */
    Set<String> buildTablesSet(NwContext nwCtx) throws NwSysDataAccessException {
        // At least a family or one named table is required. A module on its own is rejected
        // because the module filter is only applied together with a family.
        if (StringUtils.isEmpty(family) && Collections.isEmpty(tablesByName)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.NO_FAMILY_OR_TABLES_PROVIDED);
        } else if (!StringUtils.isEmpty(module) && StringUtils.isEmpty(family)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.NO_MODULE_SPECIFIED);
        }

        Set<String> tables = new HashSet<>();

        // Family lookup and the named tables are unioned, and the HashSet drops duplicates, so a
        // table named explicitly that is also in the family is compared once.
        if (StringUtils.isNotEmpty(family)) {
            tables.addAll(fetchTablesByFamilyAndModule(nwCtx));
        }

        String tableName;
        if (tablesByName != null) {
            for (Document table : tablesByName) {
                // Blank or missing TableSchema entries in the subtable are skipped instead of
                // failing the run.
                tableName = table.getString("TableSchema");
                if (StringUtils.isNotEmpty(tableName)) {
                    tables.add(tableName);
                }
            }
        }

        // If both sources yield no names, for example a family with no tables in this lifecycle,
        // the run fails instead of finishing with no results.
        if (Collections.isEmpty(tables)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.NO_TABLES_FOUND_FOR_COMPARISON, nwCtx.getLifecycle());
        }

        return tables;
    }

    /**
     * Populate a {@link Set} with the table names for the given family and module.
     * 
     * @param nwCtx - the user, zone (most recent one) & lifecycle to use during processing
     * @return a {@link Set} of the unique table schemas
     * @throws NwSysDataAccessException
     */
    Set<String> fetchTablesByFamilyAndModule(NwContext nwCtx) throws NwSysDataAccessException {
        // The family is always a filter, and the module narrows it only when given. A module with
        // no family never gets here because buildTablesSet rejects it.
        Document filterCriteria = new Document("SystemGroup", family);
        if (!StringUtils.isEmpty(module)) {
            filterCriteria.append("ProductModule", module);
        }

        Set<String> tables = new HashSet<>();

        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), TableSchemaUtils.getTableName(), filterCriteria, null, TableSchemaUtils.getTableType(),
                null, TableSchemaUtils.getFieldTypeMap());
            String tableName;
            while (query.hasNext()) {
                tableName = query.getNextDocument().getString("TableSchema");
                if (StringUtils.isNotEmpty(tableName)) {
                    tables.add(tableName);
                }
            }
        } catch (NwException ex) {
            // Any failure while reading table schemas is rethrown with the family in the message,
            // so the caller sees which family could not be loaded.
            throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.UNABLE_TO_FETCH_TABLES_BY_FAM_WITH_CAUSE, family);
        }
        return tables;
    }

    /**
     * Compare all tables in the given {@link Set} and record the results
     * 
     * @param userCtx         - the context to write the {@link TableComparisonResult} with
     * @param currentZoneCtx  - the most recent zone and user/lifecycle to load the tables from
     * @param priorZoneCtx    - the prior zone and user/lifecycle to load the tables from
     * @param tables          - the set of tables to compare
     */
    void compareTables(NwContext userCtx, NwContext currentZoneCtx, NwContext priorZoneCtx, Set<String> tables) {
        // Tables are processed in HashSet order, so the order in which results are written is not
        // fixed. A failure on one table is recorded, and the loop moves on to the next table.
        for (String table : tables) {
            TableDefinition currentTableDef = null;
            TableDefinition priorTableDef = null;
            // Each table gets its own exception set, so a failed comparison reports only the load
            // errors for that table.
            Set<NwSysDataAccessException> exceptions = new HashSet<>();
            try {
                currentTableDef = TableDefinition.loadViaName(currentZoneCtx, table);
            } catch (NwSysDataAccessException ex) {
                exceptions.add(ex);
                NwServerLogger.trace(() -> String.format("Failed to find table %s in zone %s and lifecycle %s during table comparison.", table, currentZoneCtx.getZone(),
                    currentZoneCtx.getLifecycle()));
            }

            try {
                priorTableDef = TableDefinition.loadViaName(priorZoneCtx, table);
            } catch (NwSysDataAccessException ex) {
                exceptions.add(ex);
                NwServerLogger.trace(() -> String.format("Failed to find table %s in zone %s and lifecycle %s during table comparison.", table, priorZoneCtx.getZone(),
                    priorZoneCtx.getLifecycle()));
            }

            // Found in both zones, the table is compared. Found only in the current zone, it is
            // recorded as new. Missing from the current zone, whether or not it exists in the
            // prior one, it is recorded as failed with the collected errors.
            if (currentTableDef != null && priorTableDef != null) {
                TableComparisonResult.executeComparison(userCtx, keyNwId, table, priorTableDef, currentTableDef);
            } else if (currentTableDef != null && priorTableDef == null) {
                TableComparisonResult.insertNewTableRecord(userCtx, keyNwId, currentTableDef.getName());
            } else {
                TableComparisonResult.handleFailedComparison(userCtx, keyNwId, table, exceptions);
            }
        }
    }

}
