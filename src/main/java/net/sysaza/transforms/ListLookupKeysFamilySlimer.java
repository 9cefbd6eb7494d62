/*
 * Walks every Lookups row whose nwTenantStripe equals the current tenant. For each row with a
 * non-empty SystemGroup, it saves the row's LookupKeys sub-table through one BdmProcessor that is
 * shared across the whole walk. A row with no SystemGroup, or one whose save throws NwException,
 * is written to the active transform as a warning instead, and the walk moves on. The logic-block
 * entry point ignores its input and returns an empty output.
 */
package net.sysaza.transforms;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ListLookupKeysFamilySlimer extends LogicBlockBase {

    /**
     * Table entry for Lookups in the tenant-core-admin store; the streaming query is built against
     * this entry rather than a bare table name.
     */
    public static final NwDbTableTypeEntry LOOKUPS_ENTRY = new NwDbTableTypeEntry("Lookups", BdmType.TENANTCOREADMIN);
    /**
     * Types the nwTenantStripe filter value as text for the low-level query builder.
     */
    public static final Map<String, NwDataFieldType> FIELD_MAP = Map.of("nwTenantStripe", NwDataFieldType.TEXT);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        // Runs against the block's own context; nothing from logicBlockInput is read.
        execute(getNwContext());
        return new LogicBlockOutputDefault.Builder().build();
    }

    public void execute(NwContext tenant) throws NwException {
        // Created once and reused for every lookup; if it fails, the exception is thrown before
        // any row is read.
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(tenant, "Lookups");

        streamAllListLookups(tenant, lookup -> {

            String family = lookup.getString("SystemGroup");
            // isEmpty counts both a missing field (null) and an empty string as no family, so both
            // cases are skipped with a warning.
            if (StringUtils.isEmpty(family)) {
                DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
                message.setTableName("Lookups");
                message.setTransformedRecordNwId(lookup.getString("nwId"));
                String lookupName = lookup.getString("LookupName");
                String msgString = "Lookup has no Family, skipping Lookup. Lookup: " + lookupName;
                message.setDescription(msgString);
                message.insertToActiveTransform(tenant);
            } else {
                try {
                    // Only an NwException from this save is caught, so the walk goes on to the
                    // next lookup; the warning carries the error code and the message translated
                    // to the tenant's locale.
                    SubTableMainExpansion.saveSubTable(bdm, tenant, "LookupKeys", lookup);
                } catch (NwException e) {
                    DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                    message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
                    message.setTableName("Lookups");
                    message.setTransformedRecordNwId(lookup.getString("nwId"));
                    String lookupName = lookup.getString("LookupName");
                    String msgString = "NAME: " + lookupName + ". CODE: " + e.getErrorCode() + ". ERROR: " + e.getTranslatedMessage(tenant.getLocale());
                    message.setDescription(msgString);
                    message.insertToActiveTransform(tenant);
                }
            }
        });
    }

    /**
     * Feeds matching rows to the consumer one at a time; an NwException from the query or from the
     * consumer propagates and ends the walk.
     */
    private static void streamAllListLookups(NwContext nwCtx, NwConsumer<Document> lookup) throws NwException {
        // Tenancy handling is switched off in the builder, so the explicit nwTenantStripe filter
        // is what limits rows to the current tenant; the result set closes before the connection.
        try (
                final NwDbConnection queryConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                final NwDbQueryResultSet lookupResults = new NwDbQueryStatementLowLevelBuilder(nwCtx, LOOKUPS_ENTRY)
                        .setStreamMode(true)
                        .setSkipTenancy(true)
                        .setFilterCriteria(new Document("nwTenantStripe", nwCtx.getTenant()))
                        .setFieldTypeMap(FIELD_MAP)
                        .build()
                        .execute(queryConn)
        ) {
            while (lookupResults.hasNext()) {
                lookup.accept(lookupResults.next());
            }
        }
    }
}
