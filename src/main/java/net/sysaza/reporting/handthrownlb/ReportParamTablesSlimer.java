/*
 * Migrates report data in two passes as a logic block. The first pass streams the tenant's live
 * report-type application records, adds report setting and layout lookup fields to each app's
 * field selections, and collects the table names the apps use. The second pass streams the table
 * schema records for those names, labels each as a report param table, appends a config field
 * group and strips the report header fields. Each changed record is patched on its own connection
 * while the query stream stays open. Progress and failures are written as transform detail
 * messages rather than thrown, so one failed record does not stop the run.
 */
package net.sysaza.reporting.handthrownlb;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.FieldStatusDetail;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportParamTablesSlimer extends LogicBlockBase {

    /**
     * Record keys and values shared by both passes. TABLE_NAME_LOOKUP is the key that holds the
     * table name in application records, in schema records and in the added lookup fields.
     */
    public static final String TABLE_NAME_LOOKUP          = "TableSchema";
    public static final String TABLE_SCHEMAS_TABLE        = "TableSchemas";
    public static final String TABLE_LABELS               = "TableLabels";
    public static final String TABLE_FIELDS               = "Fields";
    public static final String TABLE_FIELD_NAME           = "Field";
    public static final String REPORT_TABLE_LABEL_VALUE   = "REPORT_PARAM_TABLE";
    public static final String REPORT_SETTING_TABLE_LOOKUP= "ReportSettingNameTextTL";
    public static final String REPORT_LAYOUT_TABLE_LOOKUP = "ReportLayoutTextTL";


    /**
     * Each entry pairs a table name with the database type used to open connections to it. The map
     * beside it gives the field types handed to both the query builder and the update builder for
     * that table.
     */
    private static final Map.Entry<String, BdmType>    APPLICATION_TABLE_ENTRY = Map
            .entry("Applications", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> APPLICATION_FIELD_TYPE_MAP = Map.of(
            "ApplicationName", NwDataFieldType.TEXT,
            "ApplicationType", NwDataFieldType.TEXT,
            "TableSchema", NwDataFieldType.TEXT,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID,
            "nwNateId", NwDataFieldType.ID
            );
    private static final Map.Entry<String, BdmType>       TABLE_SCHEMA_TABLE_ENTRY = Map.entry("TableSchemas", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> TABLE_SCHEMA__FIELD_TYPE_MAP = Map.of(
            "TableSchema", NwDataFieldType.TEXT,
            "TableLabels", NwDataFieldType.MULTISELECT_TEXT,
            "Fields", NwDataFieldType.SUBTABLE,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID,
            "nwNateId", NwDataFieldType.ID);

    /**
     * Template field entries appended during the migration. The list-form lookups are hidden in
     * list view, and the detail-form lookups are placed at row A, columns D and E.
     */
    private static final Document REPORT_CONFIG_FIELD_DOC_TABLE_SCHEMAS = new Document(Map.of(TABLE_FIELD_NAME, "ReportAppConfigFields", "Locked", false, "FieldType", DataItemType.DataItemGroup.getValue()));
    private static final Document REPORT_SETTING_FIELD_DOC_LIST_FORM = new Document(Map.of(TABLE_FIELD_NAME, REPORT_SETTING_TABLE_LOOKUP, "FieldType", "DataItem", "FieldStatusDetail", FieldStatusDetail.OK.getValue(), "Required", false, "ListViewDisplayOption", "Hidden"));
    private static final Document REPORT_LAYOUT_NAME_FIELD_DOC_LIST_FORM = new Document(Map.of(TABLE_FIELD_NAME, REPORT_LAYOUT_TABLE_LOOKUP, "FieldType", "DataItem", "FieldStatusDetail", FieldStatusDetail.OK.getValue(), "Required", false, "ListViewDisplayOption", "Hidden"));
    private static final Document REPORT_SETTING_FIELD_DOC_DETAIL_FORM = new Document(Map.of(TABLE_FIELD_NAME, REPORT_SETTING_TABLE_LOOKUP, "FieldType", "DataItem", "FieldStatusDetail", FieldStatusDetail.OK.getValue(), "Required", false, "Locked", false, "Row", "A", "Column", "D"));
    private static final Document REPORT_LAYOUT_NAME_FIELD_DOC_DETAIL_FORM = new Document(Map.of(TABLE_FIELD_NAME, REPORT_LAYOUT_TABLE_LOOKUP, "FieldType", "DataItem", "FieldStatusDetail", FieldStatusDetail.OK.getValue(), "Required", false, "Locked", false, "Row", "A", "Column", "E"));

    /**
     * Report header fields stripped from table schemas. Its size of 4 also caps the removal loop
     * in transformTableDefinition.
     */
    private static final Set<String> fieldsToRemove =new HashSet<>(List.of("ReportTitle", "ReportVersion", "ReportDisplay", "ReportExecutionId"));

    /**
     * Runs the application pass first because its result, the set of table names, is the filter
     * for the schema pass. The input record is passed through unchanged.
     */
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        NwContext nwContext = getNwContext();

        // update the report apps first, then label the tables they use as report param tables and drop the report header fields

        Set<String> tableNames = transformReportAppsAndCollectTables();

        // The set is empty when no report app has a table name or when the application query
        // failed before collecting any. Both cases end with this info message and no schema work.
        if (Collections.isEmpty(tableNames)) {
            new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.INFO_SEVERITY)
            .setTableName("Applications")
            .setDescription("Found 0 tables that have Report Applications built over them. This is ok only if we found 0 report apps")
            .build()
            .insertToActiveTransform(nwContext);
        } else {
            // Selects live schema records of this tenant whose TableSchema is in the collected
            // set. The set is turned into a list for the $in operand.
            Document queryMap = new Document(Map.of("nwTenantStripe", nwContext.getTenant(), "nwNateId", NateRecordType.LIVE_NATE_ID, TABLE_NAME_LOOKUP, new Document("$in", List.copyOf(tableNames))));
            new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.INFO_SEVERITY).setTableName("TableSchemas")
                .setDescription("Starting data transform of Report param tables. Count: " + tableNames.size())
                .build().insertToActiveTransform(nwContext);

            // foundRecords counts streamed schemas, attemptCounter counts those the transform
            // changed, and updateCounter counts successful patches. All three feed the summary
            // message.
            int updateCounter = 0;
            int attemptCounter = 0;
            int foundRecords = 0;
            // One filter is reused for every update. Its empty nwId is overwritten with each
            // record's id before the patch runs.
            Document updateFilter = new Document(Map.of("nwTenantStripe", nwContext.getTenant(), "nwNateId", NateRecordType.LIVE_NATE_ID, "nwId", ""));
            // Tenancy and nate processing are skipped here, so the explicit nwTenantStripe and
            // nwNateId entries in the filter are what scope the query.
            try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE);
                 NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, TABLE_SCHEMA_TABLE_ENTRY).setFieldTypeMap(TABLE_SCHEMA__FIELD_TYPE_MAP)
                     .setFilterCriteria(queryMap).setStreamMode(true).setSkipTenancy(true).setSkipNateProcessing(true).build().execute(conn)) {

                while (resultSet.hasNext()) {
                    foundRecords++;
                    Document tableDef = resultSet.next();
                    String nwId = tableDef.getString("nwId");
                    // transformTableDefinition edits tableDef in place and returns false when
                    // nothing changed. Unchanged records are counted as found but never patched.
                    if (transformTableDefinition(tableDef)) {
                        updateFilter.put("nwId", nwId);
                        attemptCounter++;
                        // The update uses a second connection while the streaming result set still
                        // holds the first. A failed patch is logged and the loop moves on to the
                        // next record.
                        try (NwDbConnection updateConn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE)) {
                            new NwDbUpdateStatementLowLevelBuilder(nwContext, TABLE_SCHEMA_TABLE_ENTRY, tableDef)
                                .setFilterCriteriaAndFieldMap(updateFilter, TABLE_SCHEMA__FIELD_TYPE_MAP)
                                .setPatchMode(true).setSkipTenancy(true).setSkipNateProcessing(true).build()
                                .execute(updateConn);
                            updateCounter++;
                        } catch (Exception ex) {
                            new DataTransformExecutionDetailMessage.Builder()
                                    .setSeverity(DataTransformConstants.ERROR_SEVERITY)
                                    .setDescription(String.format("%1$s Table definition of: [%2$s] nwID [%3$s]. Error: %4$s", "Update Transform Action Failed: ", tableDef.getString("TableSchema"), nwId, ex.getMessage()))
                                    .setTableName(TABLE_SCHEMAS_TABLE)
                                    .build()
                                    .insertToActiveTransform(nwContext);
                        }
                    }
                }

                // Reached only if the whole stream was read. Otherwise the outer catch reports how
                // many updates succeeded before the error.
                new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.SUCCESS_SEVERITY).setDescription(String.format("Report tables data transform completed. Received %1$s table names. Found %2$s tables. Attempted %3$s, updated %4$s", tableNames.size(), foundRecords, attemptCounter, updateCounter)).setTableName("TableSchemas")
                    .build().insertToActiveTransform(nwContext);
            } catch (Exception ex) {
                new DataTransformExecutionDetailMessage.Builder()
                        .setSeverity(DataTransformConstants.ERROR_SEVERITY)
                        .setDescription(String.format("%1$s Updated %2$s of %3$s tables and caught error: %4$s", "Update Transform Action Failed: ", updateCounter, tableNames.size(), ex.getMessage()))
                        .setTableName(TABLE_SCHEMAS_TABLE)
                        .build()
                        .insertToActiveTransform(nwContext);
            }
        }

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).build();
    }

    /**
     * Returns the distinct table names of report apps that have one. For example, three apps over
     * two tables give a set of size 2, while appsFound is 3. A table is collected whether or not
     * its app needed or survived an update. If the query throws partway, the error is logged and
     * the names gathered so far are returned.
     */
    private Set<String> transformReportAppsAndCollectTables() {
        NwContext nwContext = getNwContext();

        Document filterCriteria = new Document(Map.of("nwTenantStripe", nwContext.getTenant(), "nwNateId", NateRecordType.LIVE_NATE_ID, "ApplicationType", ApplicationType.REPORT.getValue()));
        Set<String> tables= new HashSet<>();
        new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.INFO_SEVERITY)
                .setTableName("Applications")
                .setDescription("Fetching the list of table names that have Report Applications built over them")
                .build()
                .insertToActiveTransform(nwContext);

        int updatedCounter = 0;
        int updateAttempt = 0;
        int appsFound = 0;
        Document updateFilter = new Document(Map.of("nwTenantStripe", nwContext.getTenant(), "nwNateId", NateRecordType.LIVE_NATE_ID, "nwId", ""));

        try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, APPLICATION_TABLE_ENTRY).setFieldTypeMap(APPLICATION_FIELD_TYPE_MAP)
                     .setFilterCriteria(filterCriteria).setStreamMode(true).setSkipTenancy(true).setSkipNateProcessing(true).build().execute(conn)) {
            while (resultSet.hasNext()) {
                Document appDefinition = resultSet.next();
                String tableName = appDefinition.getString("TableSchema");
                String appName = appDefinition.getString("ApplicationName");
                String nwId= appDefinition.getString("nwId");
                // Apps with a null or empty TableSchema are logged with their nwId. They are
                // excluded from the counts, the table set and any update.
                if (StringUtils.isEmpty(tableName)) {
                    new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.INFO_SEVERITY)
                            .setDescription(String.format("Encountered an application [%s] with no tableName while attempting to transform Report Applications", appName))
                            .setTableName("Applications").setTransformedRecordNwId(nwId)
                            .build()
                            .insertToActiveTransform(nwContext);
                    continue;
                }
                appsFound++;
                tables.add(tableName);
                // The transform appends fields to the lists held in appDefinition, so the patch
                // below sends the edited record.
                if (transformApplicationDefinition(appDefinition, tableName)) {
                    updateAttempt++;
                    updateFilter.put("nwId", nwId);
                    try (NwDbConnection updateCon = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE)) {
                        new NwDbUpdateStatementLowLevelBuilder(nwContext, APPLICATION_TABLE_ENTRY, appDefinition).setFilterCriteriaAndFieldMap(updateFilter, APPLICATION_FIELD_TYPE_MAP).setPatchMode(true).setSkipTenancy(true).setSkipNateProcessing(true).build().execute(updateCon);
                        updatedCounter++;
                    } catch (Exception ex) {
                        new DataTransformExecutionDetailMessage.Builder()
                                .setSeverity(DataTransformConstants.ERROR_SEVERITY)
                                .setDescription(String.format("%1$s Application definition of: [%2$s] nwID [%3$s]. Error: %4$s", "Update Transform Action Failed: ", appName, nwId, ex.getMessage()))
                                .setTableName("Applications")
                                .build()
                                .insertToActiveTransform(nwContext);
                    }
                }
            }
            new DataTransformExecutionDetailMessage.Builder().setSeverity(DataTransformConstants.SUCCESS_SEVERITY).setTableName("Applications").setDescription(String.format("Successfully finished updating Applications. Apps found: [%1$s], Attempted %2$s updates. Updated %3$s records. Found %4$s unique tables", appsFound, updateAttempt, updatedCounter, tables.size())).build().insertToActiveTransform(nwContext);
        } catch (Exception ex) {
            new DataTransformExecutionDetailMessage.Builder()
                    .setSeverity(DataTransformConstants.ERROR_SEVERITY)
                    .setTableName("Applications")
                    .setDescription("Querying Table Prior To Transform Action Failed: " + ex.getMessage())
                    .build()
                    .insertToActiveTransform(nwContext);
        }
        // May be partial or empty after a caught failure. execute cannot tell these cases from a
        // tenant with no report apps.
        return tables;
    }

    /**
     * Returns true only when fields were added. Both selections must be non-empty, otherwise
     * nothing is done. Only the list selection is checked for an existing setting lookup; if it
     * has none, both lookups are added to both selections. A second run therefore finds the
     * setting lookup and returns false.
     */
    public static boolean transformApplicationDefinition(@NonNull Document appDef, @NonNull String tableName) {
        List<Document> listFields = appDef.getDocumentList("ListFieldSelection");
        List<Document> detailFields = appDef.getDocumentList("FieldSelection");

        if (Collections.isEmpty(listFields) || Collections.isEmpty(detailFields)) {
            return false;
        }

        if (listFields.stream().noneMatch(fieldDoc -> REPORT_SETTING_TABLE_LOOKUP.equals(fieldDoc.getString(TABLE_FIELD_NAME)))) {
            // Each template is copied and the copy is stamped with this app's table before it is
            // added. The shared templates themselves are never changed.
            listFields.add(new Document(REPORT_SETTING_FIELD_DOC_LIST_FORM).append(TABLE_NAME_LOOKUP, tableName));
            listFields.add(new Document(REPORT_LAYOUT_NAME_FIELD_DOC_LIST_FORM).append(TABLE_NAME_LOOKUP, tableName));

            detailFields.add(new Document(REPORT_SETTING_FIELD_DOC_DETAIL_FORM).append(TABLE_NAME_LOOKUP, tableName));
            detailFields.add(new Document(REPORT_LAYOUT_NAME_FIELD_DOC_DETAIL_FORM).append(TABLE_NAME_LOOKUP, tableName));

            return true;
        }

        return false;
    }

    /**
     * Changes a schema only when it lacks the report label and has at least one field. It adds the
     * label, appends the config field group and removes header fields in a single pass. For
     * example, the fields [ReportTitle, Amount, ReportVersion] become [Amount,
     * ReportAppConfigFields], with removedSoFar ending at 2.
     */
    public static boolean transformTableDefinition(@NonNull Document tableDef) {
        // A schema with no labels list gets a fresh list. That list is attached to tableDef only
        // by the put at the end.
        List<String> tableLabels = Objects.requireNonNullElse(tableDef.getList(TABLE_LABELS, String.class), new ArrayList<>(1));
        List<Document> fields = tableDef.getDocumentList(TABLE_FIELDS);
        if (!tableLabels.contains(REPORT_TABLE_LABEL_VALUE) && CollectionUtils.isNotEmpty(fields)) {
            tableLabels.add(REPORT_TABLE_LABEL_VALUE);
            fields.add(REPORT_CONFIG_FIELD_DOC_TABLE_SCHEMAS);

            ListIterator<Document> iterator = fields.listIterator();
            int removedSoFar = 0;
            // The loop stops early once 4 entries are removed. It counts removed entries, not
            // distinct names.
            while (iterator.hasNext() && removedSoFar < fieldsToRemove.size()) {
                Document doc = iterator.next();
                if (fieldsToRemove.contains(doc.getString(TABLE_FIELD_NAME))) {
                    iterator.remove();
                    removedSoFar++;
                }
            }

            // Needed when the labels list was created above. Without it the new label would never
            // reach tableDef or the patch.
            tableDef.put(TABLE_LABELS, tableLabels);
            return true;
        }
        return false;
    }
}
