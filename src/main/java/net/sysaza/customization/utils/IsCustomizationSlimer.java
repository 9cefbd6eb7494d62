/*
 * Recomputes the IsCustomization flag on each record a non-base tenant holds in a fixed set of
 * customizable tables, as the CUSTOMIZATION_SLIMER system library method. For each table it
 * streams the tenant's rows, looks up each row's base record, and patches the flag on that row,
 * committing once per table. The context's application is cleared while the tables are processed
 * and set back afterwards, and the input document is returned unchanged.
 */
package net.sysaza.customization.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class IsCustomizationSlimer implements SystemLibraryMethod {

    /**
     * Field types for the update filter, which matches a row by both its id and the tenant stripe.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.ID, "nwTenantStripe", NwDataFieldType.TEXT);
    private static final Map<String, NwDataFieldType> TENANT_STRIPE_FIELD_TYPE_MAP = Map.of(
            "nwTenantStripe", NwDataFieldType.TEXT);
    @Override
    public Collection<MethodType> getTypes() {
        // Registers this method under the single CUSTOMIZATION_SLIMER type.
        return List.of(MethodType.CUSTOMIZATION_SLIMER);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // Set.of gives no fixed iteration order, so the tables are processed in an unspecified
        // sequence, each with its own connection and commit.
        Set<String> customizableTables = Set.of(
                "Applications",
                "AppSettings",
                "Card",
                "DataItems",
                "DashboardPages",
                "EndpointConfig",
                "LogicBlocks",
                "Lookups",
                "Menus",
                "RestrictedFields",
                "Roles",
                "TableSchemas",
                "WorkflowDetail",
                "WorkflowHeader",
                "WorkflowTypes");
        String originalApplicationName = nwCtx.getApplication();
        // Cleared before the first table is opened and restored after the last one, so every
        // processor, lookup and update in between runs with a null application.
        nwCtx.setApplication(null);
        for (String table : customizableTables) {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
            try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
                // When the current tenant is the base tenant nothing is queried or updated, though
                // each table's connection is still opened and committed.
                if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())) {
                    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                            new NwDbTableTypeEntry(table, bdm.getBdmType())).setFilterCriteria(
                            new Document("nwTenantStripe", nwCtx.getTenant()))
                            .setFieldTypeMap(TENANT_STRIPE_FIELD_TYPE_MAP).setStreamMode(true).build()
                            .execute(connect)) {
                        while (resultSet.hasNext()) {
                            Document queriedRecord = resultSet.next();
                            Document customizationRecord = CustomizationDBUtils.fetchBase(nwCtx, table, queriedRecord);
                            // A row counts as a customization only when a base record exists and
                            // lies in another stripe; no base record, or one in the tenant's own
                            // stripe, gives false.
                            boolean isCustomization = customizationRecord != null && !customizationRecord.getString(
                                            "nwTenantStripe")
                                    .equals(nwCtx.getTenant());
                            Document customizedUpdateDoc = new Document("IsCustomization", isCustomization);
                            Document customizedFilterDoc = new Document("nwId", queriedRecord.getString("nwId"))
                                    .append("nwTenantStripe", nwCtx.getTenant());
                            // The update document carries only IsCustomization and runs in patch
                            // mode, filtered to this row's id within the tenant's stripe.
                            new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                                    new NwDbTableTypeEntry(table, bdm.getBdmType()),
                                    customizedUpdateDoc).setPatchMode(true)
                                    .setFilterCriteriaAndFieldMap(customizedFilterDoc, FIELD_TYPE_MAP).build()
                                    .execute(connect);
                        }
                    }
                }
                connect.commit();
            }
        }
        nwCtx.setApplication(originalApplicationName);
        return inDoc;
    }
}
