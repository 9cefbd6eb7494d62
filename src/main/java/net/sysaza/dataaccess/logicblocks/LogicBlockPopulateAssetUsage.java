package net.sysaza.dataaccess.logicblocks;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.assetusage.LogicBlockAssetUsage;
import net.sysaza.dataaccess.logicblocks.assetusage.NwAssetUsageRuntimeException;
import net.sysaza.dataaccess.logicblocks.assetusage.PopulateAssetUsageHandThrown;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.bson.Document;

/**
 * This is a System Library Method that enables the rebuild of the asset usage records on a tenant basis.
 *
 */

public class LogicBlockPopulateAssetUsage implements SystemLibraryMethod {

    // #################################################
    // constants
    // #################################################

    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
            Map.of("nwId", NwDataFieldType.ID
                    , "nwNateId", NwDataFieldType.ID
                    , "nwTenantStripe", NwDataFieldType.TEXT
            );

    // #################################################
    // SystemLibraryMethod Interface Methods
    // #################################################

    /**
     * Gets the method type executable by this class
     *
     * @return Enum key
     */
    @Override
    public Collection<MethodType> getTypes() {

        final List<MethodType> result = new ArrayList<>(1);

        result.add(MethodType.POPULATE_ASSET_USAGE);

        return result;
    }


    /**
     * This method handles the execution of the method
     *
     * @param type    {@link MethodType}
     * @param nwCtx   NwContext Object
     * @param inDoc   input document, returned unchanged
     * @return the input document
     * @throws NwException on rebuild or delete failure
     */
    @Override
    public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // need to delete all the asset usages for this tenant
        // first: build them
        // last: total delete anything older than the date prior to the build process

        Document deleteFilter = rebuildAllAssetUsage(nwCtx);

        // The rebuild must finish first: its filter holds the time taken before any record was
        // rebuilt, so every record rewritten by the rebuild is newer and survives, while only
        // records no logic block touched are removed.
        deleteByDate(nwCtx, deleteFilter);

        return inDoc;
    }

    /**
     * This method rebuilds all the asset usage records one at a time using the logic block query.
     *
     * @param context NwContext Object
     * @return filter matching asset usage records last modified before the rebuild started
     */
    public static Document rebuildAllAssetUsage(NwContext context) throws NwException {

        // Captured before the query runs; records written during the rebuild get a later date and
        // so never match this "$lt" filter.
        final Document lastModifiedFilter = new Document("nwLastModifiedDate"
                , new Document("$lt", NwDateUtils.toISODateTime(ZonedDateTime.now())));

        final Document results = new Document("ErrorList", new ArrayList<Document>());
        // Only live logic blocks of the current tenant are rebuilt, so tenancy is applied here by
        // hand instead of by the builder.
        final Document filterCriteria = new Document("nwTenantStripe", context.getTenant())
                .append("nwNateId", NateRecordType.LIVE_NATE_ID);

        // Streaming visits one logic block at a time, so the whole table is never held in memory.
        new NwDbQueryStatementLowLevelBuilder(context
                , new NwDbTableTypeEntry("LogicBlocks", BdmType.TENANTCORE))
                .setStreamMode(true)
                .setSkipTenancy(true)
                .setFilterCriteria(filterCriteria)
                .setFieldTypeMap(FIELD_TYPE_MAP)
                .build()
                .executeForEach(logicBlock -> rebuildOne(context, logicBlock, results));

        // The collected error list is published as the batch result even when every logic block
        // succeeded, in which case it is empty.
        AsyncLogicBlockBatchService.setBatchResultPayload(context, results);

        return lastModifiedFilter;
    }

    /**
     * This method is run for every logic block record and populates an asset usage record.
     * Each Iteration proceeds on a new connection
     *
     * @param context       NwContext Object
     * @param logicBlockDoc Document Logic Block
     * @param results       Document Results
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void rebuildOne(NwContext context, Document logicBlockDoc, Document results) throws NwException {

        // Checked before each logic block, so a terminated batch stops at the next record; the
        // runtime exception escapes the catch below and ends the whole rebuild.
        if (AsyncLogicBlockBatchService.isBatchJobTerminated(context)) {
            throw new NwAssetUsageRuntimeException(LogicBlockExecutionErrorCode.ASSET_USAGE_REBUILD_TERMINATED);
        }

        final String lbName = logicBlockDoc.getString("LogicBlock");

        // A fresh uncached connection per logic block keeps one block's commit or failure from
        // affecting the others.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(context, BdmType.TENANTCORE)) {

            AsyncLogicBlockBatchService.updateBatchProgressFromContext(context, "Processing Logic Block: " + lbName);

            final PopulateAssetUsageHandThrown handThrownLB = (PopulateAssetUsageHandThrown) new LogicBlockBase.LogicBlockBuilder(PopulateAssetUsageHandThrown.class)
                    .setNwContext(context)
                    .build();

            handThrownLB.populateAssetUsageRecord(conn, logicBlockDoc);
            // Committed per logic block, so work done before a later failure or termination is
            // kept.
            conn.commit();

        } catch (NwException ex) {

            // collected in the error list; processing continues with the next logic block
            final Document error = new Document("LogicBlockName", lbName);

            // Assumes every error message is a FormattedErrorMessage; any other kind fails the
            // cast.
            error.append("Error", NwStream.of(ex.getErrorMessages())
                    .map(message -> ((FormattedErrorMessage) message).getErrorMessage())
                    .collect(Collectors.toList()));

            results.getDocumentList("ErrorList").add(error);
        }
    }

    /**
     * This method is run at the end of the process and deletes any asset usage record that is older than the last
     * rebuild performed.
     *
     * @param context    NwContext Object
     * @param dateFilter Document Filter
     */
    private static void deleteByDate(NwContext context, Document dateFilter) throws NwException {

        // The delete runs on a regular connection without an explicit commit here.
        try (NwDbConnection conn = NwDbConnection.getConnection(context, BdmType.TENANTCORE)) {

            new NwDbDeleteStatementLowLevelBuilder(context, LogicBlockAssetUsage.ASSET_USAGE_TABLE_ENTRY)
                    .setFilterCriteriaAndFieldTypeMap(dateFilter, Map.of("nwLastModifiedDate", NwDataFieldType.DATE))
                    .build()
                    .execute(conn);
        }
    }
}
