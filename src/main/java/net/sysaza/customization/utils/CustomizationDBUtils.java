/*
 * Reads the base and live records needed to compare or merge customizations. fetchBase goes
 * through NateService with a filter built from the custom record's key fields and base identity.
 * The workflow and by-id fetches use the low-level query builder on a direct database connection.
 * Lookups that must find a record throw NwSysCustomizationException when nothing matches, while
 * fetchBase returns null instead. Every result set and connection is opened in try-with-resources,
 * so it is closed even when a query throws.
 */
package net.sysaza.customization.utils;

import static net.sysaza.customization.utils.CustomizationConstants.LIFECYCLE;
import static net.sysaza.customization.utils.CustomizationConstants.OBJECT_DELTA;
import static net.sysaza.customization.utils.CustomizationConstants.SPARSE_OWNER;
import static net.sysaza.customization.utils.CustomizationConstants.TENANT_STRIPE;
import static net.sysaza.customization.utils.CustomizationConstants.WORKFLOW_DETAIL;
import static net.sysaza.customization.utils.CustomizationConstants.WORKFLOW_HEADER;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableTable;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleConstants;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CustomizationDBUtils {

    /**
     * Table name and BDM type pair that the low-level builder takes for the workflow header table.
     */
    private static final Map.Entry<String, BdmType> WORKFLOW_HEADER_TABLE_ENTRY = Map.entry(WORKFLOW_HEADER, BdmType.TENANTCOREADMIN);
    /**
     * Column types passed to the low-level builder for the workflow header filter columns.
     */
    private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_FIELD_TYPE_MAP =
            Map.of("TableSchema", NwDataFieldType.TEXT,
                    TENANT_STRIPE, NwDataFieldType.TEXT,
                    SPARSE_OWNER, NwDataFieldType.TEXT,
                    "nwNateId", NwDataFieldType.ID,
                    "WorkflowProduction", NwDataFieldType.TRUEFALSE,
                    LIFECYCLE, NwDataFieldType.TEXT);

    /**
     * NwDbTableTypeEntry is used as a Map.Entry here and fills the same role as the header entry
     * above.
     */
    private static final Map.Entry<String, BdmType> WORKFLOW_DETAIL_TABLE_ENTRY = new NwDbTableTypeEntry(WORKFLOW_DETAIL, BdmType.TENANTCOREADMIN);
    private static final Map<String, NwDataFieldType> WORKFLOW_DETAIL_FIELD_TYPE_MAP =
            Map.of("nwHeaderId", NwDataFieldType.TEXT,
                    "nwNateId", NwDataFieldType.ID);

    private CustomizationDBUtils() {
        throw new AssertionError("Static Utils Class");
    }

    /**
     * Builds the filter from the custom record's key fields. It then pins the tenant and, for
     * lifecycle tables, the lifecycle to the values in the object delta's base identity. When
     * those are empty, it falls back to the context's base tenant and the zone's base lifecycle. A
     * custom record without an object delta uses an empty delta, so both fallbacks apply. Returns
     * the first match's data document, or null when no base record exists.
     */
    public static @Nullable Document fetchBase(@NonNull NwContext nwCtx,
                                 @NonNull String table,
                                 Document custom) throws NwException {
        CustomizationDelta.BaseIdentity baseId =
                new CustomizationDelta(DataUtils.getDocument(custom, OBJECT_DELTA, new Document())).getBaseIdentity();
        OMObject omObject = OMMap.getOMObject(table);
        Document queryDoc = omObject.buildQuery(custom);
        String tenant = baseId.getTenant();
        if (StringUtils.isEmpty(tenant)) {
            queryDoc.append(TENANT_STRIPE, nwCtx.getTenantData().getBaseTenant());
        } else {
            queryDoc.append(TENANT_STRIPE, tenant);
        }
        if (ObjectLifecycleConstants.lifeTables.contains(table)) {
            String lifecycle = baseId.getLifecycle();
            if (StringUtils.isEmpty(lifecycle)) {
                lifecycle = nwCtx.getZoneData().getBaseLife();
            }
            queryDoc.append(LIFECYCLE, lifecycle);
        }
        // Paging is limited to one row at offset zero because only the first match is used.
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable(table)
                .setFilterCriteria(queryDoc)
                .setPaging(new Document("limit", 1).append("offset", 0))
                .setApplicationName(nwCtx.getApplication())
                .build();
        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        // The fetch is not marked for update.
        fetch.setForUpdate(false);

        try (ResultSet resultSet = fetch.execute()) {
            if (resultSet.hasNext()) {
                NateRecord doc = resultSet.next();
                return doc.getDataDocument();
            }
            return null;
        }
    }

    /**
     * Finds the production, live header for the custom record's TableSchema in the base tenant.
     * MetadataQuery adds the lifecycle filter and the sort order. A missing TableSchema becomes an
     * empty-string filter. The tenant filter is set here explicitly and tenancy handling is
     * switched off. Returns the first row in sort order.
     */
    public static Document fetchBaseWorkflowHeader(NwContext nwCtx, Document custom) throws NwException {
        String workflowTable = custom.getString("TableSchema","");
        Document queryDoc = new Document();
        queryDoc.put("TableSchema", workflowTable);
        queryDoc.put(TENANT_STRIPE, nwCtx.getBaseTenant());
        queryDoc.put("WorkflowProduction", true);
        queryDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);
        List<String> sort = new ArrayList<>();
        MetadataQuery.addLifecycleQuery(nwCtx, custom.getString(LIFECYCLE, ""), queryDoc, sort);
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, WORKFLOW_HEADER);

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY)
                     .setFilterCriteria(queryDoc)
                     .setFieldTypeMap(WORKFLOW_HEADER_FIELD_TYPE_MAP)
                     .setSortOrder(sort)
                     .setSkipNateProcessing(true)
                     .setSkipTenancy(true)
                     .setStreamMode(true)
                     .build().execute(connection);) {
            // The error carries the whole filter document as text.
            if (!resultSet.hasNext()) {
                throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.CANNOT_FIND_BASE_WORKFLOW, queryDoc.toString());
            }
            return resultSet.next();
        }
    }

    /**
     * Loads one row by nwId, using the table's BDM type to choose the connection. Throws
     * FETCH_BY_ID_NOT_FOUND_NO_NAME with the table and id when nothing matches.
     */
    public static Document fetchObjectById(NwContext nwCtx, String table, String id) throws NwException {
        BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmProcessor.getBdmType());
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, bdmProcessor.getBdmType()))
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .setNwIdFilterCriteria(id)
                     .build().execute(conn)) {
            if (!result.hasNext()) {
                throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.FETCH_BY_ID_NOT_FOUND_NO_NAME, table, id);
            }
            return result.next();
        }
    }

    /**
     * Streams every live detail row whose nwHeaderId matches and collects them in the order the
     * result set returns them. Returns an empty list when the header has no details.
     */
    public static List<Document> fetchWorkflowDetailsLive(NwContext nwCtx, String headerId) throws NwException {
        List<Document> details = new ArrayList<>();
        Document filterCriteria = new Document();
        filterCriteria.put("nwHeaderId", headerId);
        filterCriteria.put("nwNateId", NateRecordType.LIVE_NATE_ID);
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
             NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtx, WORKFLOW_DETAIL_TABLE_ENTRY)
                     .setFieldTypeMap(WORKFLOW_DETAIL_FIELD_TYPE_MAP)
                     .setFilterCriteria(filterCriteria)
                     .setStreamMode(true)
                     .setSkipNateProcessing(true)
                     .build().execute(conn)) {
            while (query.hasNext()) {
                details.add(query.next());
            }
        }
        return details;
    }

    /**
     * Merge tables are exactly the customizable tables; this method and getMergeTables delegate to
     * CustomizableTable.
     */
    public static boolean isMergeTable(String table) {
        return CustomizableTable.isCustomizableTable(table);
    }

    public static Set<String> getMergeTables() {
        return CustomizableTable.getCustomizableTables();
    }
}
