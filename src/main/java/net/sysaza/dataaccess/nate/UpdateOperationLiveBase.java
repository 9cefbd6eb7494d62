/*
 * Shared driver for direct updates. `execute` runs once, builds the table's BDM and passes through
 * validation, the subclass's `updateRecord`, change notification, cache notification and metadata
 * index analysis. `doDirectUpdate` writes the header (or the header schema of a header-detail
 * table) through `doUpdateOperation`, then runs one operation per child record, then copies header
 * common fields into every detail table with a single filtered bulk update, re-reads the affected
 * details, and finally runs header-detail triggers. The restricted-field hooks return an empty
 * list and the unchanged document.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;

abstract class UpdateOperationLiveBase extends UpdateOperationBase
{
    /**
     * Field types for the ids used in the bulk-update filter, so nwId, nwNateId and nwHeaderId are
     * all matched as ID values.
     */
    private static final Map<String, NwDataFieldType> COMMON_FIELDS_FIELD_TYPE_MAP = Map.of("nwId",
        NwDataFieldType.ID,"nwNateId", NwDataFieldType.ID,"nwHeaderId", NwDataFieldType.ID);

    protected UpdateOperationLiveBase(final NwContext nwCtx, final NateRecord record)
    {
        super(nwCtx, record);
    }

    @Override
    public NateRecord execute()
        throws NwException
    {
        // checkExecuted runs before setExecuted, so it sees whether an earlier call already marked
        // this operation as executed.
        checkExecuted();
        setExecuted();

        NateRecord nateRec = getNateRecord();
        NwServerLogger.trace(
            () -> String.format("Processing live update of record %s in table %s", nateRec.getNwId(),
                nateRec.getTable()));

        final NwContext ctx = getNwContext();
        final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, nateRec.getTable());

        return executeUpdate(nateRec, tableBdm);
    }

    private NateRecord executeUpdate(NateRecord updateRec, final BdmProcessor tableBdm)
        throws NwException
    {
        validateForUpdate(tableBdm, updateRec);

        NateRecord result = updateRecord(updateRec, tableBdm);

        // Listeners are notified even when the result is null; the cache and metadata index steps
        // below only run for a non-null result.
        notifyOfChange(getNwContext(), DataChangeListener.DataChangeType.UPDATE, result);

        final NwContext nwCtx = getNwContext();

        if (tableBdm.isNamedObjectCached() && result != null) {
            ObjectCacheService.getService().notifyTableOperation(nwCtx,
                ObjectCacheService.TableOperationType.UPDATE, tableBdm.getBdmType(),
                tableBdm.getbdmName(), tableBdm.getObjectMultiKeys(), result.getDataDocument());
        }

        if (result != null) {
            // Header-detail tables are analysed under their header schema name, the same table
            // doDirectUpdate writes to.
            metadataIndexAnalyze(nwCtx, tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() :
                tableBdm.getbdmName(), result.getDataDocument(),
                DataChangeListener.DataChangeType.UPDATE);
        }

        return result;
    }

    abstract NateRecord updateRecord(final NateRecord updateRec, final BdmProcessor tableBdm)
        throws NwException;

    abstract NateRecord runHdTriggers(final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord updatedHeader)
            throws NwException;

    abstract Document doUpdateOperation(final NwContext nwCtx,
                                        final NateRecord nateRec,
                                        Document dataDoc,
                                        final BdmProcessor tableBdm,
                                        final String baseVersion)
            throws NwException;

    protected NateRecord doDirectUpdate(final NwContext nwCtx,
                                        final BdmProcessor tableBdm,
                                        final NateRecord nateRec)
        throws NwException
    {
        // For a header-detail table the write goes to the header schema, but tableBdm is still
        // used below for children, common fields and triggers.
        final String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() :
                tableBdm.getbdmName();
        final BdmProcessor realTableBdm = tableBdm.getHeaderDetail() ?
                BdmProcessor.createBdmProcessor(nwCtx, realTableName) : tableBdm;
        NateDisposition disposition = NateDisposition.PRISTINE;
        Document dataDoc = nateRec.getDataDocument();
        // The stored document is marked PRISTINE, and the base version and nate id are dropped so
        // they are not written as data.
        dataDoc.put("nwNateDisposition", disposition.toString());
        dataDoc.remove("nwBaseVersion");
        dataDoc.remove("nwNateId");

        final boolean enforceBaseVersion =
            ConfigProperties.getProperty(Boolean.class, "BaseVersionEnforcement",
                Boolean.valueOf(true));
        // The base version is dropped only when enforcement is configured off and a logic block is
        // running. For example, enforcement off with no logic block still checks the record's base
        // version, and the default of true always checks it.
        final String baseVersion =
            !enforceBaseVersion && isLogicBlockRunning(nwCtx) ? null : nateRec.getBaseVersion();

        NateUtils.cleanSubTableRecords(realTableBdm, dataDoc, disposition.toString());
        final Document updatedDoc = doUpdateOperation(nwCtx, nateRec, dataDoc, realTableBdm, baseVersion);

        // The new last-modified date becomes the result's base version, so a later update of this
        // result compares against the version just written.
        final String version = updatedDoc.getString("nwLastModifiedDate");

        NateRecord result = new NateRecord.Builder()
            .nwId(nateRec.getNwId())
            .table(nateRec.getTable())
            .dataDocument(updatedDoc)
            .disposition(disposition)
            .baseVersion(version)
            .build();

        final Map<String, List<NateRecord>> children = nateRec.getChildren();
        if (!children.isEmpty())
        {
            // Children are updated after the header so they can take the header's nwId and common
            // field values from the result.
            updateChildren(nwCtx, result, tableBdm, children, isSkipSecurityCheck());
        }

        if (tableBdm.getHeaderDetail())
        {
            final Document headerCommonValues =
                NateUtils.getCommonFieldValues(result, tableBdm.getCommonFields());
            if (!headerCommonValues.isEmpty())
            {
                for (final String detailTable : tableBdm.getDetailSchemaList())
                {
                    final BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, detailTable);
                    // Common values are filtered per detail table, because a field that is a work
                    // field in one detail table may be a stored field in another.
                    final Document commonValuesWithoutWorkFields = getCommonFieldListWithoutWorkFields(detailBdm, headerCommonValues);
                    updateDetailCommonFieldValues(nwCtx, result.getNwId(), detailTable, commonValuesWithoutWorkFields);
                    // After updateChildren this list holds the children's results, so only details
                    // touched in this update are re-read.
                    final List<NateRecord> currentDetails = result.getChildren().get(detailTable);
                    if (CollectionUtils.isNotEmpty(currentDetails))
                    {
                        final List<NateRecord> updatedDetails = processDetailCommonFields(nwCtx, detailTable, currentDetails);
                        result.replaceChildren(detailTable, updatedDetails);
                    }
                }
            }

            // Header-detail triggers run last, after details hold the header's common values.
            result = runHdTriggers(nwCtx, tableBdm, result);
        }

        return result;
    }

    private void updateChildren(final NwContext nwCtx,
                                final NateRecord parentResult,
                                final BdmProcessor parentBdm,
                                final Map<String, List<NateRecord>> children,
                                final boolean isSkipSecurity) throws NwException
    {
        final String parentNwId = parentResult.getNwId();
        final List<String> childTables = parentBdm.getDetailSchemaList();

        // Iteration follows the BDM's detail schema list, so entries in the children map under
        // other table names are ignored.
        for (final String childTable : childTables)
        {
            List<NateRecord> childRecords = children.get(childTable);
            if (childRecords != null && !childRecords.isEmpty())
            {
                List<NateRecord> updatedChildren = new ArrayList<>(childRecords.size());
                for (final NateRecord childNate : childRecords)
                {
                    if (parentNwId != null)
                    {
                        childNate.dataDocumentPut("nwHeaderId", parentNwId);
                    }
                    NateUtils.setCommonFields(childNate, parentResult, parentBdm.getCommonFields());
                    final MutationOperation operation = processChildOperation(nwCtx, childNate, isSkipSecurity);
                    // A null operation (PRISTINE child) leaves that child out of updatedChildren,
                    // so it is missing from the list added to the result.
                    if (operation != null)
                    {
                        NateRecord childResult = operation.execute();
                        updatedChildren.add(childResult);
                    }
                }
                parentResult.addChildren(childTable, updatedChildren);
            }
        }
    }

    abstract List<NateRecord> processDetailCommonFields(NwContext nwCtx, String detailTable,
                                                        List<NateRecord> currentDetails)
        throws NwException;

    private static void updateDetailCommonFieldValues(final NwContext ctx,
                                               final String headerNwId,
                                               final String detailTable,
                                               final Document values)
            throws NwException
    {
        // With no common values there is nothing to write, so no connection is opened.
        if (values.isEmpty())
        {
            return;
        }

        boolean skipNateProcessing = false;
        Document filter = new Document("nwHeaderId", headerNwId);

        // While a commit is pending with updated or deleted details, the filter matches live rows
        // of this header whose ids are not pending, plus this context's nate rows for the pending
        // ids. For example, with pending [A] and live rows A and B, live B and this context's A
        // are updated. skipNateProcessing is set because the filter already chooses between live
        // and pending rows.
        if (NateContainerImpl.isCommitOperationInProgress(ctx))
        {
            final NateContainerImpl container = NateContainerImpl.getContainer(ctx);
            final List<String> pendingDetailNwIds =
                    new ArrayList<>(container.getPendingUpdatesAndDeletes(ctx, detailTable));

            if (!pendingDetailNwIds.isEmpty())
            {
                skipNateProcessing = true;
                Document term1 = new Document("$and", Arrays.asList(
                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                        new Document("nwHeaderId", headerNwId),
                        new Document("nwId", new Document("$nin", pendingDetailNwIds))));
                Document term2 = new Document("$and", Arrays.asList(
                        new Document("nwNateId", ctx.getNateId()),
                        new Document("nwHeaderId", headerNwId),
                        new Document("nwId", new Document("$in", pendingDetailNwIds))));
                filter = new Document("$or", Arrays.asList(term1, term2));
            }
        }

        final BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(ctx, detailTable);
        // The connection is closed by try-with-resources once the update statement has run.
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, detailBdm.getBdmType(),
                ctx.getZoneData()))
        {
            new NwDbUpdateStatementLowLevelBuilder(ctx,
                    new AbstractMap.SimpleEntry<>(detailTable, detailBdm.getBdmType()), values)
                    .setSkipNateProcessing(skipNateProcessing)
                    .setFilterCriteriaAndFieldMap(filter, COMMON_FIELDS_FIELD_TYPE_MAP).build().execute(conn);
        }
    }

    private static Document getCommonFieldListWithoutWorkFields(final BdmProcessor detailBdm,
                                                                final Document headerCommonValues) {
        // Keys are removed from a copy while the original's key set is iterated, so the loop never
        // modifies the set it is walking; the caller's document is left intact.
        final Document commonValuesWithoutWorkValues = new Document(headerCommonValues);

        for (final String key :  headerCommonValues.keySet())
        {
            if (detailBdm.getWorkfieldDictItems().containsKey(key))
            {
                commonValuesWithoutWorkValues.remove(key);
            }
        }
        return commonValuesWithoutWorkValues;
    }

    @Override
    void optionalRemoveFromPending(final NwContext nwCtx, final BdmProcessor bdm, final String tableName, final NateRecord record) throws NwException {
        NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, record);
    }

    @Override
    List<String> getUpdateRestrictedFields(final NwContext nwCtx, final BdmProcessor tableBdm, final SecurityProfile securityProfile)
    {
        // This class applies no update-restricted fields, so every field in the record may be
        // written.
        return Collections.emptyList();
    }

    @Override
    Document processRestrictedFields(final NwContext nwCtx, final NateContainerImpl container, final NateRecord updateRec, final SecurityProfile secProfile, final BdmProcessor realTableBdm, final MutationOperationBase.LiveRecordSupplier recordSupplier, final NateDisposition disposition)
    {
        // The data document is returned unchanged; restricted fields are not filtered here.
        return updateRec.getDataDocument();
    }
}
