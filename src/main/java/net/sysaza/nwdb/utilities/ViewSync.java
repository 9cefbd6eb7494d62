/*
 * Keeps reporting views in the database in step with view configuration documents, and builds the
 * SQL used to query those views with security applied. process switches the context lifecycle to
 * the document's lifecycle and loads the table's BDM processor. It then creates, recreates or
 * drops a "_v_<lifecycle>_<name>" view through a JDBC data definition, and puts the previous
 * lifecycle back before returning or rethrowing. populateViewConfig compares the table's current
 * view mappings with the fields saved in the document and marks each field Ok, New or Removed.
 * getViewMappings, the security helpers and generateDynamicView produce a "dynamicview" query with
 * row and field security, which sqlReplacement splices into a user query after
 * enforceOnlyQueriesOnViews has rejected direct schema references.
 */
package net.sysaza.nwdb.utilities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.jdbc.NwDbJDBCDataDefinition;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Creates or deletes a view in Postgres with a given view name containing the given fields
 * and optional manually given field aliases.
 *
 */
public class ViewSync {

    /**
     * Keys of the mapping document that mapViewMappings and generateDynamicViewForReportBuilder
     * build and generateDynamicView reads. They are package-private, so other classes in this
     * package can build or read the same shape.
     */
    static final String VIEW_MAPPING_FIELDS        = "fields";
    static final String VIEW_MAPPING_ALIAS_MAP     = "aliasMap";
    static final String VIEW_MAPPING_TABLES        = "tables";
    static final String VIEW_MAPPING_TABLE_SCHEMA  = "tableSchema";
    static final String VIEW_MAPPING_LIFECYCLE     = "lifecycle";

    /**
     * System column names that populateViewConfig hides unless ShowNwFields is true. On
     * HeaderDetail tables, nwFieldCheck also matches these names after stripping an "h_" or "d_"
     * prefix.
     */
    private static final Set<String> NW_FIELDS = new HashSet<>() {{
        
        add("nwId");
        add("AttachmentGroupId");
        add("InternalSeq");
        add("nwBaseVersion");
        add("nwExternalId");
        add("nwHeaderId");
        add("nwNateDisposition");
        add("nwNateId");
        add("nwSubTableRecordId");
        add("znwLocked");
        add("znwOwner");
        add("znwSparseOwner");
        add("nwCreatedByUser");
        add("nwCreatedDate");
        add("nwCreatedDate");
        add("nwLastModifiedDate");
        add("nwLastModifiedDate");
        add("nwLastModifiedByUser");
        add("nwTenantStripe");
    
    }};

    /**
     * For these table types, process returns without touching any view, and populateViewConfig
     * returns an empty document.
     */
    private static final List<NwTableType> UNSUPPORTED_TABLE_TYPES = List.of
        (
              NwTableType.Component
            , NwTableType.Join
            , NwTableType.LogicBlock
            , NwTableType.Sub
        );

    /**
     * Table name and database of the stored view mapping records that getViewMappings queries.
     */
    public static final Map.Entry<String, BdmType> VIEW_MAPPINGS_TABLE_DB_ENTRY =
            new AbstractMap.SimpleEntry<>("ViewMappings", BdmType.TENANTCORE);
    /**
     * Column types for the two filter fields in getViewMappings' query. Both are compared as text.
     */
    private static final Map<String, NwDataFieldType> VIEW_MAPPINGS_QUERY_MAP = Map.of
        (
                "ViewName",  NwDataFieldType.TEXT,
                "Lifecycle", NwDataFieldType.TEXT
        );

    //------------------------------------------------------------------------------------------//

    // Prohibit instantiation
    private ViewSync () { }

    //------------------------------------------------------------------------------------------//

    /**
     * Sync a view based on whether it is specified to be created, updated or deleted
     *
     * @param nwUserCtx the processing context
     * @param triggerType the type of method currently running
     * @param doc the Bson representation of the document
     * @throws NwException
     */
    public static void process(NwContext nwUserCtx, SystemLibraryMethod.MethodType triggerType, Document doc)
            throws NwException {

        // Validation runs before the lifecycle is changed, so a null trigger or a missing
        // TableSchema throws while the context is still untouched.
        String tableName = validateTriggerAndTableName(triggerType, doc.getString("TableSchema"));
        // The BDM lookup and the view name below use the document's lifecycle. oldLife holds the
        // previous one so that every exit path can restore it, and an empty Lifecycle throws here
        // before anything changes.
        String oldLife = setLifecycle(nwUserCtx, doc.getString("Lifecycle"));
        BdmProcessor bdm;

        try {
            // Drops any cached processor for this tenant, table and core database key before a new
            // one is created below.
            BdmProcessor.clearCache(nwUserCtx.getTenant(), tableName, nwUserCtx.getZoneData().
                    getDbDetlsCore().getDbKeyName());
            bdm = BdmProcessor.createBdmProcessor(nwUserCtx, tableName);
        } catch (NwException ex) {
            // The try-with-resources block further down has not been entered yet, so its finally
            // cannot restore the lifecycle on this path; it is done here before rethrowing.
            nwUserCtx.setLifecycle(oldLife);
            throw NwException.checkException(ex);
        }

        // A missing processor or an unsupported table type ends quietly: no view is touched and no
        // error is raised.
        if (bdm == null || UNSUPPORTED_TABLE_TYPES.contains(bdm.getTableType())) {
            nwUserCtx.setLifecycle(oldLife);
            return;
        }

        // Resources close in reverse order, so dbDataDef closes before conn, even when a case
        // throws.
        try (
                NwDbConnection conn = NwDbConnection.getConnection(nwUserCtx, bdm.getBdmType());
                NwDbDataDefinition dbDataDef = new NwDbJDBCDataDefinition
                        (nwUserCtx, conn, tableName, bdm.getBdmType())
        ) {
            switch (triggerType) {
                case REPORTING_VIEW_CREATE:
                    nameCheck(doc.getString("ViewName"), false);
                    // For example, lifecycle "dev" and ViewName "orders" give "_v_dev_orders".
                    // This is the layout that extractLifecycleFromViewName later parses back.
                    String customViewName = "_v_" + nwUserCtx.getLifecycle() + "_" + doc.getString("ViewName");
                    // Create leaves an existing view unchanged and commits nothing.
                    if (dbDataDef.viewExists(customViewName)) {
                        break;
                    }
                    Map<String, String> fieldMap = fieldListToMap(doc.getDocumentList("ViewFields"));
                    // Only active, non-removed fields reach createView (see fieldListToMap). The
                    // mappings are then regenerated, and one commit makes the view and the
                    // mappings durable together.
                    dbDataDef.createView(bdm, customViewName, fieldMap, false, null, null, false);
                    dbDataDef.createViewMappings(bdm, false, true);
                    conn.commit();
                    break;
                case REPORTING_VIEW_UPDATE:
                    nameCheck(doc.getString("ViewName"), false);
                    customViewName = "_v_" + nwUserCtx.getLifecycle() + "_" + doc.getString("ViewName");
                    // Update drops and rebuilds the view instead of altering it, so fields no
                    // longer active disappear from it.
                    dbDataDef.deleteView(customViewName);
                    Map<String, String> updatedFieldMap = fieldListToMap(doc.getDocumentList("ViewFields"));
                    dbDataDef.createView(bdm, customViewName, updatedFieldMap, false, null, null, false);
                    dbDataDef.createViewMappings(bdm, false, true);
                    conn.commit();
                    break;
                case REPORTING_VIEW_DELETE:
                    // The delete flag skips the character and prefix checks, so a full "_v_..."
                    // name may be passed here.
                    nameCheck(doc.getString("ViewName"), true);
                    customViewName = doc.getString("ViewName");
                    // A name already starting with "_v" is used as given. Otherwise the current
                    // lifecycle prefix is added, so "orders" in lifecycle "dev" deletes
                    // "_v_dev_orders".
                    if (!doc.getString("ViewName").startsWith("_v")){
                        customViewName = "_v_" + nwUserCtx.getLifecycle() + "_" + customViewName;
                    }
                    dbDataDef.deleteView(customViewName);
                    conn.commit();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure in any branch is wrapped with ERROR_CREATING_VIEW, whatever the trigger.
            // The commit in that branch is not reached.
            throw NwException.checkException(e, ViewSyncException.ErrorCode.ERROR_CREATING_VIEW);
        } finally {
            // Runs after success and after failure alike, so the caller's lifecycle is back in
            // place either way.
            nwUserCtx.setLifecycle(oldLife);
        }
    }

    /**
     * Builds the view configuration for the table named in the document
     *
     * @param nwUserCtx Context for the current thread
     * @param doc the view configuration document
     * @return a populated view config configuration document
     * @throws NwException
     */
    public static Document populateViewConfig(NwContext nwUserCtx, Document doc) throws NwException {
        // Unlike process, a missing TableSchema here returns null instead of throwing.
        String tableName = doc.getString("TableSchema");

        if (StringUtils.isEmpty(tableName)) {
            return null;
        }

        // The context lifecycle is written into the document when Lifecycle is empty. The returned
        // config therefore always carries the lifecycle it was built for, and setLifecycle below
        // cannot fail on emptiness.
        if (StringUtils.isEmpty(doc.getString("Lifecycle"))){
            doc.put("Lifecycle", nwUserCtx.getLifecycle());
        }

        String oldLife = setLifecycle(nwUserCtx, doc.getString("Lifecycle"));
        BdmProcessor bdm;

        try {
            BdmProcessor.clearCache(nwUserCtx.getTenant(), tableName, nwUserCtx.getZoneData().
                    getDbDetlsCore().getDbKeyName());
            bdm = BdmProcessor.createBdmProcessor(nwUserCtx, tableName);
        } catch (NwException ex) {
            nwUserCtx.setLifecycle(oldLife);
            throw NwException.checkException(ex);
        }

        if (bdm != null && !UNSUPPORTED_TABLE_TYPES.contains(bdm.getTableType())) {
            // IgnoreTypeAheadOnly defaults to true when the key is absent, and is passed straight
            // to createViewMappings.
            final boolean ignoreTypeAheadOnly = doc.getBoolean("IgnoreTypeAheadOnly", true);
            List<Document> viewFields;
            try (
                    NwDbConnection conn = NwDbConnection.getConnection(nwUserCtx, bdm.getBdmType());
                    NwDbJDBCDataDefinition dbDataDef = new NwDbJDBCDataDefinition
                            (nwUserCtx, conn, tableName, bdm.getBdmType())
            ) {
                // Produces the table's current mappable fields. Each entry carries ViewFieldName,
                // TableSchemaName and FieldName, which are used below.
                viewFields = dbDataDef.createViewMappings(bdm, true, ignoreTypeAheadOnly);
            } finally {
                // The lifecycle is restored right after the mappings are read. Everything after
                // this point works only on documents in memory.
                nwUserCtx.setLifecycle(oldLife);
            }

            List<Document> existingFields = new ArrayList<>();

            // When ViewFields is missing or empty, existingFields stays empty, so every current
            // field comes out as New.
            if (!CollectionUtils.isEmpty(doc.getDocumentList("ViewFields"))) {
                existingFields = doc.getDocumentList("ViewFields");
            }

            // Insertion order is kept so that saved fields left over as Removed are appended in
            // their saved order.
            Map<String, Document> existingFieldsMap = new LinkedHashMap<>();
            Map<String, String> activeFields = new HashMap<>();

            // After this call, existingFieldsMap holds every saved field not already Removed,
            // pre-marked Removed and inactive. activeFields maps each active saved field to its
            // alias.
            extractExistingFields(existingFields, existingFieldsMap, activeFields);

            List<Document> viewFieldsToDisplay = new ArrayList<>();
            final boolean showNwFields = doc.getBoolean("ShowNwFields", false);

            boolean fieldsAdded = false;

            for (Document d: viewFields) {
                final String viewFieldName = d.getString("ViewFieldName");

                // Skips hidden system fields entirely, so they appear neither as Ok nor as New.
                if (nwFieldCheck(showNwFields,viewFieldName, bdm.getTableType(), NW_FIELDS)) {
                    continue;
                }

                // The active flag is carried over by name alone. The saved alias is copied only
                // when it is non-empty.
                if (activeFields.containsKey(viewFieldName)) {
                    d.put("Active", true);

                    if (!StringUtils.isEmpty(activeFields.getOrDefault(d.getString("ViewFieldName"), ""))) {
                        d.put("ViewAlias", activeFields.get(d.getString("ViewFieldName")));
                    }
                } else {
                    d.put("Active", false);
                }

                boolean ok = false;

                // A saved field matches only when its name, source table and source field are all
                // the same. For example, saved "amount" from orders.amount against current
                // "amount" from invoices.amount gives New, and the saved entry stays Removed.
                if (existingFieldsMap.containsKey(viewFieldName)) {
                    Document existingField = existingFieldsMap.get(viewFieldName);
                    if (existingField.getString("TableSchemaName", "").equals(d.getString("TableSchemaName", "")) &&
                            existingField.getString("FieldName", "").equals(d.getString("FieldName", ""))) {
                        ok = true;
                        // Removing the match leaves only unmatched saved fields in the map, and
                        // those feed fieldsRemoved and the Removed rows below.
                        existingFieldsMap.remove(viewFieldName);
                        d.put("FieldStatusDetail","Ok");
                        // For a matched field, the saved document's alias replaces any alias set
                        // above, and becomes "" when the saved field has none.
                        d.put("ViewAlias", existingField.getOrDefault("ViewAlias", ""));
                    }
                }

                if (!ok) {
                    fieldsAdded = true;
                    d.put("FieldStatusDetail", "New");
                }

                // An alias equal to the field's own name is cleared, so it does not show as a
                // separate alias.
                if (d.getString("ViewAlias", "").equals(viewFieldName)) {
                    d.put("ViewAlias", "");
                }

                viewFieldsToDisplay.add(d);
            }

            // Anything left in the map is a saved field that has no counterpart among the current
            // mappings.
            final boolean fieldsRemoved = !existingFieldsMap.isEmpty();
            doc.put("FieldStatus", getFieldStatus(fieldsAdded, fieldsRemoved));
            // Removed fields are listed after all current fields, still marked inactive.
            viewFieldsToDisplay.addAll(existingFieldsMap.values());
            doc.put("ViewFields", viewFieldsToDisplay);

            return doc;
        } else {
            nwUserCtx.setLifecycle(oldLife);
            // The lifecycle has not been restored on this path yet. An unsupported table gives an
            // empty document, not null.
            return new Document();
        }
    }

    /**
     * Reads the saved field documents and changes them in place. Active ones record their alias
     * under ViewFieldName, or under Field when ViewFieldName is absent, and get a ViewFieldName
     * filled in when it is empty. Every field not already Removed is then marked Removed and
     * inactive and keyed by name, so a field already Removed from an earlier pass is dropped from
     * the output this time.
     */
    private static void extractExistingFields(List<Document> existingFields, Map<String, Document> existingFieldsMap,
                                              Map<String, String> activeFields) {
        for (Document d: existingFields) {
            if (d.getBoolean("Active", false)) {
                activeFields.put(d.getString("ViewFieldName", d.getString("Field", "")), d.getString("ViewAlias", ""));
                if (StringUtils.isEmpty(d.getString("ViewFieldName"))){
                    d.put("ViewFieldName", d.getString("Field"));
                }
            }

            // Skip fields already marked as removed
            if (d.getString("FieldStatusDetail", "").equals("Removed")) {
                continue;
            }

            d.put("FieldStatusDetail", "Removed");
            d.put("Active", false);

            existingFieldsMap.put(d.getString("ViewFieldName"), d);
        }
    }

    /**
     * Returns true when the field should be hidden. For example, on a HeaderDetail table "h_nwId"
     * is checked as "nwId" and hidden, while "d_nwHeaderId" is always kept. On other table types
     * "h_nwId" is not stripped, so it is shown.
     */
    private static boolean nwFieldCheck (boolean showNwFields, String viewFieldName, NwTableType tableType, Set<String> nwFields) {
        // d_nwHeaderId is never filtered out
        if (viewFieldName.equals("d_nwHeaderId")) {
            return false;
        }

        if (tableType == NwTableType.HeaderDetail && (viewFieldName.startsWith("h_") || viewFieldName.startsWith("d_"))) {
            viewFieldName = viewFieldName.substring(2);
        }

        return !showNwFields && nwFields.contains(viewFieldName);
    }

    /**
     * Summarises the comparison for the FieldStatus key. Added takes part only when fields are
     * also removed; otherwise each flag gives its own message, and neither flag gives "No
     * Changes".
     */
    private static String getFieldStatus(boolean fieldsAdded, boolean fieldsRemoved) {
        if (fieldsAdded && fieldsRemoved) {
            return "Field(s) Added and Removed";
        } else if (fieldsAdded) {
            return "Field(s) Added";
        } else if (fieldsRemoved) {
            return "Field(s) Removed";
        } else {
            return "No Changes";
        }
    }

    public static String extractLifecycleFromViewName(final String fullViewName) {
        // Takes the text between the fixed three-character prefix and the next underscore, so
        // "_v_dev_orders" gives "dev". A lifecycle containing an underscore is split at the first
        // one, and a name without an underscore after position 3 makes substring throw.
        return fullViewName.substring(3, fullViewName.indexOf('_', 3));
    }

    /**
     * Looks up the stored mapping record by full view name and by the lifecycle parsed from that
     * name. It reads at most one row, throws NO_VIEW_EXISTS when none matches, and returns the
     * record in mapViewMappings' shape plus the lifecycle.
     */
    public static Document getViewMappings(NwContext nwUserCtx, String viewName)
            throws NwException {

        final String lifecycle = extractLifecycleFromViewName(viewName);
        final Document queryDoc = new Document().append("ViewName", viewName).append("Lifecycle", lifecycle);

        String tableSchema;
        final List<Document> tableFieldMappings;

        try (
                final NwDbConnection conn = NwDbConnection.getConnection(nwUserCtx, BdmType.TENANTCORE);
                final NwDbQueryResultSet viewMappingsQuery = new NwDbQueryStatementLowLevelBuilder(nwUserCtx,
                    VIEW_MAPPINGS_TABLE_DB_ENTRY)
                    .setFilterCriteria(queryDoc)
                    .setFieldTypeMap(VIEW_MAPPINGS_QUERY_MAP)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute (conn);
        ) {
            if (viewMappingsQuery.hasNext()) {

                final Document vm = viewMappingsQuery.next();
                tableSchema = vm.getString("TableSchemaName");
                // Drop the schema prefix
                tableSchema = tableSchema.substring(tableSchema.indexOf('.') + 1);
                tableFieldMappings = vm.getDocumentList("ReportFieldMappings");

            } else {
                throw new ViewSyncException(ViewSyncException.ErrorCode.NO_VIEW_EXISTS, viewName);
            }

        } catch (final NwException ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.ERROR_QUERYING_TABLE_MAPPINGS);
        }

        return mapViewMappings(tableFieldMappings, tableSchema).append(VIEW_MAPPING_LIFECYCLE, lifecycle);

    }

    /**
     * Turns stored field mappings into the document generateDynamicView expects. Fields keep their
     * stored order, including repeats, and the alias map keeps the last alias per field. Table
     * names are lowercased and de-duplicated in first-seen order, so "Orders" and "orders" count
     * once.
     */
    private static Document mapViewMappings(final List<Document> fieldMappings,
                                            final String tableSchema) {

        final Map<String, String> aliasMap = new HashMap<>();
        final Set<String> tablesSet = new HashSet<>();

        final List<String> tables = new ArrayList<>();
        final List<String> fields = new ArrayList<>();

        for (final var d: fieldMappings) {
            final String viewFieldName = d.getString("ViewFieldName");
            final String tableSchemaName = d.getString("TableSchemaName").toLowerCase();
            final String alias = d.getString("ViewAlias");

            fields.add(viewFieldName);
            aliasMap.put(viewFieldName, alias);

            if (tablesSet.add(tableSchemaName)) {
                tables.add(tableSchemaName);
            }
        }

        final Document returnDoc = new Document();

        returnDoc.put(VIEW_MAPPING_FIELDS, fields);
        returnDoc.put(VIEW_MAPPING_ALIAS_MAP, aliasMap);
        returnDoc.put(VIEW_MAPPING_TABLES, tables);
        returnDoc.put(VIEW_MAPPING_TABLE_SCHEMA, tableSchema);

        return returnDoc;
    }

    /**
     * Generates a dynamic view based on the given security level, mappings, table and fields
     * and returns the generated view query
     *
     * @param nwUserCtx the current context being processed
     * @param viewMappings the tables, aliases and fields to include in the view
     * @param rowSecurity the row security permissions and joinsList filter
     * @param fieldSecurity the field security permissions
     * @param isFlatTable true if the table being queried is a flat table (e.g. report execution),
     *                    false otherwise
     * @return The generated dynamic view query
     * @throws NwException standard NWDB error handling mechanism.
     */
    public static String generateDynamicView(NwContext nwUserCtx, Document viewMappings,
                                             Map<String, Document> rowSecurity, Map<String, Set<RestrictedField>> fieldSecurity,
                                             boolean isFlatTable) throws NwException {

        // Only the case where both are null is rejected; either one alone may be null.
        if (rowSecurity == null && fieldSecurity == null) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.ROW_AND_SEC_NULL);
        }

        Map<String, String> aliasMap = (Map<String, String>) viewMappings.get(VIEW_MAPPING_ALIAS_MAP);

        if (aliasMap == null) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.ALIAS_MAP_NULL);
        }

        // Collecting the fields in a HashSet collapses duplicates and drops their order before the
        // view is built.
        Set<String> fields = new HashSet<>(NwDocumentUtils.safeTypeList(viewMappings.getList(VIEW_MAPPING_FIELDS), String.class));

        Map<String, String> viewFields = new HashMap<>();

        for (String field : fields) {
            // A field without an alias gets "", the same empty alias used elsewhere in this class.
            viewFields.put(field, aliasMap.getOrDefault(field, ""));
        }

        String table = viewMappings.getString(VIEW_MAPPING_TABLE_SCHEMA, "");
        // As in process, the cached processor for this table is cleared before a new one is built.
        BdmProcessor.clearCache(nwUserCtx.getTenant(), table, nwUserCtx.getZoneData().getDbDetlsCore().getDbKeyName());
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwUserCtx, table);

        try (
                NwDbConnection conn = NwDbConnection.getConnection(nwUserCtx, bdm.getBdmType());
                NwDbDataDefinition dbDataDef = new NwDbJDBCDataDefinition
                        (nwUserCtx, conn, table, bdm.getBdmType())
        ) {
            // Builds the query under the fixed name "dynamicview" and returns its text for
            // sqlReplacement to splice in.
            return dbDataDef.createView(bdm, "dynamicview", viewFields, false, rowSecurity, fieldSecurity, isFlatTable);

        } catch (final NwException ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.ERROR_GENERATING_DYNAMIC_VIEW);
        }
    }

    /**
     * Checks that the query is non-empty and does not reference tables of the main or core
     * schema directly
     *
     * @param query string with the SQL query
     * @param mainDbSchema the name of the main schema to search for
     * @param coreDbSchema the name of the core schema to search for
     * @throws NwException if the query is malformed, e.g., contains illegal references to raw
     *                     tables
     */
    public static void enforceOnlyQueriesOnViews(String query, String mainDbSchema, String coreDbSchema)
            throws NwException {

        if (StringUtils.isEmpty(query)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.QUERY_EMPTY);
        }

        if (StringUtils.isEmpty(mainDbSchema)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.MAIN_DB_SCHEMA_EMPTY);
        }

        if (StringUtils.isEmpty(coreDbSchema)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.CORE_DB_SCHEMA_EMPTY);
        }

        // Matches the schema name, quoted or in any letter case, followed by a dot and not by a
        // quoted view name ("_v..."). Schema-qualified views (schema."_v_base_x") stay allowed,
        // while schema.table and schema."table" are rejected.
        final String regex = "\\s*\\.\\s*(?!\"_v)";
        // The quoted form of the schema name is matched case-sensitively, and the unquoted form in
        // any case. For schema "main", FROM Main.orders is rejected and FROM main."_v_dev_orders"
        // passes.
        final Pattern mainDbSchemaRegex = Pattern.compile("(?:\"" + mainDbSchema + "\"|(?i:" + mainDbSchema + "))" + regex);
        final Matcher mainDbSchemaMatcher = mainDbSchemaRegex.matcher(query);

        if (mainDbSchemaMatcher.find()) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.TABLE_QUERY_FORBIDDEN);
        }

        // The core schema gets the same check, and a match on either schema throws the same error
        // code.
        final Pattern coreDbSchemaRegex = Pattern.compile("(?:\"" + coreDbSchema + "\"|(?i:" + coreDbSchema + "))" + regex);
        final Matcher coreDbSchemaMatcher = coreDbSchemaRegex.matcher(query);

        if (coreDbSchemaMatcher.find()) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.TABLE_QUERY_FORBIDDEN);
        }
    }

    /**
     * Replace the given view names with alias names in dynamic view
     *
     * @param query string with the SQL query
     * @param viewName the view name that needs to be replaced
     * @param dynamicViewQuery the dynamic view query itself
     * @param alias the table alias that the view should be replaced with
     * @param viewNames a list of views in the query, used to make sure our alias is unique
     * @return A new string with the alias names being used instead of the view names
     * @throws NwException standard NWDB error handling mechanism.
     */
    public static String sqlReplacement(String query, String viewName, String dynamicViewQuery, String alias,
                                        List<String> viewNames) throws NwException {

        if (StringUtils.isEmpty(query)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.QUERY_EMPTY_SQL_REPLACE);
        }

        if (StringUtils.isEmpty(viewName)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.VIEW_NAME_EMPTY_SQL_REPLACE);
        }

        if (StringUtils.isEmpty(dynamicViewQuery)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.DYNAMIC_VIEW_EMPTY_SQL_REPLACE);
        }

        if (StringUtils.isEmpty(alias)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.ALIAS_EMPTY_SQL_REPLACE);
        }

        if (CollectionUtils.isEmpty(viewNames)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.VIEW_LIST_EMPTY_SQL_REPLACE);
        }

        // Rejects the query when any listed view name is used as a quoted alias (AS "viewname", in
        // any case of AS).
        for (String view : viewNames) {
            final Pattern illegalAliasRegex = Pattern.compile("\\s+((?i)as)\\s+\"" + view + "\"");
            final Matcher illegalAliasMatcher = illegalAliasRegex.matcher(query);

            if (illegalAliasMatcher.find()) {
                throw new ViewSyncException(ViewSyncException.ErrorCode.ALIAS_EXISTING_VIEW, view);
            }
        }

        // Also rejects the query when the given alias already appears quoted anywhere in it, so
        // that the inserted alias cannot clash.
        if (query.contains("\"" + alias + "\"")) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.ALIAS_EXISTING_QUERY, alias);
        }

        // First pass: only schema-qualified, quoted view names followed by AS are replaced, and
        // the user's own alias after AS is kept. An unqualified "viewname" is left unchanged by
        // all three passes.
        final Pattern subqueryAliasRegex = Pattern.compile("[\\w]+\\s*[.]\\s*\"" + viewName + "\"\\s+((?i)as)\\s+");
        final Matcher subqueryAliasMatcher = subqueryAliasRegex.matcher(query);

        // This handles possible given subquery table alias
        //   (SELECT nwId as a, c12 as b FROM meaner) as viewalias
        query = subqueryAliasMatcher.replaceAll(Matcher.quoteReplacement("(" + dynamicViewQuery + ") AS "));

        // Second pass: the remaining qualified references that are not followed by a dot are table
        // references, and each gets the given alias. For example, main."_v_dev_orders" becomes
        // (SELECT ...) AS "t1".
        final Pattern subqueryRegex = Pattern.compile("[\\w]+\\s*[.]\\s*\"" + viewName + "\"(?!\\s*\\.)");
        final Matcher subqueryMatcher = subqueryRegex.matcher(query);

        // If the viewname isn't aliased by the user, alias it with the given alias
        //   (SELECT nwId as a, c12 as b FROM meaner) as alias
        query = subqueryMatcher.replaceAll(Matcher.quoteReplacement("(" + dynamicViewQuery + ") AS \"" + alias + "\""));

        // Third pass: the passes must run in this order, because by now the table references are
        // gone and only column qualifiers are left. For example, main."_v_dev_orders"."amount"
        // becomes "t1"."amount".
        final Pattern aliasRegex = Pattern.compile("([\\w]+\\s*[.]\\s*)?\"" + viewName + "\"\\s*(?=\\.)");
        final Matcher aliasMatcher = aliasRegex.matcher(query);

        // Replace the view name reference (e.g., viewname.viewname."fieldname") in the where, group by, and order by clauses with the new alias
        //   SELECT nwId as a, c12 as b FROM viewname WHERE a."viewname".a = null
        query = aliasMatcher.replaceAll("\"" + alias + "\"");

        return query;
    }

    private static String validateTriggerAndTableName (final SystemLibraryMethod.MethodType triggerType, final String tableName)
            throws NwException {
        if (triggerType == null) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.INVALID_TRIGGER);
        }

        if (StringUtils.isEmpty(tableName)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.TABLE_NOT_SPECIFIED);
        }

        return tableName;
    }

    /**
     * Returns the previous lifecycle so the caller can restore it. An empty lifecycle throws
     * before the context is changed.
     */
    private static String setLifecycle(final NwContext nwUserCtx, final String lifecycle)
            throws NwException {

        if (StringUtils.isEmpty(lifecycle)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.LIFECYCLE_EMPTY);
        }

        String oldLifecycle = nwUserCtx.getLifecycle();
        nwUserCtx.setLifecycle(lifecycle);

        return oldLifecycle;
    }

    /**
     * For create and update, rejects an empty name, '#', '?' and "_v" anywhere in the name,
     * because process adds the "_v_<lifecycle>_" prefix itself; "sales_view" is rejected too. For
     * delete, only emptiness is checked.
     */
    private static void nameCheck (final String customViewName, boolean delete) throws NwException {

        if (StringUtils.isEmpty(customViewName)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.VIEW_EMPTY);
        }

        if (customViewName.contains("#") && !delete) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.INVALID_CHARACTER, "#");
        }

        if (customViewName.contains("?") && !delete) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.INVALID_CHARACTER, "?");
        }

        if (customViewName.contains("_v") && !delete) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.REMOVE_PREFIX);
        }


    }

    /**
     * Keeps only active fields not marked Removed, keyed by ViewFieldName with their alias, or ""
     * when either is missing. A repeated name keeps its last alias, and a null list gives an empty
     * map.
     */
    private static Map<String, String> fieldListToMap(List<Document> viewFields) {

        if (viewFields == null) {
            return new HashMap<>();
        }

        final Map<String, String> fieldAliasMap = new HashMap<>();
        for (final var d: viewFields) {
            if (d.getBoolean("Active", false) && !d.getString("FieldStatusDetail", "").equals("Removed")) {
                fieldAliasMap.put(d.getString("ViewFieldName", ""), d.getString("ViewAlias", ""));
            }
        }

        return fieldAliasMap;
    }

    /**
     * Table names and the alias are lowercased but joinField is not. For example,
     * ("Orders","O","Items","id") gives "orders###o###items###id".
     */
    public static String generateJoinKey(String lTable, String lTableAlias, String rTable, String joinField)
            throws NwException {

        if (StringUtils.isAnyEmpty(lTable, lTableAlias, rTable, joinField)) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.EMPTY_PARAMETERS);
        }

        String KEY_DELIMITER = "###";

        return lTable.toLowerCase() +
                KEY_DELIMITER +
                lTableAlias.toLowerCase() +
                KEY_DELIMITER +
                rTable.toLowerCase() +
                KEY_DELIMITER +
                joinField;
    }

    /**
     * Returns the string value of a NW *query object* value for SQL statement mapping
     * @param value the query value to format
     * @return formatted string similar to `'text'`, `number or boolean without quotes`, or `null`
     */
    public static String getReplacementValue(Object value) {
        // A null value becomes the unquoted SQL literal null.
        if (value == null) {
            return "null";
        }

        String replacement = value.toString();

        // Numbers and booleans are written without quotes
        Set<Object> typeNoQuotes = new HashSet<>();
        typeNoQuotes.add(Integer.class);
        typeNoQuotes.add(Float.class);
        typeNoQuotes.add(Double.class);
        typeNoQuotes.add(Boolean.class);

        // The match is on the exact class, so Long, Short and BigDecimal values are quoted. For
        // example, Long 5 gives '5'.
        if (typeNoQuotes.contains(value.getClass())) {
            return replacement;
        }

        // Embedded single quotes are doubled, so O'Brien gives 'O''Brien'.
        return "'" + replacement.replace("'", "''") + "'";
    }

    /**
     * With no execution ID, returns false and leaves the map untouched. Otherwise it checks that
     * the ID exists, throwing when it does not, and stores a filter limiting rows to that
     * execution and user under tableSchema, replacing any earlier entry. It then returns true.
     */
    public static boolean insertFlatDataTableSecurity(NwContext nwCtx, String reportExecutionId, String username,
                                                      String tableSchema, Map<String, Document> rowSecurityMap)
                                                      throws NwException {

        if (StringUtils.isEmpty(reportExecutionId)) {
            return false;
        }

        verifyReportExecutionId(nwCtx, reportExecutionId);

        // Both values pass through getReplacementValue. For example, ID "42" and user "ann" give
        // ...->>'ReportExecutionId' as text) = '42' and tableSchema.nwcreatedbyuser = 'ann'.
        final String filterString = "cast (" + tableSchema + ".nwdata->>'ReportExecutionId' as text)" +
                                    " = " + getReplacementValue(reportExecutionId) + " and " +
                                    tableSchema + ".nwcreatedbyuser" + " = " + getReplacementValue(username);

        Document filterDoc = new Document()
                .append("query", filterString)
                .append("joinsList", new ArrayList<Document>());
        rowSecurityMap.put(tableSchema, filterDoc);

        return true;
    }

    /**
     * Fetches ReportExecutions rows by nwId. Zero rows throws REPORT_EXEC_ID_INVALID, and a failed
     * lookup is wrapped as ERROR_CHECKING_REPORT_EXECUTION_ID.
     */
    private static void verifyReportExecutionId(NwContext nwCtx, String reportExecutionId) throws NwException {

        boolean found;
        try(NwFetch fetch = new NwFetch(nwCtx, "ReportExecutions")) {
            fetch.setQuery(new QueryGenerator(nwCtx, new Document("nwId", reportExecutionId)));
            found = fetch.fetch().getRows() != 0;
        } catch (NwException ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.ERROR_CHECKING_REPORT_EXECUTION_ID);
        }

        if (!found) {
            throw new ViewSyncException(ViewSyncException.ErrorCode.REPORT_EXEC_ID_INVALID, reportExecutionId);
        }
    }

    /**
     * Resolves the table case-insensitively and keys both maps by the processor's own table name.
     * Restricted fields are stored only when there are some. A stream-mode statement receives the
     * permission role's security filter, which is rendered as Postgres text with ? placeholders
     * plus a value list and then filled in with literals.
     */
    public static void processTableSecurity(@NonNull final NwContext nwCtx,
                                            @NonNull final Map<String, Document> rowSecurityMap,
                                            @NonNull final Map<String, Set<RestrictedField>> fieldSecurityMap,
                                            @NonNull final String table) throws NwException {

        NwServerLogger.trace(() -> "Reporting Endpoint obtaining security for table: " + table);

        final BdmProcessor bdm = BdmProcessor.createBdmProcessorIgnoreCase(nwCtx, table);
        final String tableName = bdm.getbdmName();
        final var restrictedFields = nwCtx.getPermRole().getRestrictedFields
                (nwCtx, tableName, bdm, 3, null);
        if (!CollectionUtils.isEmpty(restrictedFields)) {
            fieldSecurityMap.put(tableName, restrictedFields);
        }

        NwDbQueryStatement queryStatement = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName)
                .setStreamMode(true)
                .build();

        nwCtx.getPermRole().addSecurityFilter(nwCtx, bdm, tableName, queryStatement);

        List<Object> values = new ArrayList<>();
        String queryString = "";

        if (queryStatement.getFilter() != null) {
            queryString = queryStatement.getFilter().toPostgresStringBuilder(values).toString();
        }

        // Matches a single ? after a space, after "[" or after a comma. In the space branch, a ?
        // followed by another ? is not matched.
        final Matcher placeholderMatcher = Pattern.compile("(?<= )\\?(?!\\?)|(?<=\\[)\\?|(?<=,)\\?")
                .matcher(queryString);
        final StringBuilder filledQuery = new StringBuilder();

        // Values fill the matches in order. Values beyond the last match are not written, and
        // placeholders beyond the last value keep their ?.
        for (Object o: values) {

            String replacement = ViewSync.getReplacementValue(o);

            // Fill the next single ? placeholder with the value
            if (placeholderMatcher.find()) {
                placeholderMatcher.appendReplacement(filledQuery, Matcher.quoteReplacement(replacement));
            }

        }

        // Copies the text after the last replaced placeholder. With no values, the query stays
        // exactly as rendered.
        placeholderMatcher.appendTail(filledQuery);
        queryString = filledQuery.toString();

        // The join filters added by the security filter travel with the query text under
        // joinsList.
        Document rowSecurityDoc = new Document()
                .append("query", queryString)
                .append("joinsList", queryStatement.getJoinFilters());

        rowSecurityMap.put(tableName, rowSecurityDoc);

    }

    /**
     * Builds a one-table mapping document in the shape mapViewMappings produces. It then applies
     * either flat-data security, where the field security map stays empty, or the table's role
     * security, and builds the view with isFlatTable equal to applyFlatDataSecurity. Both security
     * maps are always non-null here, so generateDynamicView's null check cannot fail.
     */
    public static String generateDynamicViewForReportBuilder(@NonNull final NwContext nwCtx,
                                                             @NonNull final String table,
                                                             @NonNull final List<String> fields,
                                                             boolean applyFlatDataSecurity,
                                                             Map<String, String> aliasMap
    )
            throws NwException {

        NwServerLogger.trace(() -> "Begin processing dynamic view for table: " + table);

        // NB: only one table is supplied
        Map<String, String> aliases = Objects.requireNonNullElseGet(aliasMap, HashMap::new);
        Document viewMappings = new Document()
                .append(VIEW_MAPPING_FIELDS, fields)
                .append(VIEW_MAPPING_ALIAS_MAP, aliases)
                .append(VIEW_MAPPING_TABLES, List.of(table))
                .append(VIEW_MAPPING_TABLE_SCHEMA, table)
                .append(VIEW_MAPPING_LIFECYCLE, nwCtx.getLifecycle());

        Map<String, Document> rowSecurityMap = new HashMap<>();
        Map<String, Set<RestrictedField>> fieldSecurityMap = new HashMap<>();

        if (applyFlatDataSecurity) {
            processReportBuilderFlatDataTableSecurity(table, nwCtx.getUser(),
                    rowSecurityMap);
        } else {
            processTableSecurity(nwCtx, rowSecurityMap, fieldSecurityMap, table);
        }

        NwServerLogger.trace(() -> "Generating dynamic view for table:" + table);

        return ViewSync.generateDynamicView(
                  nwCtx
                , viewMappings
                , rowSecurityMap
                , fieldSecurityMap
                , applyFlatDataSecurity);
    }

    /**
     * Builds the same filter as insertFlatDataTableSecurity, but keeps the $P{ReportExecutionId}
     * token in place instead of a checked literal ID. The username is still inlined as a quoted
     * literal.
     */
    static void processReportBuilderFlatDataTableSecurity (@NonNull final String tableSchema,
                                                           @NonNull final String username,
                                                           @NonNull final Map<String, Document> rowSecurityMap) {

        String filterString = "cast (" + tableSchema + ".nwdata->>'ReportExecutionId' as text)" +
                " = $P{ReportExecutionId} and " +
                tableSchema + ".nwcreatedbyuser" + " = " + getReplacementValue(username);

        Document filterDoc = new Document()
                .append("query", filterString)
                .append("joinsList", new ArrayList<Document>());

        rowSecurityMap.put(tableSchema, filterDoc);
    }

}
