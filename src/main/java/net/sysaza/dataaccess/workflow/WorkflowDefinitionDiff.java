/*
 * Compares workflow definitions between two sources and records the differences on a diff-tool
 * record. execute turns the input record into a WorkflowDefinitionDiffTool and checks that either
 * workflow name lists or a family is given. It then resolves pairs of names, either from the lists
 * or from the family's WorkflowHeader rows. For each pair it loads WorkflowDetail records from the
 * current zone and from the target zone through NwComparisonUtilities, passes the differences to
 * formatOutput, and lowers the tool's status as results come in. The helper methods read the nwCtx
 * field, so they depend on execute having set it first.
 */
package net.sysaza.dataaccess.workflow;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.parboiled.common.StringUtils;

/**
 * Logic Block for comparing Workflow Definitions from two different sources.
 * Generates a report on Diff Tool (on Diff Table section).
 */
public class WorkflowDefinitionDiff extends LogicBlockBase {

    /**
     * Context of the current run, assigned at the start of execute and read by generateFilter and
     * getWorkflowDefinitionFromFamilyModule.
     */
    private NwContext nwCtx;
    private static final String SYSTEM_GROUP = "SystemGroup";
    private static final String PRODUCT_MODULE = "ProductModule";
    /**
     * Column types for the two filter fields used when querying WorkflowHeader by family and
     * module.
     */
    private Map<String, NwDataFieldType> fieldTypeMap = Map.of(
            PRODUCT_MODULE, NwDataFieldType.TEXT,
            SYSTEM_GROUP, NwDataFieldType.TEXT
    );

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        nwCtx = this.getNwContext();
        WorkflowDefinitionDiffTool diffTool = NwDataUtils.documentToObject(WorkflowDefinitionDiffTool.class, logicBlockInput.getInputRecordData());

        // A blank target zone falls back to the caller's zone, so the compared side is then read
        // from the same zone as the current side.
        if (StringUtils.isEmpty(diffTool.getToZone())) {
            diffTool.setToZone(nwCtx.getZone());
        }
        // Resets status to NOT_RUN; setStatus only moves it to a lower-ordered value, so it must
        // start from a known non-null state.
        diffTool.clearStatus();

        // A blank compare list reuses the first list, so the same names are compared across the
        // two zones, lifecycles or customization flags.
        if (StringUtils.isEmpty(diffTool.getWorkflowDefinitionDiffListCompare())) {
            diffTool.setWorkflowDefinitionDiffListCompare(diffTool.getWorkflowDefinitionDiffList());
        }

        boolean diffListPopulated = StringUtils.isNotEmpty(diffTool.getWorkflowDefinitionDiffList());
        boolean diffListToComparePopulated = StringUtils.isNotEmpty(diffTool.getWorkflowDefinitionDiffListCompare());
        boolean familyPopulated = StringUtils.isNotEmpty(diffTool.getFamily());

        // The branch is entered when no list is given or no family is given; a family together
        // with any list lands in the final else and is rejected. Inside, a module without a family
        // is rejected, and so is having neither a first list nor a family. That leaves two paths:
        // names from the first list with no family, or names from the family with both lists
        // blank.
        if (!diffListPopulated && !diffListToComparePopulated || !familyPopulated) {
            if (StringUtils.isNotEmpty(diffTool.getModule()) && !familyPopulated) {
                throw new WorkflowDiffToolException(WorkflowDiffToolException.ErrorCode.WF_FAMILY_NOT_POPULATED);
            } else if (!diffListPopulated && !familyPopulated) {
                throw new WorkflowDiffToolException(WorkflowDiffToolException.ErrorCode.WF_REQUIRED_VALS_MISSING);
            }
            String[] currentWorkflowNames;
            String[] comparedWorkflowNames;

            if (StringUtils.isNotEmpty(diffTool.getWorkflowDefinitionDiffList())) {
                // put first tool list into string array
                currentWorkflowNames = diffTool.getWorkflowDefinitionDiffList().split(",");

                if (!StringUtils.isNotEmpty(diffTool.getWorkflowDefinitionDiffListCompare())) {
                    comparedWorkflowNames = currentWorkflowNames.clone();
                } else {
                    // put compare list into string array
                    comparedWorkflowNames = diffTool.getWorkflowDefinitionDiffListCompare().split(",");
                }
            } else {
                // With no lists, the family and optional module select the names, and both sides
                // use the same names.
                currentWorkflowNames = getWorkflowDefinitionFromFamilyModule(diffTool.getFamily(), diffTool.getModule());
                comparedWorkflowNames = currentWorkflowNames.clone();
            }

            // Names are paired by position, so both lists need the same count; for example "A,B"
            // against "X" gives 2 and 1 and throws.
            if (currentWorkflowNames.length != comparedWorkflowNames.length) {
                throw new WorkflowDiffToolException(WorkflowDiffToolException.ErrorCode.WF_LISTS_ARE_UNEVEN, Integer.toString(currentWorkflowNames.length), Integer.toString(comparedWorkflowNames.length));
            }
            // The compiled post-run logic block list is handed to NwComparisonUtilities as a field
            // to skip formatting, and formatOutput renders it itself.
            ArrayList<String> skipFormattingFields = new ArrayList<>();
            skipFormattingFields.add("WorkflowCompiledPostRunLogicBlocks");

            String tableName = "WorkflowDetail";
            // One NwComparisonUtilities instance, built for WorkflowDetail records typed as
            // WorkflowTransition in the TENANTCOREADMIN store, is reused for every name pair in
            // the loop below.
            NwComparisonUtilities comparisonUtilities = new NwComparisonUtilities<>(WorkflowTransition.class, skipFormattingFields, tableName, new AbstractMap.SimpleEntry<>(tableName, BdmType.TENANTCOREADMIN), "WorkflowHeader");
            List<WorkflowDiffTable> diffSubtable = new ArrayList<>();

            for (int i = 0; i < currentWorkflowNames.length; i++) {
                // The current side uses the caller's zone with the first lifecycle and
                // customization flag, the compared side the target zone with the compare lifecycle
                // and flag; generateFilter fills a blank lifecycle from the context.
                Map<Integer, Document> currentWFDefinition = comparisonUtilities.getMapOfRecordsToCompare(nwCtx, generateFilter(currentWorkflowNames[i], diffTool.getWorkflowDefinitionDiffLifecycle(), diffTool.isUseCustomizedVersion()), nwCtx.getZone());
                Map<Integer, Document> comparedWFDefinition = comparisonUtilities.getMapOfRecordsToCompare(nwCtx, generateFilter(comparedWorkflowNames[i], diffTool.getWorkflowDefinitionDiffLifecycleCompare(), diffTool.isUseCustomizedVersionCompared()), diffTool.getToZone());
                // setStatus only lowers status, so NO_WFS_FOUND for one pair does not override
                // DONE or NO_DIFFERENCES set for an earlier pair.
                if (currentWFDefinition.isEmpty() && comparedWFDefinition.isEmpty()) {
                    diffTool.setStatus(WorkflowDiffStatus.NO_WFS_FOUND);
                } else {
                    diffSubtable.addAll(formatOutput(comparisonUtilities.compareSingleRecordHD(currentWFDefinition, comparedWFDefinition)));
                    // diffSubtable accumulates over all pairs, so this checks whether any pair so
                    // far produced rows, not only the current one.
                    if (diffSubtable.isEmpty()) {
                        diffTool.setStatus(WorkflowDiffStatus.NO_DIFFERENCES);
                    } else {
                        diffTool.setStatus(WorkflowDiffStatus.DONE);
                    }
                }
            }
            // If the name array is empty the loop does nothing, the table is set empty and the
            // status stays NOT_RUN.
            diffTool.setWorkflowDiffTableList(diffSubtable);
            diffTool.setLastRunDateTime(NwDateUtils.toISODateTimeNow());

            // The returned record is the updated tool, carrying the diff rows, status and run
            // time.
            return new LogicBlockOutputDefault.Builder().
                    setOutputRecordData(NwDataUtils.objectToDocument(diffTool)).build();
        } else {
            throw new WorkflowDiffToolException(WorkflowDiffToolException.ErrorCode.WF_LIST_AND_FAMILY_POPULATED);
        }
    }

    // Append "Diff" to each field name of the compared WorkflowDetail records
    private static ArrayList<WorkflowDiffTable> formatOutput(List<Document> docList) throws NwException {
        // Each compared document becomes one WorkflowDiffTable row; for example key "WorkflowName"
        // with value "Approve" becomes "WorkflowNameDiff" with "Approve". Keys with null values
        // are left out, and every other value is turned into text with toString.
        ArrayList<WorkflowDiffTable> prependedDocList = new ArrayList<>();
        for (Document doc : docList) {
            Document prependedDoc = new Document();
            for (String key : doc.getDocumentAsMap().keySet()) {
                if (key.equals("WorkflowCompiledPostRunLogicBlocks")) {
                    // The compiled post-run list gets its own text form; String.join with a single
                    // element returns that element unchanged.
                    prependedDoc.append(key + "Diff", String.join(", ", formatCompiledPostRunLBs(doc)));
                } else {
                    if (doc.get(key) != null) {
                        prependedDoc.append(key + "Diff", doc.get(key).toString());
                    }
                }
            }
            prependedDocList.add(NwDataUtils.documentToObject(WorkflowDiffTable.class, prependedDoc));
        }
        return prependedDocList;
    }

    // Format compiled post run logic blocks, adding the compared list in parentheses when it differs
    private static String formatCompiledPostRunLBs(Document wfDetailDoc) {
        ArrayList<String> compiledPostRunStringList = new ArrayList<>();
        ArrayList<String> compiledPostRunStringListCompared = new ArrayList<>();
        // Each entry renders as "sequence: logic block", so entries 1 "A" and 2 "B" give "1: A, 2:
        // B".
        for (Document postRunDoc : wfDetailDoc.getDocumentList("WorkflowCompiledPostRunLogicBlocks")) {
            compiledPostRunStringList.add(postRunDoc.getInteger("LogicBlockSequence") + ": " + postRunDoc.getString("WorkflowLogicBlock"));
        }
        String compiledPostRunString = String.join(", ", compiledPostRunStringList);

        // The compared list is optional; when present and different, its text is appended in
        // parentheses, e.g. "1: A, 2: B(1: A)". Equal lists leave only the first text.
        if (wfDetailDoc.getDocumentList("WorkflowCompiledPostRunLogicBlocksCompared") != null) {
            for (Document postRunDoc : wfDetailDoc.getDocumentList("WorkflowCompiledPostRunLogicBlocksCompared")) {
                compiledPostRunStringListCompared.add(postRunDoc.getInteger("LogicBlockSequence") + ": " + postRunDoc.getString("WorkflowLogicBlock"));
            }
            String compiledPostRunStringCompared = String.join(", ", compiledPostRunStringListCompared);

            if (!compiledPostRunString.equals(compiledPostRunStringCompared)) {
                compiledPostRunString += "(" + compiledPostRunStringCompared + ")";
            }

        }
        return compiledPostRunString;
    }

    // Generate Document filter by workflow name, lifecycle and customization flag
    private Document generateFilter(String wfName, String lifecycle, boolean isCustomized) {
        // Uses the nwCtx field for the default lifecycle, so this runs only after execute has set
        // the context.
        Document filter = new Document("WorkflowName", wfName);
        if (StringUtils.isNotEmpty(lifecycle)) {
            filter.append("Lifecycle", lifecycle);
        } else {
            filter.append("Lifecycle", nwCtx.getLifecycle());
        }
        // The customization flag is always added, so each side selects records by its own flag
        // value.
        filter.append("IsCustomization", isCustomized);

        return filter;
    }

    // Get all workflow definitions for a given family and module
    private String[] getWorkflowDefinitionFromFamilyModule(String family, String module) throws NwException {
        ArrayList<String> workflowDefinitions = new ArrayList<>();
        // Family is always a filter; module narrows it only when given.
        Document queryDoc = new Document(SYSTEM_GROUP, family);
        if (StringUtils.isNotEmpty(module)) {
            queryDoc.append(PRODUCT_MODULE, module);
        }
        try (NwDbConnection workflowTypeConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (NwDbQueryResultSet workflowDefinitionResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry("WorkflowHeader", BdmType.TENANTCOREADMIN)).
                    setFieldTypeMap(fieldTypeMap).
                    setFilterCriteria(queryDoc).
                    setForUpdate(true).
                    setStreamMode(true).
                    build().
                    execute(workflowTypeConnection)) {
                // Matching WorkflowHeader rows are streamed, and each name is kept once in
                // first-seen order, so several header rows with one name yield a single entry.
                while (workflowDefinitionResult.hasNext()) {
                    Document workflowHeader = workflowDefinitionResult.next();
                    if (!workflowDefinitions.contains(workflowHeader.getString("WorkflowName"))) {
                        workflowDefinitions.add(workflowHeader.getString("WorkflowName"));
                    }
                }
                // An empty result gives an empty array, which leads execute to compare nothing.
                String[] workflowDefArray = new String[workflowDefinitions.size()];
                return workflowDefinitions.toArray(workflowDefArray);
            }
        }
    }

}
