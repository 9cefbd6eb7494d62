/*
 * Starts deactivation of one specialization detail from its header row. execute finds the selected
 * detail under the header and acts only if it is ACTIVE. It then marks the detail DEACTIVATING and
 * saves it, deletes the live generated TenantApp record for each specialized application, and
 * queues an asynchronous batch logic block with the detail as input. Solution and localization
 * details differ only in the batch block name and the schema named on the queued input. Any other
 * state puts an error message in the output instead of throwing.
 */
package net.sysaza.specializations;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is the Logic Block called by the deactivate row action on a
 * specialization header record.
 * It sets the state on the selected detail record to Deactivating,
 * removes any generated TenantApp records connected to this specialization
 * and queues the appropriate batch job.
 */
public class SpecializationDeactivationRowActionLB extends LogicBlockBase
{
    // These are logic block names that will be queued as batch jobs.
    private static final String SOLUTION_BATCH_LB = "SpecializationSolutionDeactivateBatch";
    /**
     * Used for every detail that is not a SpecializationSolutionDetail.
     */
    private static final String LOCALIZATION_BATCH_LB = "SpecializationLocalizationDeactivationBatch";

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException
    {
        SpecializationHeaderImpl specHeader = NwDataUtils.documentToObject(SpecializationHeaderImpl.class, logicBlockInput.getInputRecordData(), getNwContext());
        // The selected detail row's id comes from getCurrentDetailId. An id that matches no detail
        // of the header throws UNKNOWN_SPECIALIZATION_DETAIL.
        String detailNwId = getCurrentDetailId();
        SpecializationDetail detail = getSpecializationDetail(getNwContext(), specHeader, detailNwId);

        if(detail.getState().equals(SpecializationState.ACTIVE))
        {
            deactivateRowAction(getNwContext(), detail);
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).build();
        }
        else
        {
            // For a detail already DEACTIVATING, for example, the error names DEACTIVATING as the
            // current state and DEACTIVATED as the requested one. It is returned in the output,
            // not thrown, and the record passes through unchanged.
            NwException ex = new NwSysSpecializationException(NwSysSpecializationException.ErrorCode.INVALID_STATE_TRANSITION_REQUEST, detail.getState().toString(), SpecializationState.DEACTIVATED.toString());
            return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).setErrorMessages(ex.getErrorMessages()).build();
        }
    }

    private static void deactivateRowAction(NwContext ctx, SpecializationDetail specDetail) throws NwException
    {
        // The state is saved first, so the detail shows DEACTIVATING before app records are
        // deleted and the job is queued. If a later step throws, the saved state remains.
        specDetail.setState(ctx, SpecializationState.DEACTIVATING);
        // Save updated state
        specDetail.save(ctx);

        // Delete any associated TenantApp records connected to this specialization.
        List<CustomizedApplication> customizedApps = specDetail.getSpecializedApps();
        for(CustomizedApplication ca : customizedApps)
        {
            deleteTenantAppGenRecord(ctx, ca.getApplicationName());
        }

        // Queue a batch job with details for this specialization.
        Document deactivateDriverDoc = NwDataUtils.objectToDocument(specDetail);
        // The queued input is the detail turned back into a document. Its nwLastModifiedDate
        // serves as the record version, and the caller is the user.
        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                .setInputRecordData(deactivateDriverDoc)
                .setInputRecordSchemaName(getDetailTableName(specDetail))
                .setInputRecordVersion(deactivateDriverDoc.getString("nwLastModifiedDate"))
                .setUsername(ctx.getUser())
                .build();

        LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder()
                .setLogicBlockName(getBatchJobLbName(specDetail))
                .build();

        // Queues the job and returns without waiting for the batch block to run.
        LogicBlockService.getService().queueAsync(ctx, lbInput, lbOptions);
    }

    // Remove any generated TenantApp record.
    private static void deleteTenantAppGenRecord(NwContext ctx, String appName) throws NwException
    {
        // Matches only the live record for this application name.
        Document filter = new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append("ApplicationName", appName);
        // The connection is closed by try-with-resources even when the delete throws.
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, GenerationDriver.getAppGenTableType()))
        {
            // Deletes from the generation driver's table with NATE processing skipped, typing the
            // filter with the driver's field type map.
            new NwDbDeleteStatementLowLevelBuilder(ctx, GenerationDriver.getAppGenTableEntry())
                    .setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldTypeMap(filter, GenerationDriver.getAppGenFieldTypeMap())
                    .build()
                    .execute(conn);
        }
    }

    /**
     * Solution details get the solution batch block. Every other detail type gets the localization
     * one.
     */
    private static String getBatchJobLbName(SpecializationDetail specDetail)
    {
        if(specDetail instanceof SpecializationSolutionDetail)
        {
            return SOLUTION_BATCH_LB;
        }
        else
        {
            return LOCALIZATION_BATCH_LB;
        }
    }

    /**
     * Picks the persistence table for the detail subtype, which becomes the input schema name of
     * the queued job.
     */
    private static String getDetailTableName(SpecializationDetail specDetail)
    {
        if(specDetail instanceof SpecializationSolutionDetail)
        {
            return SpecializationSolutionDetailImpl.getPersistenceTable();
        }
        else
        {
            return SpecializationLocalizationDetailImpl.getPersistenceTable();
        }
    }

    // Get the detail record that matches the current detailNwId.
    private static SpecializationDetail getSpecializationDetail(NwContext ctx, SpecializationHeader specHeader, String detailNwId)
    {
        // Scans every detail of the header in order and returns the first whose nwId matches.
        for(SpecializationDetail detail : specHeader.getAllDetails(ctx))
        {
            if(detail.getNwId().equals(detailNwId))
            {
                return detail;
            }
        }
        throw new NwSpecializationException(NwSpecializationException.ErrorCode.UNKNOWN_SPECIALIZATION_DETAIL, detailNwId);
    }
}
