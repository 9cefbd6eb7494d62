/*
 * Inserts template records straight into their tables rather than into the pending tables, tagging
 * each row with the template NATE id. A header-detail table is resolved to its header schema, and
 * insert access is checked before the direct insert. doInsertOperation adds a workflow instance
 * when workflow is enabled, prepares any translatable text, and writes the row on its own
 * connection. It then saves non-empty main-list subtables and translations once the row's nwId is
 * known. Header-detail triggers are not run for templates.
 */
package net.sysaza.dataaccess.nate;

import io.jsonwebtoken.lang.Collections;

import java.util.AbstractMap;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.dataaccess.workflow.WorkflowInsertProcessor;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.cache2k.annotation.NonNull;

/**
 * <p>Inserts template records directly into the database, tagged with the template NATE id.</p>
 */
public class InsertOperationTemplate extends InsertOperationLiveBase {

    /**
     * @param nwCtx calling nwcontext
     */
    protected InsertOperationTemplate(NwContext nwCtx, NateRecord record) {
        super(nwCtx, record);
    }

    @Override
    protected void validateForInsert(final BdmProcessor bdm, final NateRecord nateRec) throws NwException {
        super.validateForInsert(bdm, nateRec);
        // Detail tables skip the template-information check; all other table types get it after
        // the base validation.
        if (bdm.getTableType() != NwTableType.Detail) {
            validateTemplateInformation(getNwContext(), bdm, nateRec);
        }
    }

    @Override
    @NonNull
    protected NateRecord insertRecord(final NwContext nwCtx, @NonNull final NateRecord templateRec,
                                      BdmProcessor tableBdm) throws NwException {
        // The access check and the insert both use the header schema when the table is
        // header-detail.
        tableBdm = tableBdm.getHeaderDetail() ? BdmProcessor.createBdmProcessor(nwCtx, tableBdm.getHeaderSchema()) : tableBdm;
        validateTemplateInsertAccess(nwCtx, tableBdm, templateRec);

        return doDirectInsert(nwCtx, tableBdm, templateRec);
    }

    @Override
    protected NateRecord doInsertOperation(final NwContext nwCtx, final BdmProcessor tableBdm,
                                           final NateRecord templateRec, final Document currentDataDoc,
                                           final String currentTableName, final String nwId) throws NwException {
        // The workflow instance goes into the document before the insert, so it is stored with the
        // row.
        if (tableBdm.isWorkflowEnabled(nwCtx)) {
            createInitialWorkflowInstance(nwCtx, tableBdm, currentDataDoc);
        }

        GlobalizationMutationOperation globalizationMutationOp = null;
        if (!tableBdm.getTranslatableFields().isEmpty()) {
            globalizationMutationOp = GlobalizationMutationOperation.
                    buildGlobalizationMutationOperationLive(nwCtx, nwId, currentDataDoc, tableBdm, templateRec, true);

            globalizationMutationOp.buildPreMutateDataDoc(currentDataDoc);
        }
        optionalRemoveFromPending(nwCtx, tableBdm, currentTableName, templateRec);

        final NwDbInsertStatementLowLevelBuilder insert = new NwDbInsertStatementLowLevelBuilder(
                nwCtx,
                new AbstractMap.SimpleEntry<>(currentTableName, tableBdm.getBdmType()),
                currentDataDoc);
        insert.setNwId(nwId);
        // This tag marks the row as a template record. It is set beside the nwId on the low-level
        // insert.
        insert.setNateId(NateRecordType.TEMPLATE_NATE_ID);

        final NwDbInsertResult insertResult;
        // A connection is opened just for this insert and is closed by try-with-resources when the
        // insert returns.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType())) {
            insertResult = insert.build().execute(conn);
        }

        /* Copy the resulting nwId and modification date into the data document. */
        final String currentNwId = insertResult.getNwId();
        currentDataDoc.put("nwId", currentNwId);
        // Unlike the pending insert, the date goes into nwLastModifiedDate, and it is also
        // returned as the base version.
        currentDataDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());

        // Subtables are saved after the insert, because by then the document holds the new nwId.
        processSubtables(nwCtx, tableBdm, currentDataDoc);

        if (globalizationMutationOp != null) {
            insertTranslations(nwCtx, globalizationMutationOp, currentDataDoc, tableBdm);
        }

        return new NateRecord.Builder()
                .nwId(insertResult.getNwId())
                .table(templateRec.getTable())
                .dataDocument(currentDataDoc)
                .disposition(getDisposition())
                .baseVersion(insertResult.getNwLastModifiedDate())
                .build();
    }

    private static void processSubtables(final NwContext nwCtx, final BdmProcessor bdm, final Document templateDoc) throws NwException {
        // Runs only for tables with a main list. Each main-list subtable whose document list is
        // empty or absent is skipped.
        if (bdm.getHasMainList()) {
            for (final String subtable : bdm.getMainList()) {
                if (!Collections.isEmpty(templateDoc.getDocumentList(subtable))) {
                    SubTableMainExpansion.saveSubTable(bdm, nwCtx, subtable, templateDoc, true,
                            false, true, true);
                }
            }
        }
    }

    /**
     * Checks that the caller may insert the template record. Any failure of the check is reported as
     * NOT_AUTHORIZED_TO_INSERT.
     *
     * @param nwCtx - the calling context
     * @param bdm   the bdmprocessor in question
     * @throws NwException when insert access is denied
     */
    private static void validateTemplateInsertAccess(final NwContext nwCtx, final BdmProcessor bdm, final NateRecord template) throws NwException {
        final boolean access;
        try {
            access = nwCtx.getPermRole().hasInsertAccessBackwardsCompatiblity(nwCtx,
                    template.getDataDocument(),
                    bdm);
        } catch (final NwException ex) {
            // Any NwException from the permission check is rethrown, with its cause, as
            // NOT_AUTHORIZED_TO_INSERT, so callers see one error for both a failed check and a
            // denial.
            throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_INSERT,
                    bdm.getbdmName());
        }

        if (!access) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_INSERT,
                    bdm.getbdmName());
        }
    }

    private static void createInitialWorkflowInstance(final NwContext nwCtx, final BdmProcessor bdm, Document insertDoc) throws NwException {
        final ZnwWorkflowInstance workflowToInsert;
        //Create a new ZnwWorkflowInstance for the transaction table
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx,
                bdm.getBdmType())) {

            // The workflow processor gets its own connection, which is closed once the instance
            // has been created.
            final WorkflowInsertProcessor workflow = new WorkflowInsertProcessor.Builder()
                    .setTransactionTable(bdm.getbdmName())
                    .setNwContext(nwCtx)
                    .setNwDbConnection(connection)
                    .build();
            workflowToInsert = workflow.createZnwWorkflowInstance(null, null, false);
        }

        //Include the znwWorkflowInstance in the object at the root level
        insertDoc.put("znwWorkflowInstance", NwDataUtils.objectToDocument(workflowToInsert));
    }

    @Override
    protected NateRecord runHdTriggers(final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord headerRecord) {
        // Templates skip header-detail triggers, so the header record is returned unchanged.
        return headerRecord;
    }
}
