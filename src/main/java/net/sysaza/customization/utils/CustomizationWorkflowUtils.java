/*
 * Classifies customized workflow header documents and keeps their custom status current.
 * isAnArchive and isAnUpdateInProgress decide from a document's name and stored status alone.
 * updating asks the WorkflowHeader table whether a companion record named with UPDATE_SUFFIX
 * exists. The inSyncWithBase overloads rebuild a delta between the base and custom workflow,
 * compare it with the delta saved on the custom document, and set UPDATENEEDED when they differ.
 * renameCustomizedWorkflows uses these checks to choose between running the definition updater and
 * marking the document up to date, and updateDoc writes a document back by its nwId.
 */
package net.sysaza.customization.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.DeltaEngine;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.deltaengine.objectschemas.GenericObjectSchema;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.deltaengine.patterndefinitions.GenericPatternDefinition;
import net.sysaza.customization.deltaengine.patterndefinitions.PatternDefinition;
import net.sysaza.customization.mergeutility.WorkflowDefinitionCustomizationUpdater;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.utils.CustomizationWorkflowStatus.CustomWorkflowStatusEnum;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CustomizationWorkflowUtils {

    public static final String UPDATE_SUFFIX = "UpdateInProgress";
    public static final String ARCHIVE_DATE_FORMAT = "yyyyMMdd";
    /**
     * Matches whole names that end with eight digits, such as "Approval12345678";
     * "12345678Approval" does not match, because matches() needs the whole string to fit.
     */
    private static final Pattern pattern = Pattern.compile(".*\\d{8}");
    private static final Map.Entry<String, BdmType> WORKFLOW_HEADER_TABLE_ENTRY = Map.entry(
            "WorkflowHeader", BdmType.TENANTCOREADMIN);
    private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.TEXT);
    private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP = Map.of(
            "WorkflowName", NwDataFieldType.TEXT);


    private CustomizationWorkflowUtils() {
        //empty
    }

    /**
     * True only when the name ends with eight digits and the stored custom status is ARCHIVE; a
     * missing name becomes the empty string and so never matches.
     */
    public static boolean isAnArchive(Document doc) {
        String workflowName = doc.getString("WorkflowName", "");
        Matcher matcher = pattern.matcher(workflowName);
        CustomWorkflowStatusEnum customStatus = CustomWorkflowStatusEnum.getEnum(
                doc.getString("WorkflowCustomStatus"));
        return matcher.matches() && customStatus == CustomWorkflowStatusEnum.ARCHIVE;
    }

    /**
     * Needs both the suffix and one of two statuses, so "OrderUpdateInProgress" with status
     * ARCHIVE is not treated as an update in progress.
     */
    public static boolean isAnUpdateInProgress(Document doc) {
        String workflowName = doc.getString("WorkflowName", "");
        CustomWorkflowStatusEnum customStatus = CustomWorkflowStatusEnum.getEnum(doc.getString("WorkflowCustomStatus"));
        return StringUtils.endsWith(workflowName, UPDATE_SUFFIX) && (
                customStatus == CustomWorkflowStatusEnum.READYTOREVIEW
                        || customStatus == CustomWorkflowStatusEnum.UPDATEINPROG);
    }

    /**
     * Returns true only when the document is customized and is an update in progress or an
     * archive, in which case the definition updater runs; every other path returns false.
     */
    public static boolean renameCustomizedWorkflows(NwContext nwCtx, Document doc) throws NwException {
        boolean customized = CustomizationUtils.isCustomize(doc);
        if (!customized) {
            return false;
        }
        if (isAnUpdateInProgress(doc) || isAnArchive(doc)) {
            WorkflowDefinitionCustomizationUpdater.execute(nwCtx, doc);
            return true;
        } else {
            // A customized workflow that matches its base and has no companion update record is
            // marked UPTODATE on the given document; inSyncWithBase may already have set
            // UPDATENEEDED when the documents differ.
            if (inSyncWithBase(nwCtx, doc) && !updating(nwCtx, doc)) {
                CustomizationWorkflowStatus.setSpecificStatus(CustomWorkflowStatusEnum.UPTODATE, doc);
            }
        }
        return false;
    }

    /**
     * Compares a freshly built delta of base against custom with the delta stored under
     * "nwObjectDelta"; the caller supplies the engine and both documents already populated.
     */
    public static boolean inSyncWithBase(NwContext nwCtx, DeltaEngine deltaEngine, Document baseDoc,
            Document customDoc) throws NwException {
        CustomizationDelta freshDelta = deltaEngine.build(baseDoc, customDoc);
        CustomizationDelta savedDelta = new CustomizationDelta(customDoc.getDocument("nwObjectDelta"));
        boolean inSync = deltaEngine.equals(freshDelta, savedDelta, null);
        // The status changes only for a mismatch on a workflow that is not an archive, not an
        // update in progress and has no companion update record; the database lookup in updating
        // runs last, after the cheaper checks pass.
        if (!inSync && !isAnArchive(customDoc) && !isAnUpdateInProgress(customDoc) && !updating(nwCtx, customDoc)) {
            CustomizationWorkflowStatus.setSpecificStatus(CustomWorkflowStatusEnum.UPDATENEEDED, customDoc);
        }
        return inSync;
    }

    /**
     * Builds a WorkflowHeader delta engine from the header's customization pattern, loads the
     * matching base header, and attaches details to both documents before comparing deltas as the
     * other overload does.
     */
    public static boolean inSyncWithBase(NwContext nwCtx, Document customDoc) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "WorkflowHeader");
        CustomizationPatternInfo pattern = CustomizationPatternHandler.getPattern(nwCtx, "WorkflowHeader", null,
                customDoc, bdm);
        ObjectDefinition objectDefinition = ObjectDefinition.getObjectDefinition("WorkflowHeader");
        ObjectSchema objectSchema = new GenericObjectSchema(nwCtx, "WorkflowHeader");
        PatternDefinition patternDefinition = new GenericPatternDefinition(pattern);
        DeltaEngine deltaEngine = new DeltaEngine(objectDefinition, objectSchema, patternDefinition);
        Document baseDoc = CustomizationDBUtils.fetchBaseWorkflowHeader(nwCtx, customDoc);
        // Both documents gain a "WorkflowDetails" list, replacing any entry already on the
        // caller's customDoc; the custom side is loaded with fetchDetailsIncludingNate, the base
        // side with fetchWorkflowDetails.
        List<Document> baseDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, baseDoc.getString("nwId"));
        baseDoc.put("WorkflowDetails", baseDetails);
        List<Document> customDetails = WorkflowUtilities.fetchDetailsIncludingNate(nwCtx,
                customDoc.getString("nwId"));
        customDoc.put("WorkflowDetails", customDetails);
        CustomizationDelta freshDelta = deltaEngine.build(baseDoc, customDoc);
        CustomizationDelta savedDelta = new CustomizationDelta(customDoc.getDocument("nwObjectDelta"));
        boolean inSync = deltaEngine.equals(freshDelta, savedDelta, null);
        if (!inSync && !isAnArchive(customDoc) && !isAnUpdateInProgress(customDoc) && !updating(nwCtx, customDoc)) {
            CustomizationWorkflowStatus.setSpecificStatus(CustomWorkflowStatusEnum.UPDATENEEDED, customDoc);
        }
        return inSync;
    }

    public static void updateDoc(NwContext nwCtx, Document doc) throws NwException {
        // The update is built from a copy, so the builder works on a separate top-level map from
        // the caller's document.
        Document updateDoc = new Document(doc);
        String nwId = updateDoc.getString("nwId", "");
        // An uncached connection is committed explicitly before it closes, so the write to the row
        // with this nwId is committed when the method returns.
        try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY, updateDoc).setSkipNateProcessing(
                            true)
                    .setFilterCriteriaAndFieldMap(new Document("nwId", nwId), WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP)
                    .build().execute(connect);
            connect.commit();
        }
    }

    public static boolean updating(NwContext nwCtx, Document doc) throws NwException {
        String name = doc.getString("WorkflowName", "");
        // For a workflow named "Approval" the lookup searches for "ApprovalUpdateInProgress".
        String updateName = name + UPDATE_SUFFIX;
        Document queryDoc = new Document("WorkflowName", updateName);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY)
                        .setStreamMode(true).setFilterCriteria(queryDoc)
                        .setFieldTypeMap(WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP).build().execute(connect)) {
            // Only existence matters: whether a first streamed row is present decides the result,
            // and no row is read.
            return resultSet.hasNext();
        }
    }
}
