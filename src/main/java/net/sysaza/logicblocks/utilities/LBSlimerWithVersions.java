package net.sysaza.logicblocks.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.LogicBlockValidation;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.generationrules.actiontype.exception.LBGenerationRuntimeException;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.SetMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.CreateMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.InterruptWithError;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageSourceType;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.exceptions.LBSlimerException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * LBSlimerWithVersions is a long-term LB designed to fix issues and accidental errors in all logic blocks and logic
 * block versions for a given tenant.
 *
 * Transformations applied:
 * 1. Updates any DataType/dataType/CompareToDataType set to "Duration" so that it is "Time" with a "Duration" sub type,
 *    both at the top level and in all nested documents
 * 2. Populates the HDHeaderTableSchema of HD CallLogicBlock* actions using a BDM
 * 3. Adds tenant time zone defaults to Assign Value actions that assign a DateTime to a Date or Time, or "Today" to a Date
 * 4. Ensures all DateTimeDecomposition actions have two inputs (defaults to the tenant time zone)
 * 5. Upgrades all SetMessage actions to CreateMessage or InterruptWithError actions and populates cleanedMessage on
 *    CreateMessage/InterruptWithError actions that have none
 * 6. Removes inputs/outputs on Assert* actions
 * 7. Repairs the line count on logic blocks
 */
public class LBSlimerWithVersions extends LogicBlockBase {
    /**
     * Key under which the tenant time zone is attached to an Assign Value input.
     */
    static final String NESTED_INPUT_KEY = "NestedInput";
    /**
     * Shared System value that resolves to the tenant time zone; it is inserted by reference into
     * many actions.
     */
    static final Document TENANT_TIME_ZONE = new Document("ValueType", "System")
            .append("Value", "TenantTimeZone")
            .append("DataType", "Text");

    /**
     * Both tables are read and written with tenancy and Nate processing skipped, so the tenant
     * filter in execute is the only tenant restriction.
     */
    private static final Map.Entry<String, BdmType> logicBlocksTableEntry = Map.entry("LogicBlocks", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> logicBlocksFieldMap = Map.of("nwId", NwDataFieldType.ID,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwNateId", NwDataFieldType.ID);

    private static final Map.Entry<String, BdmType> logicBlockVersionsTableEntry = Map.entry("LogicBlockVersions", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> logicBlockVersionsFieldMap = Map.of("nwId", NwDataFieldType.ID,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwNateId", NwDataFieldType.ID);

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput lbInput) throws NwException {
        final NwContext nwContext = getNwContext();
        final Document filterCriteria = new Document("nwTenantStripe", nwContext.getTenant());
        int recordCount = 0;
        String transformRunId = LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(nwContext, "Now");
        DataTransformExecutionDetailMessage transformRunIDMessage = new DataTransformExecutionDetailMessage();
        transformRunIDMessage.setSeverity(DataTransformConstants.INFO_SEVERITY);
        transformRunIDMessage.setDescription("The transform run ID for this transform run is " + transformRunId);
        transformRunIDMessage.insertToActiveTransform(nwContext);
        LogicBlockValidation lbValidation = new LogicBlockValidation(nwContext);
        List<String> alteredLogicBlocks = new ArrayList<>();

        try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, logicBlocksTableEntry)
                     .setFieldTypeMap(logicBlocksFieldMap)
                     .setFilterCriteria(filterCriteria)
                     .setStreamMode(true)
                     .setSkipTenancy(true)
                     .setSkipNateProcessing(true)
                     .build()
                     .execute(conn)) {
            // Checking termination on every record lets a cancelled batch stop between records;
            // records already updated stay in the uncommitted connection until the commit below.
            while (resultSet.hasNext() && !AsyncLogicBlockBatchService.isBatchJobTerminated(nwContext)) {

                Document lb = resultSet.next();
                String nwId = lb.getString("nwId");
                // Progress is logged on records 0, 1000, 2000 and so on; the count also rises for
                // records skipped by the continue below only because the increment sits after the
                // try block, so skipped records are not counted.
                if (recordCount % 1000 == 0) {
                    new DataTransformExecutionDetailMessage.Builder()
                            .setSeverity(DataTransformConstants.INFO_SEVERITY)
                            .setDescription(recordCount + " LogicBlocks records have been processed so far. Current time: " +
                                    LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(nwContext, "Now"))
                            .setTableName("LogicBlocks")
                            .build()
                            .insertToActiveTransform(nwContext);
                }
                AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwContext, "Transforming logic block " + lb.getString("LogicBlock"));

                try {
                    if (lb.getDocument("LogicBlockData") == null) {
                        // The continue jumps past recordCount++, so records without LogicBlockData
                        // are not included in the progress count.
                        continue;
                    }
                    Document lbData = lb.getDocument("LogicBlockData");
                    List<Document> lbActions = lbData.getDocumentList("LogicBlockActions");
                    boolean modified = crawlActionsListUpdateByReference(
                            nwContext,
                            nwId,
                            lbActions,
                            1,
                            "LogicBlocks"
                    );
                    // Line count repair applies to LogicBlocks only; versions are only crawled.
                    modified |= LBSlimer.repairLineCount(nwContext, lb);
                    if (modified) {
                        // Validation runs only on changed blocks and before the write; a
                        // validation exception lands in the catch below and the block is not
                        // written.
                        lbValidation.validateLogicBlock(nwContext, lb);
                        // The update is keyed by tenant, nwId and nwNateId, so only the exact
                        // streamed record is replaced in full, since patch mode is off.
                        Document filterCriteria2 = new Document(filterCriteria)
                                .append("nwId", nwId)
                                .append("nwNateId", lb.getString("nwNateId"));

                        new NwDbUpdateStatementLowLevelBuilder(nwContext, logicBlocksTableEntry, lb)
                                .setFilterCriteriaAndFieldMap(filterCriteria2, logicBlocksFieldMap)
                                .setPatchMode(false)
                                .setSkipTenancy(true)
                                .setSkipNateProcessing(true)
                                .build()
                                .execute(conn);
                        alteredLogicBlocks.add(lb.getString("LogicBlock"));
                    }
                } catch (Exception t) {
                    DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                    message.setSeverity(DataTransformConstants.INFO_SEVERITY);
                    message.setTableName("LogicBlocks");
                    message.setTransformedRecordNwId(nwId);
                    message.setDescription("Update Transform Action Failed: " + t.getMessage() + ". Logic Block: " + lb.getString("LogicBlock") +
                        ", Lifecycle: " + lb.getString("Lifecycle"));
                    message.insertToActiveTransform(nwContext);
                }
                recordCount++;
            }
            // In draft mode nothing is committed, so all updates made through this connection are
            // discarded when it closes.
            if (!AsyncLogicBlockBatchService.isDraft(nwContext)) {
                conn.commit();
            }
        }
        new DataTransformExecutionDetailMessage.Builder()
                .setSeverity(DataTransformConstants.SUCCESS_SEVERITY)
                .setDescription("Altered logic blocks: " + alteredLogicBlocks)
                .setTableName("LogicBlocks")
                .build()
                .insertToActiveTransform(nwContext);

        // The counter is reset so progress messages for the versions table start again from 0.
        recordCount = 0;

        try (NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, logicBlockVersionsTableEntry)
                     .setFieldTypeMap(logicBlockVersionsFieldMap)
                     .setFilterCriteria(filterCriteria)
                     .setStreamMode(true)
                     .setSkipTenancy(true)
                     .setSkipNateProcessing(true)
                     .build()
                     .execute(conn)) {
            while (resultSet.hasNext() && !AsyncLogicBlockBatchService.isBatchJobTerminated(nwContext)) {

                Document lb = resultSet.next();
                String nwId = lb.getString("nwId");
                if (recordCount % 1000 == 0) {
                    new DataTransformExecutionDetailMessage.Builder()
                            .setSeverity(DataTransformConstants.INFO_SEVERITY)
                            .setDescription(recordCount + " LogicBlocksVersions records have been processed so far. Current time: " +
                                    LogicBlockRunTimeHelpers.getSystemDateTimeBasedOnToday(nwContext, "Now"))
                            .setTableName("LogicBlockVersions")
                            .build()
                            .insertToActiveTransform(nwContext);
                }
                AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwContext, "Transforming version for logic block " + lb.getString("LogicBlock"));

                try {
                    if (lb.getDocument("LogicBlockData") == null) {
                        continue;
                    }
                    Document lbData = lb.getDocument("LogicBlockData");
                    List<Document> lbActions = lbData.getDocumentList("LogicBlockActions");
                    boolean modified = crawlActionsListUpdateByReference(
                            nwContext,
                            nwId,
                            lbActions,
                            1,
                            "LogicBlockVersions"
                    );
                    // Versions are written without validation or line count repair, unlike the
                    // LogicBlocks pass above.
                    if (modified) {
                        Document filterCriteria2 = new Document(filterCriteria)
                                .append("nwId", nwId)
                                .append("nwNateId", lb.getString("nwNateId"));

                        new NwDbUpdateStatementLowLevelBuilder(nwContext, logicBlockVersionsTableEntry, lb)
                                .setFilterCriteriaAndFieldMap(filterCriteria2, logicBlockVersionsFieldMap)
                                .setPatchMode(false)
                                .setSkipTenancy(true)
                                .setSkipNateProcessing(true)
                                .build()
                                .execute(conn);
                    }
                } catch (Exception t) {
                    DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                    message.setSeverity(DataTransformConstants.INFO_SEVERITY);
                    message.setTableName("LogicBlockVersions");
                    message.setTransformedRecordNwId(nwId);
                    message.setDescription("Update Transform Action Failed: " + t.getMessage() + ". Logic Block: " + lb.getString("LogicBlock") +
                            ", Lifecycle: " + lb.getString("Lifecycle"));
                    message.insertToActiveTransform(nwContext);
                }
                recordCount++;
            }
        }
        // The input record data is passed through unchanged; all results of the run are reported
        // only through transform messages.
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(lbInput.getInputRecordData())
                .build();
    }

    /**
     * crawlActionsListUpdateByReference() is a recursive function that crawls all actions and their children to
     * update actions that must be upgraded.
     *
     * @param nwContext Required for logging messages. Nonnull
     * @param nwId Required for generating formatted messages. Nonnull
     * @param actionsList Required for crawling. Nullable
     * @param recursionDepth Current nesting depth
     * @param tableSchemaName Required for processing some actions. Nonnull
     * @throws NwException Thrown if the actions are nested too deeply.
     * @return true if any data transformation occurred, false otherwise
     */
    static boolean crawlActionsListUpdateByReference(
            @NonNull NwContext nwContext,
            @NonNull String nwId,
            List<Document> actionsList,
            int recursionDepth,
            @NonNull String tableSchemaName) throws NwException {
        // Depth starts at 1 from the callers, so actions nested more than 1000 levels abort the
        // record with an error instead of overflowing the stack.
        if (recursionDepth > 1000) {
            throw new LBSlimerException(LBSlimerException.ErrorCode.SLIME_TOO_DEEP);
        }
        if (actionsList == null) {
            return false;
        }

        boolean modified = false;
        for (Document actionWrapper : actionsList) {
            // Wrappers without a logicInstance are skipped and contribute nothing to the modified
            // flag.
            if (actionWrapper == null || actionWrapper.getDocument("logicInstance") == null) {
                continue;
            }
            Document action = actionWrapper.getDocument("logicInstance");

            // Perform any actions on current Action documents
            modified |= slimeActionDocumentByReference(nwContext, nwId, action, tableSchemaName);

            // "Children" actions are for If-All/Any, Merge, and Group
            List<Document> trueLogicInstances = action.getDocumentList("logicInstanceTrue");
            // Uses |= rather than || so the false branch is still crawled even after the true
            // branch already reported a change.
            modified |= crawlActionsListUpdateByReference(nwContext, nwId, trueLogicInstances, recursionDepth + 1, tableSchemaName);
            List<Document> falseLogicInstances = action.getDocumentList("logicInstanceFalse");
            modified |= crawlActionsListUpdateByReference(nwContext, nwId, falseLogicInstances, recursionDepth + 1, tableSchemaName);
        }
        return modified;
    }

    /**
     * Slimes action objects by reference.
     *
     * @param nwContext Needed for logging messages
     * @param nwId Needed for logging messages
     * @param action Action document
     * @param tableSchemaName Must not be null
     * @return True if the Document blob was updated, false otherwise.
     * @throws NwException Thrown if a SetMessage action cannot be upgraded
     */
    static boolean slimeActionDocumentByReference(
            @NonNull NwContext nwContext,
            @NonNull String nwId,
            @NonNull Document action,
            @NonNull String tableSchemaName) throws NwException {
        Objects.requireNonNull(action);
        Objects.requireNonNull(tableSchemaName);

        String logicActionID =  action.getString("LogicActionId");
        LogicActionID actionID;
        try {
            actionID = LogicActionID.getActionName(logicActionID);
        } catch (LBGenerationRuntimeException e) {
            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.INFO_SEVERITY);
            message.setTableName("LogicBlocks");
            message.setTransformedRecordNwId(nwId);
            message.setDescription("Found the unexpected action ID " + logicActionID);
            message.insertToActiveTransform(nwContext);
            // An unrecognised action ID skips all transforms for this action, including the
            // Duration fix, but its nested children are still crawled by the caller.
            return false;
        }
        // The Duration fix runs on every recognised action before the per-action switch, so a
        // SetMessage conversion afterwards rebuilds the document from its contract and may drop
        // keys this step set.
        boolean modified = transformDocumentAndAllNestedDocuments(action);
        switch (actionID) {
            case CallLogicBlock:
            case CallLogicBlockDynamic:
            case TestLogicBlock:
            case CallLogicBlockV2:
            case CallLogicBlockDynamicV2:
            case TestLogicBlockV2:
                modified |= transformCallLBActions(nwContext, nwId, action);
                break;

            case AssignValue:
                modified |= transformAssignValues(action);
                break;

            case DateTimeDecomposition:
                modified |= transformDateTimeDecomp(nwContext, nwId, action);
                break;

            case SetMessage:
                transformSetMessage(nwContext, action);
                // Every SetMessage is rewritten unconditionally, so the record always counts as
                // modified even if the converted document happens to match.
                modified = true;
                break;

            case InterruptWithError:
            case CreateMessage:
                modified |= repairActionSummaries(nwContext, action);
                break;

            case AssertMessage:
            case AssertRecord:
                modified |= removeIOsFromAsserts(action);
                break;

            default:
                // Ignore other actions
                break;
        }
        return modified;
    }

    /**
     * transformDocumentAndAllNestedDocuments() recursively finds and transforms all data types in a document, be it
     * action or atomic assignment.
     *
     * @param blob Document containing raw data. Nonnull
     * @return True if the Document blob was updated, false otherwise.
     */
    private static boolean transformDocumentAndAllNestedDocuments(@NonNull Document blob) {
        boolean modified = transformDurationDataType(blob);

        // Every value is visited, including the ones just fixed on this document; strings are
        // ignored by the nested search, so the fix is not repeated.
        for (Map.Entry<String, Object> entry : blob.entrySet()) {
            modified |= findAndTransformAllNestedDocuments(entry.getValue());
        }

        return modified;
    }

    /**
     * findAndTransformAllNestedDocuments() traverses the object structure and transforms all nested documents.
     *
     * @param o Object containing raw data. Nullable
     * @return True if any nested document was updated, false otherwise.
     */
    static boolean findAndTransformAllNestedDocuments(@Nullable Object o) {
        if (o == null) {
            return false;
        }

        // Collections are checked before Document so lists of documents at any depth are searched;
        // scalar values end the recursion.
        if (o instanceof Collection<?>) {
            boolean modified = false;
            Collection<?> valueAsCollection = (Collection<?>) o;
            for (Object nestedObject : valueAsCollection) {
                modified |= findAndTransformAllNestedDocuments(nestedObject);
            }
            return modified;

        } else if (o instanceof Document) {
            Document valueAsDocument = (Document)o;
            return transformDocumentAndAllNestedDocuments(valueAsDocument);

        } else {
            return false;
        }
    }

    /**
     * transformDurationDataType() fixes any DataType/DataSubType values with "Duration" on a single document.
     *
     * @param blob Document to fix
     * @return True if the Document blob was updated, false otherwise.
     */
    private static boolean transformDurationDataType(@NonNull Document blob) {
        boolean modified = false;
        // Top level data type
        if ("Duration".equalsIgnoreCase(blob.getString("DataType"))) {
            blob.put("DataType", "Time");
            blob.put("DataSubType", "Duration");
            modified = true;
        }
        if ("Duration".equalsIgnoreCase(blob.getString("dataType"))) {
            blob.put("dataType", "Time");
            blob.put("dataSubType", "Duration");
            modified = true;
        }
        // WHEN blocks
        if ("Duration".equalsIgnoreCase(blob.getString("CompareToDataType"))) {
            blob.put("CompareToDataType", "Time");
            blob.put("CompareToDataSubType", "Duration");
            modified = true;
        }
        return modified;
    }

    /**
     * transformDateTimeDecomp() is a per-action function that upgrades all DateTimeDecomposition actions so that both inputs are populated.
     *
     * @param nwContext Required for logging messages
     * @param nwId Required for logging messages
     * @param action Required for processing
     * @return True if the Document blob was updated, false otherwise.
     */
    static boolean transformDateTimeDecomp(@NonNull NwContext nwContext, @NonNull String nwId, @NonNull Document action) {
        boolean modified = false;
        List<Document> inputs = action.getDocumentList("logicInstanceInputs");
        // Zero inputs, a missing list, or more than two inputs are reported and left unchanged
        // rather than guessed at.
        if (inputs != null && !inputs.isEmpty() && inputs.size() <= 2) {
            if (inputs.size() == 1) {
                // Default time zone to current tenant
                inputs.add(TENANT_TIME_ZONE);
                modified = true;
            } else {
                Document timeZone = inputs.get(1);
                if (timeZone == null || timeZone.isEmpty()) {
                    // Default time zone to current tenant due to an accidental deletion
                    inputs.set(1, TENANT_TIME_ZONE);
                    modified = true;
                }
            }
        } else {
            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.INFO_SEVERITY);
            message.setTableName("LogicBlocks");
            message.setTransformedRecordNwId(nwId);
            message.setDescription("Invalid DateTime Decomposition found. This action must have one or two inputs to be valid.");
            message.insertToActiveTransform(nwContext);
        }
        return modified;
    }

    /**
     * transformAssignValues() is a per-action function used to upgrade Assign Value actions with special Date Time handling.
     *
     * @param action Required for processing
     * @return True if the Document blob was updated, false otherwise.
     */
    static boolean transformAssignValues(@NonNull Document action) {
        boolean modified = false;
        List<Document> inputs = action.getDocumentList("logicInstanceInputs");
        List<Document> outputs = action.getDocumentList("logicInstanceOutputs");
        if (inputs != null && outputs != null) {

            for (int i = 0; i < inputs.size(); i++) {
                Document input = inputs.get(i);
                // Inputs and outputs are paired by index; an outputs list shorter than inputs
                // throws here, which aborts the whole record in the caller's catch.
                Document output = outputs.get(i);

                if (StringUtils.equalsIgnoreCase(input.getString("ValueType"), "System") &&
                    StringUtils.equalsIgnoreCase(input.getString("Value"), "Now")) {
                    // The system value "Now" is always a DateTime
                    input.put("DataType", "DateTime");
                    modified = true;
                }

                // Default time zone to current tenant
                if ((isAssignmentOfDateTimeToDateOrTime(input, output) ||
                    isAssignmentOfTodayToDate(input, output)) && input.get(NESTED_INPUT_KEY) == null)
                {
                    // Sets NestedInput to the shared tenant time zone document only when none is
                    // present, so an existing time zone is kept and a second run does not re-mark
                    // the action as modified.
                    input.put(NESTED_INPUT_KEY, TENANT_TIME_ZONE);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * transformCallLBActions() is a per-action function that upgrades all CallLogicBlock* actions so that the HDHeaderTableSchema is correct.
     *
     * @param nwContext Required for building a BDM
     * @param nwId Required for logging exceptions
     * @param action Required for processing
     * @return True if the Document blob was updated, false otherwise.
     */
    static boolean transformCallLBActions(@NonNull NwContext nwContext, @NonNull String nwId, @NonNull Document action) {
        // Add the HDHeaderTableSchema of HD actions where it is missing or a placeholder
        if ("HD".equalsIgnoreCase(action.getString("LogicBlockArchetype"))) {
            String originalHeaderSchema = action.getString("HDHeaderTableSchema");
            // Both a missing or empty value and the literal "placeholder" (any case) count as
            // needing repair; any other value is kept.
            if ("placeholder".equalsIgnoreCase(originalHeaderSchema) || StringUtils.isEmpty(originalHeaderSchema)) {
                String hdTableSchema = action.getString("logicSchema");
                BdmProcessor bdm;
                try {
                    bdm = BdmProcessor.createBdmProcessor(nwContext, hdTableSchema);
                } catch (NwException e) {
                    DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                    message.setSeverity(DataTransformConstants.INFO_SEVERITY);
                    message.setTableName("LogicBlocks");
                    message.setTransformedRecordNwId(nwId);
                    message.setDescription("Failed to build a BDM for " + hdTableSchema +
                            ". Action " + action.getString("guid") + " still has the invalid header schema: " +
                            originalHeaderSchema + " Exception: " + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
                    message.insertToActiveTransform(nwContext);
                    // On a BDM failure the action is left with its invalid header and reported,
                    // and the rest of the logic block still continues.
                    return false;
                }
                // Document.append replaces the existing key, so a placeholder value is overwritten
                // rather than duplicated.
                action.append("HDHeaderTableSchema", bdm.getHeaderSchema());
                return true;
            }
        }
        return false;
    }

    /**
     * transformSetMessage() is a per-action function that upgrades all SetMessage actions to be CreateMessage/InterruptWithError actions.
     *
     * InterruptWithError is used when the message severity is ERROR and the message type is not DATA_TRANSFORM, SUMMARY, or PROGRESS.
     * Everything else is upgraded to CreateMessage. The cleanedMessage is populated from the data item's help text.
     *
     * @param nwContext Required for documentation lookup
     * @param action Action document
     */
    static void transformSetMessage(@NonNull NwContext nwContext, @NonNull Document action) throws NwException {
        SetMessage oldContract = NwDataUtils.documentToObject(SetMessage.class, action);
        boolean isError = oldContract.getMessageDetails().getMessageSeverity() == LBMessageSeverity.ERROR;
        LBMessageTypes messageType = oldContract.getMessageDetails().getMessageType();

        // Pull the documentation for the cleanedMessage
        Document dataItemMessage = GenerationUtilities.getHelpText(nwContext, oldContract.getMessageDetails().getDataItem());

        // The raw input documents are captured before the action is cleared, so the original list
        // can be restored verbatim after the contract conversion replaces every other key.
        List<Document> instanceInputs = action.getDocumentList("logicInstanceInputs");

        LBActionContractBase newAction;
        // Only ERROR severity with a message type outside DATA_TRANSFORM, SUMMARY and PROGRESS
        // becomes InterruptWithError; a null severity or a null type with non-error severity falls
        // through to CreateMessage.
        if (isError && messageType != LBMessageTypes.DATA_TRANSFORM && messageType != LBMessageTypes.SUMMARY && messageType != LBMessageTypes.PROGRESS) {
            newAction = new InterruptWithError.Builder()
                    .setGuid(oldContract.getGuid())
                    .setDisabled(oldContract.isDisabled())
                    .setDataItem(new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                            .setDataType(LBContractDataTypes.TEXT)
                            .setValueType(ValueType.CONSTANT)
                            .setValue(oldContract.getMessageDetails().getDataItem())
                            .build())
                    .setDocSourceName(oldContract.getMessageDetails().getDocSourceName())
                    .setInputMessage(null)
                    .setLogicInstanceInputs(oldContract.getInputs())
                    .setMessageStyle(new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                            .setDataType(LBContractDataTypes.TEXT)
                            .setValueType(ValueType.CONSTANT)
                            .setValue(messageType == null ? null : messageType.getListLookupValue())
                            .build())
                    .setCleanedMessage(dataItemMessage.getString("HelpText"))
                    .build();
        } else {
            newAction = new CreateMessage.Builder()
                    .setGuid(oldContract.getGuid())
                    .setDisabled(oldContract.isDisabled())
                    .setMessageSourceType(LBMessageSourceType.NEW)
                    .setDataItem(new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                            .setDataType(LBContractDataTypes.TEXT)
                            .setValueType(ValueType.CONSTANT)
                            .setValue(oldContract.getMessageDetails().getDataItem())
                            .build())
                    .setDocSourceName(oldContract.getMessageDetails().getDocSourceName())
                    .setInputMessage(null)
                    .setLogicInstanceInputs(oldContract.getInputs())
                    .setMessageStyle(new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                            .setDataType(LBContractDataTypes.TEXT)
                            .setValueType(ValueType.CONSTANT)
                            .setValue(oldContract.getMessageDetails().getMessageType() == null ? null : oldContract.getMessageDetails().getMessageType().getListLookupValue())
                            .build())
                    .setMessageSeverity(new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                            .setDataType(LBContractDataTypes.TEXT)
                            .setValueType(ValueType.CONSTANT)
                            .setValue(oldContract.getMessageDetails().getMessageSeverity() == null ? null : oldContract.getMessageDetails().getMessageSeverity().getListLookupValue())
                            .build())
                    .setOutputMessageList("currentLB")
                    .setCleanedMessage(dataItemMessage.getString("HelpText"))
                    .build();
        }

        // Convert the object back into a Document and update the old document.
        Document newActionDoc = NwDataUtils.objectToDocument(newAction);
        // Clearing first means no key from the SetMessage contract survives unless the new
        // contract writes it; the raw input list captured above is put back afterwards because the
        // contract round trip may not preserve every field of the original input documents.
        action.clear();
        action.putAll(newActionDoc);
        action.put("logicInstanceInputs", instanceInputs);
    }

    /**
     * repairActionSummaries() is a per-action function used to fill in the "cleanedMessage" field on summary contracts.
     *
     * @param nwContext Required for documentation lookup
     * @param action Action document
     * @return True if the Document blob was updated, false otherwise.
     */
    private static boolean repairActionSummaries(@NonNull NwContext nwContext, @NonNull Document action) {
        if (StringUtils.equalsIgnoreCase("new", action.getString("messageSourceType")) &&
                StringUtils.isEmpty(action.getString("cleanedMessage"))) {
            // A "new" message with no dataItem document throws here, which fails the whole record
            // in the caller's catch.
            Document dataItemMessage = GenerationUtilities.getHelpText(nwContext, action.getDocument("dataItem").getString("Value"));
            action.put("cleanedMessage", dataItemMessage.getString("HelpText"));
            return true;
        }
        return false;
    }

    /**
     * removeIOsFromAsserts() is a per-action function used to clean up assert actions by removing their inputs/outputs.
     *
     * @param action Action document
     * @return True if the Document blob was updated, false otherwise.
     */
    private static boolean removeIOsFromAsserts(@NonNull Document action) {
        // Reports a change only when at least one key exists, so already-cleaned asserts do not
        // trigger a rewrite.
        if (action.containsKey("logicInstanceInputs") ||
                action.containsKey("logicInstanceOutputs")) {
            action.remove("logicInstanceInputs");
            action.remove("logicInstanceOutputs");
            return true;
        }
        return false;
    }

    /**
     * isAssignmentOfDateTimeToDateOrTime() is a utility for identifying an atomic assignment that is assigning a DateTime to a Date or Time lvalue.
     *
     * @param input Document with type/subtype/value/valueType
     * @param output Document with Type/SubType
     * @return True if a DateTime is assigned to a Date or Time
     */
    private static boolean isAssignmentOfDateTimeToDateOrTime(Document input, Document output) {
        return StringUtils.equalsIgnoreCase(input.getString("DataType"), "DateTime") &&
                StringUtils.equalsAnyIgnoreCase(output.getString("DataType"), new CharSequence[]{"Date", "Time"});
    }

    /**
     * isAssignmentOfTodayToDate() is a utility for identifying an atomic assignment that is assigning 'Today' to a Date lvalue.
     *
     * @param input Document with type/subtype/value/valueType
     * @param output Document with Type/SubType
     * @return True if the system value 'Today' is assigned to a Date
     */
    private static boolean isAssignmentOfTodayToDate(Document input, Document output) {
        return StringUtils.equalsIgnoreCase(input.getString("DataType"), "Date") &&
                StringUtils.equalsIgnoreCase(input.getString("ValueType"), "System") &&
                StringUtils.equalsIgnoreCase(input.getString("Value"), "Today") &&
                StringUtils.equalsIgnoreCase(output.getString("DataType"), "Date");
    }
}
