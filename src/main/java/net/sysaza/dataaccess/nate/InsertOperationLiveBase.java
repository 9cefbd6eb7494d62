/*
 * Drives a live insert from the top record down. execute allows only one run and then calls
 * executeInsert. executeInsert validates the record, marks its disposition, redirects a join table
 * to its first listed table, notifies initializers and calls the subclass insertRecord.
 * doDirectInsert prepares the document and id, calls the subclass doInsertOperation, and inserts
 * listed detail children by recursing into executeInsert. It then runs header/detail triggers and
 * finally notifies change listeners, the object cache and metadata index analysis. The disposition
 * used throughout is PRISTINE.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Base class for the live insert operation.
 */
abstract class InsertOperationLiveBase extends InsertOperationBase {

    InsertOperationLiveBase(NwContext ctx, NateRecord record) {
        // Live inserts always use PRISTINE as the disposition written into documents and into
        // returned records.
        super(ctx, record, NateDisposition.PRISTINE);
    }

    @Override
    public NateRecord execute() throws NwException {
        // Marking the operation executed before any work means a failed execute cannot be retried
        // on the same instance.
        checkExecuted();
        setExecuted();
        final NateRecord insertRecord = getNateRecord();
        NwServerLogger.trace(() -> String.format("Processing live insert into table %s",
                insertRecord.getTable()));
        return executeInsert(insertRecord);
    }

    private NateRecord executeInsert(NateRecord insertRecord) throws NwException {
        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), insertRecord.getTable());
        // Validate that we are sane for the insert operation.
        validateForInsert(tableBdm, insertRecord);
        // The marker is written for the insert and removed from the result at the end; for
        // children it overwrites the value processChildren just put there.
        insertRecord.dataDocumentPut("nwNateDisposition", getDisposition().toString());
        // Logic-block tables are rejected only after validation, at which point the disposition
        // has already been put into the caller's record.
        if (tableBdm.isLogicBlock()) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.INVALID_WORK_TABLE_INSERT,
                    tableBdm.getbdmName());
        }
        NwContext nwCtx = getNwContext();
        // This is for join tables, default insert on join table refers to primary table
        if (tableBdm.isJoin()) {
            final String joinTableName = tableBdm.getbdmName();
            // Only the first listed join table receives the insert, so a join over [A, B] inserts
            // into A using A's processor.
            final String primaryTableName = tableBdm.getJoinTables().get(0);
            NwServerLogger.trace(
                    () -> String.format("Insert requested on join table %s, defaulting to primary table %s",
                            joinTableName, primaryTableName));
            tableBdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTableName);
        }
        // For join tables, initializers receive the primary table's processor because tableBdm was
        // replaced above.
        notifyRecordInitializers(nwCtx, tableBdm, insertRecord);
        NateRecord result = insertRecord(nwCtx, insertRecord, tableBdm);
        result.dataDocumentRemove("nwNateDisposition");
        return result;
    }

    abstract NateRecord insertRecord(NwContext nwCtx, NateRecord insertRecord, BdmProcessor tableBdm)
            throws NwException;

    abstract NateRecord doInsertOperation(NwContext nwCtx,
                                          BdmProcessor realTableBdm,
                                          NateRecord currentNateRec,
                                          Document currentDataDoc,
                                          String currentTableName,
                                          String insertNwId) throws NwException;

    protected NateRecord doDirectInsert(NwContext nwCtx, BdmProcessor tableBdm, NateRecord currentNateRec)
            throws NwException {
        // Header/detail tables write into their header schema; their own processor is kept in
        // tableBdm for child lists and triggers.
        final String currentTableName = (tableBdm.getHeaderDetail()) ? tableBdm.getHeaderSchema()
                : tableBdm.getbdmName();
        final Document currentDataDoc = currentNateRec.getDataDocument();
        // These fields are stripped from the record's data document before it is written.
        currentDataDoc.remove("nwBaseVersion");
        currentDataDoc.remove("nwNateId");

        // Some tables (detail tables of header/detail combos) do not have their
        // own BdmProcessor, but we are going to need one for cleaning up some
        // special cases related to the live insert itself
        BdmProcessor realTableBdm = (tableBdm.getHeaderDetail())
                ? BdmProcessor.createBdmProcessor(nwCtx, currentTableName)
                : tableBdm;

        // Sub-table records are cleaned against the real table, tagged with the PRISTINE
        // disposition string.
        NateUtils.cleanSubTableRecords(realTableBdm, currentDataDoc, getDisposition().toString());

        // Reuse the record's nwId when requested and present, otherwise generate a new one
        final String insertNwId = (getUseExistingId() && !StringUtils.isEmpty(currentNateRec.getNwId()))
                ? currentNateRec.getNwId()
                : UUID.randomUUID()
                        .toString();

        // The id is the record's nwId only when reuse is requested and that nwId is non-empty; for
        // example, reuse requested with an empty nwId still gets a random UUID.
        NateRecord resultNateRec = doInsertOperation(nwCtx,
                                                     realTableBdm,
                                                     currentNateRec,
                                                     currentDataDoc,
                                                     currentTableName,
                                                     insertNwId);

        // Children are inserted only after the parent row exists, because each child takes the
        // parent's new nwId as nwHeaderId; header/detail triggers then see the parent with its
        // children attached.
        if (!tableBdm.getDetailSchemaList()
                .isEmpty()) {
            List<String> childTables = tableBdm.getDetailSchemaList();
            processChildren(currentNateRec, resultNateRec, tableBdm, childTables);
            // Run the header/detail level triggers, which may modify the record
            if (tableBdm.getHeaderDetail()) {
                resultNateRec = runHdTriggers(nwCtx, tableBdm, resultNateRec);
            }
        }

        // Listeners, the object cache and metadata analysis are notified after the child inserts
        // and triggers, so they receive the final record.
        notifyOfChange(nwCtx, DataChangeListener.DataChangeType.INSERT, resultNateRec);

        // notify the object cache of the insert on cached tables
        if (realTableBdm.isNamedObjectCached()) {
            // Only tables whose named objects are cached notify the cache; the real table's
            // processor supplies type, name and keys.
            ObjectCacheService.getService()
                    .notifyTableOperation(nwCtx,
                                          ObjectCacheService.TableOperationType.INSERT,
                                          realTableBdm.getBdmType(),
                                          realTableBdm.getbdmName(),
                                          realTableBdm.getObjectMultiKeys(),
                                          resultNateRec.getDataDocument());
        }

        metadataIndexAnalyze(nwCtx,
                             currentTableName,
                             resultNateRec.getDataDocument(),
                             DataChangeListener.DataChangeType.INSERT);
        return resultNateRec;
    }

    private void processChildren(NateRecord currentNateRec,
                                 NateRecord resultNateRec,
                                 BdmProcessor parentBdm,
                                 List<String> childTables) throws NwException {
        // Only tables in the detail schema list are walked, so child entries under any other key
        // are not inserted here.
        for (String childTable : childTables) {
            final List<NateRecord> children = currentNateRec.getChildren()
                    .get(childTable);
            // A listed child table with no entry or an empty list is skipped without error.
            if (children != null && !children.isEmpty()) {
                final String parentNwId = resultNateRec.getNwId();
                NwServerLogger.trace(() -> String.format("Inserting children into table %s", childTable));
                for (NateRecord child : children) {
                    final NateDisposition childDisposition = child.getDisposition();
                    // A child with no disposition or with INSERTED is inserted; a child with any
                    // other disposition is silently left out of the result.
                    if (childDisposition != null && childDisposition != NateDisposition.INSERTED) {
                        continue;
                    }
                    // Common fields are copied from the parent's inserted result, so the child
                    // carries the values actually stored for the parent.
                    NateUtils.setCommonFields(child, resultNateRec, parentBdm.getCommonFields());
                    child.dataDocumentPut("nwNateDisposition", currentNateRec.getDisposition());
                    child.dataDocumentPut("nwHeaderId", parentNwId);
                    // This flag is operation-wide and never reset, so validation triggers stay
                    // skipped for this child and for every later insertRecord call on this
                    // instance.
                    setSkipValidations(true);
                    // Recursion repeats validation, the join redirect, initializer notification
                    // and nested child inserts for the child's own table.
                    NateRecord childResultNate = executeInsert(child);
                    resultNateRec.addChild(childTable, childResultNate);
                }
            }
        }
    }

    abstract NateRecord runHdTriggers(NwContext nwCtx, BdmProcessor tableBdm, NateRecord resultNateRec) throws NwException;

    @Override
    void optionalRemoveFromPending(NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord record)
            throws NwException {
        // Every live insert removes the record from the container's pending set before the row is
        // written.
        NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, record);
    }

    /**
     * Called after the master row is written; translation tables are updated first, then the
     * document is filled with the translations, and an empty set is passed as the last argument.
     */
    void insertTranslations(NwContext nwCtx,
                            GlobalizationMutationOperation globOperation,
                            Document doc,
                            BdmProcessor bdm) throws NwException {
        // step 5 -- write to translation tables
        globOperation.executeTranslationTableMutation(nwCtx, doc, bdm, Collections.emptySet());

        // step 7 -- populate data doc with translations
        globOperation.buildPostMutateDataDoc(doc);
    }
}
