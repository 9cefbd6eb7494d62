/*
 * Builds a merged customized workflow from a customized workflow header and its current base,
 * stores it as a new header with detail rows, and locks the old customized header. merge checks
 * the input, loads base and custom details, and applies the base to a deep copy of the custom
 * document through the runtime loader. It then restores the custom name and lifecycle and
 * regenerates the visualization text. insertMergedHeaderAndDetailDocs writes everything on one
 * connection, recomputes and saves the delta, commits, and finally runs the post-compile logic
 * blocks with the context's nate id cleared.
 */
package net.sysaza.customization.mergers;

import java.util.List;
import java.util.Map;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.DeltaEngine;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.deltaengine.objectschemas.GenericObjectSchema;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.deltaengine.patterndefinitions.GenericPatternDefinition;
import net.sysaza.customization.deltaengine.patterndefinitions.PatternDefinition;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.processors.CustomizationRuntimeLoader;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.customization.utils.CustomizationWorkflowStatus;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.transitions.WorkflowCompilePostRunLBs;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphVisualization;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class WorkflowMerger {
    /**
     * Table name paired with its data-store type, as the low-level insert and update builders
     * expect.
     */
    private static final Map.Entry<String, BdmType> WORKFLOW_HEADER_TABLE_ENTRY = Map.entry("WorkflowHeader", BdmType.TENANTCOREADMIN);
    private static final Map.Entry<String, BdmType> WORKFLOW_DETAIL_TABLE_ENTRY = Map.entry("WorkflowDetail", BdmType.TENANTCOREADMIN);

    /**
     * Field types for the nwId filter used by every header update.
     */
    private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.TEXT);

    private WorkflowMerger() {

    }

    /**
     * Only customized workflows are accepted; anything else throws before any data is read. The
     * returned document is customWFDoc after it is locked, not the merged copy.
     */
    public static Document merge(final NwContext nwCtx, final Document customWFDoc) throws NwException {
        if (!CustomizationUtils.isCustomize(customWFDoc)) {
            throw new NwSysCustomizationException(
                    NwSysCustomizationException.ErrorCode.CANNOT_UPDATE_NONCUSTOMIZED_WF);
        }

        final Document baseWFDoc = CustomizationDBUtils.fetchBaseWorkflowHeader(nwCtx, customWFDoc);
        final List<Document> baseDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, baseWFDoc.getString("nwId", ""));
        final List<Document> customDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, customWFDoc.getString("nwId", ""));

        baseWFDoc.put("WorkflowDetails", baseDetails);
        customWFDoc.put("WorkflowDetails", customDetails);
        // The JSON round trip yields a deep copy, so the loader can change the copy and its nested
        // details while customWFDoc keeps the values read from it below.
        final String jsonDocument = customWFDoc.toJson();
        final Document mergedCustomWFDoc = Document.parse(jsonDocument);

        final ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition("WorkflowHeader");
        final ObjectSchema objectSchema = new GenericObjectSchema(nwCtx, "WorkflowHeader");
        final CustomizationRuntimeLoader runtimeLoader = new CustomizationRuntimeLoader(objectDefinition, objectSchema);
        runtimeLoader.process("WorkflowHeader", baseWFDoc, mergedCustomWFDoc);

        // Written after the loader, so the merged copy always keeps the custom workflow's name
        // whatever the loader put there.
        mergedCustomWFDoc.put("WorkflowName", customWFDoc.getString("WorkflowName", ""));

        // generate the mermaid visualization text from the merged details
        final WorkflowGraph mergedGraph = new WorkflowGraph(mergedCustomWFDoc
                .getDocumentList("WorkflowDetails"));
        // Missing lookups fall back to empty strings rather than null.
        final String stateLookup = mergedCustomWFDoc.getString("WorkflowStateLookup", "");
        final String stateTypeLookup = mergedCustomWFDoc.getString("WorkflowStateTypeLookup", "");
        final String mermaidText = WorkflowGraphVisualization.generateMermaidText(nwCtx, mergedGraph,
                stateLookup, stateTypeLookup);
        mergedCustomWFDoc.put("znwVizWorkflowVisualization", mermaidText);
        mergedCustomWFDoc.put("Lifecycle", customWFDoc.getString("Lifecycle", ""));

        return insertMergedHeaderAndDetailDocs(nwCtx, mergedCustomWFDoc, customWFDoc);
    }

    private static Document insertMergedHeaderAndDetailDocs(final NwContext nwCtx, final Document mergedWFDoc, final Document customWFDoc) throws NwException {

        // Marks the new header as in progress, e.g. Approval becomes ApprovalUpdateInProgress;
        // each detail row gets the same name.
        final String name = mergedWFDoc.getString("WorkflowName", "") + "UpdateInProgress";
        mergedWFDoc.put("WorkflowName", name);

        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "WorkflowHeader");
        final List<Document> detailDocs = mergedWFDoc.getDocumentList("WorkflowDetails");
        // Details live in their own table, so they are taken off the header before it is inserted
        // and reattached later only to build the delta.
        mergedWFDoc.remove("WorkflowDetails");
        mergedWFDoc.put("nwTenantStripe", nwCtx.getTenant());
        mergedWFDoc.put("WorkflowProduction", false);
        mergedWFDoc.put("IsCustomization", true);
        CustomizationWorkflowStatus.setSpecificStatus(
                CustomizationWorkflowStatus.CustomWorkflowStatusEnum.READYTOREVIEW, mergedWFDoc);

        // All inserts and updates share this connection and are committed together by the single
        // commit call; the connection is closed when the block exits.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx,
                    WORKFLOW_HEADER_TABLE_ENTRY, mergedWFDoc)
                    .setSkipNateProcessing(true)
                    .build()
                    .execute(connect);
            // The generated id links each detail row to the new header via nwHeaderId.
            final String headerId = insertResult.getNwId();

            for (final Document detailDoc : detailDocs) {
                detailDoc.put("nwHeaderId", headerId);
                detailDoc.put("WorkflowName", name);
                detailDoc.put("IsCustomization", true);

                new NwDbInsertStatementLowLevelBuilder(nwCtx, WORKFLOW_DETAIL_TABLE_ENTRY, detailDoc)
                        .setSkipNateProcessing(true)
                        .build()
                        .execute(connect);

            }

            // The pattern is derived from the merged header itself.
            final CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx,
                    "WorkflowHeader", null, mergedWFDoc, bdm);
            final ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition("WorkflowHeader");
            final ObjectSchema objectSchema = new GenericObjectSchema(nwCtx, "WorkflowHeader");
            final PatternDefinition patternDefinition = new GenericPatternDefinition(pattern);
            final DeltaEngine deltaEngine = new DeltaEngine(objectDefinition, objectSchema,
                    patternDefinition);

            // The delta is recomputed against the detail documents exactly as they were inserted
            // above, so the saved nwObjectDelta matches the persisted rows.
            final Document baseWFDoc = CustomizationDBUtils.fetchBaseWorkflowHeader(nwCtx, mergedWFDoc);
            final List<Document> baseDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, baseWFDoc.getString("nwId", ""));
            baseWFDoc.put("WorkflowDetails", baseDetails);

            // Details are put back only now, so the delta covers them as inserted, each carrying
            // its new nwHeaderId.
            mergedWFDoc.put("WorkflowDetails", detailDocs);
            final CustomizationDelta delta = deltaEngine.build(baseWFDoc, mergedWFDoc);
            mergedWFDoc.put("nwObjectDelta", delta.withBaseIdentity(baseWFDoc).asDocument());

            // Saves the delta onto the header row just inserted, matched by its id.
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY, mergedWFDoc)
                    .setFilterCriteriaAndFieldMap(new Document("nwId", headerId), WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP)
                    .setSkipNateProcessing(true).build().execute(connect);
            // The original customized header is set to LOCKED and saved in the same transaction as
            // the new one.
            CustomizationWorkflowStatus.setSpecificStatus(
                    CustomizationWorkflowStatus.CustomWorkflowStatusEnum.LOCKED, customWFDoc);
            final String customId = customWFDoc.getString("nwId", "");
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY, customWFDoc)
                    .setFilterCriteriaAndFieldMap(new Document("nwId", customId), WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP)
                    .setSkipNateProcessing(true).build().execute(connect);
            connect.commit();
            // After commit, both documents carry their row ids for the caller and for the logic
            // blocks below.
            mergedWFDoc.put("nwId", headerId);
            customWFDoc.put("nwId", customId);
        }

        // The nate id is cleared only while the post-compile logic blocks run, then restored in
        // finally even when they throw. Their changes are committed through the context,
        // separately from the connection above.
        final String nateId = nwCtx.getNateId();

        try {
            nwCtx.setNateId(null);
            WorkflowUtilities.executeHandThrownLB(nwCtx, mergedWFDoc, WorkflowCompilePostRunLBs.class);
            nwCtx.commit();
        } finally {
            nwCtx.setNateId(nateId);
        }

        return customWFDoc;
    }
}
