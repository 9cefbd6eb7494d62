/*
 * Updates a template record in place. An update request on a join table is redirected to the
 * join's first listed table before doDirectUpdate runs. doUpdateOperation checks template update
 * permission, then prepares translatable fields, removes the record from pending, and writes the
 * data document filtered by the template's nwId. After the write it applies translation-table
 * changes and saves the non-empty main-list subtables. Child templates become insert, update or
 * delete template operations according to their disposition, and detail lists are reread from the
 * database except for deleted entries.
 */
package net.sysaza.dataaccess.nate;

import io.jsonwebtoken.lang.Collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Update operation for templates */
public class UpdateOperationTemplate extends UpdateOperationLiveBase {

    /**
     * Constructs an update operation using the specified NwContext object and template NateRecord.
     */
    UpdateOperationTemplate(final NwContext nwContext, final NateRecord template) {
        super(nwContext, template);
    }

    /** {@inheritDoc} */
    @Override
    protected NateRecord updateRecord(final NateRecord template, BdmProcessor bdm) throws NwException {
        final NwContext nwCtx = getNwContext();

        // Defaulting to the primary table if this is a join.
        if(bdm.isJoin()) {
            String joinTableName = bdm.getbdmName();
            String primaryTableName = bdm.getJoinTables().get(0);
            NwServerLogger.trace(() -> String.format("Update requested on join table %s, defaulting to primary table %s", joinTableName, primaryTableName));
            // The first entry of getJoinTables is taken as the primary table, so the rest of the
            // update runs against that table's processor rather than the join.
            bdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTableName);
        }

        return doDirectUpdate(nwCtx, bdm, template);
    }

    @Override
    Document doUpdateOperation(final NwContext nwCtx, final NateRecord template, final Document dataDoc,
                               final BdmProcessor bdm, final String baseVersion) throws NwException {
        // Permission is checked before any other step, so a denied update leaves pending state,
        // the table and translations untouched.
        validateTemplateUpdateAccess(nwCtx, bdm, template.getNwId());

        GlobalizationMutationOperation globalizationMutationOp = null;
        // When the table has no translatable fields, globalizationMutationOp stays null and the
        // post-write translation steps below are skipped.
        if (!bdm.getTranslatableFields().isEmpty()) {
            globalizationMutationOp = GlobalizationMutationOperation.buildGlobalizationMutationOperationLive(nwCtx,
                    template.getNwId(), dataDoc, bdm, template, true);
            // This runs before the write, so it acts on dataDoc as the caller supplied it.
            globalizationMutationOp.buildPreMutateDataDoc(dataDoc);
        }

        // remove from pending, after the globalization mutation op has been built
        NateContainerImpl.removeFromPending(nwCtx, bdm, bdm.getbdmName(), template);

        // Update the template in place, filtered by its existing nwId
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
            // The builder receives a new Document built from dataDoc's entries, so keys it adds do
            // not leak into dataDoc. The TEMPLATE record type and the nwId filter limit the
            // statement to this one template's row.
            final NwDbUpdateResult update = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                    new AbstractMap.SimpleEntry<>(bdm.getbdmName(), bdm.getBdmType()),
                    new Document(dataDoc))
                    .setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID)
                    .setNwIdFilterCriteria(template.getNwId())
                    .build().execute(conn);
            NwServerLogger.trace(() -> String.format("Updated %s template(s) %s in table %s.",
                    update.getNumberOfRecordsUpdated(), template.getNwId(),
                    bdm.getbdmName()));
            // The timestamp set by the database is copied back, so the returned document carries
            // the stored modification date.
            dataDoc.put("nwLastModifiedDate", update.getNwLastModifiedDate());
        }

        if (globalizationMutationOp != null) {
            // Translation rows are written only after the main row has been updated, and they are
            // passed an empty set.
            globalizationMutationOp.executeTranslationTableMutation(nwCtx, dataDoc, bdm, new HashSet<>());
            globalizationMutationOp.buildPostMutateDataDoc(dataDoc);
        }

        // save the main table subtables present in the template
        processSubtables(nwCtx, bdm, template.getDataDocument());

        return dataDoc;
    }

    @Override
    MutationOperation processChildOperation(final NwContext nwCtx, final NateRecord childTemplate,
                                            final boolean isSkipSecurity) throws NwException {
        final NateService service = NateService.getService();
        MutationOperation operation;

        // INSERTED, UPDATED and DELETED each map to the matching template operation. PRISTINE
        // yields null, meaning nothing needs doing, and callers must accept null. Any other
        // disposition throws UNKNOWN_NATE_DISPOSITION.
        switch (childTemplate.getDisposition()) {
            case INSERTED:
                final InsertOperationBase insertOp = service.createInsertOperationTemplate(nwCtx, childTemplate);
                // The inserted child keeps the nwId it already carries instead of receiving a new
                // one.
                insertOp.setUseExistingId(true);
                insertOp.setSkipSecurityCheck(isSkipSecurity);
                operation = insertOp;
                break;
            case UPDATED:
                final UpdateOperationTemplate updateOpTemplate = service.createUpdateOperationTemplate(nwCtx, childTemplate);
                updateOpTemplate.setSkipSecurityCheck(isSkipSecurity);
                operation = updateOpTemplate;
                break;
            case DELETED:
                final DeleteOperationTemplate deleteOpTemplate =
                        service.createDeleteOperationTemplate(nwCtx, childTemplate);
                deleteOpTemplate.setSkipSecurityCheck(isSkipSecurity);
                operation = deleteOpTemplate;
                break;
            case PRISTINE:
                operation = null;
                break;
            default:
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION,
                        childTemplate.getDisposition().toString());
        }
        return operation;
    }

    @Override
    NateRecord runHdTriggers(final NwContext nwCtx, final BdmProcessor tableBdm,
                             final NateRecord headerRecord) {
        // Templates run no header triggers, so the header record is returned unchanged.
        return headerRecord;
    }

    @Override
    protected void validateForUpdate(@NonNull final BdmProcessor tableBdm, @NonNull final NateRecord record)
            throws NwException {
        // The base validation always runs first. The template-specific check is then added on top
        // for every table type except Detail.
        super.validateForUpdate(tableBdm, record);
        // TemplateInformation validation is only done on records that are not Detail records.
        if (tableBdm.getTableType() != NwTableType.Detail) {
            validateTemplateInformation(getNwContext(), tableBdm, record);
        }
    }

    @Override
    List<NateRecord> processDetailCommonFields(final NwContext nwCtx, final String detailTable,
                                               final List<NateRecord> currentDetails) throws NwException {
        // One processor is built per call and reused for every lookup in the loop.
        final BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, detailTable);
        final List<NateRecord> updatedDetails = new ArrayList<>(currentDetails.size());

        for (final NateRecord detail : currentDetails) {
            // Each non-deleted detail is reread by nwId, so the result holds the stored values.
            // Deleted details are kept as passed in. The output has the same size and order as
            // currentDetails.
            if (detail.getDisposition() != NateDisposition.DELETED) {
                final NateRecord updatedDetail = NateUtils.getRecord(nwCtx, detailBdm, detail.getNwId(), true);

                updatedDetails.add(updatedDetail);
            } else {
                updatedDetails.add(detail);
            }
        }

        return updatedDetails;
    }

    private static void processSubtables(final NwContext nwCtx, final BdmProcessor bdm, final Document templateDoc)
            throws NwException {
        // Tables without a main list save no subtables. A subtable whose key is missing from the
        // template document, or whose list is empty, is skipped, because the jjwt isEmpty check
        // treats null as empty.
        if (bdm.getHasMainList()) {
            for(String subtable : bdm.getMainList()) {
                if (!Collections.isEmpty(templateDoc.getDocumentList(subtable))) {
                    SubTableMainExpansion.saveSubTable(bdm, nwCtx, subtable, templateDoc,
                            false, false,true, true);
                }
            }
        }
    }

    private static void validateTemplateUpdateAccess(final NwContext nwCtx, final BdmProcessor bdm, final String nwId)
            throws NwException {
        // The record supplier marks the operation as happening on a template and not a regular record.
        final MutationOperationBase.LiveRecordSupplier recordSupplier =
                new MutationOperationBase.LiveRecordSupplier(nwCtx, bdm, nwId);
        recordSupplier.setIsTemplate();
        final boolean access;
        try {
            // Any NwException raised by the permission check is rethrown as
            // NOT_AUTHORIZED_TO_UPDATE with the table name. A plain false result raises the same
            // error code below.
            access = nwCtx.getPermRole().hasUpdateAccessBackwardsCompatiblity(nwCtx, recordSupplier, nwId, bdm);
        } catch (final NwException ex) {
            // Rethrow with the table name.
            throw new NwSysAuthorizationException(ex,
                    true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE, bdm.getbdmName());
        }
        if (!access) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE,
                    bdm.getbdmName());
        }
    }
}
