/*
 * Runs a call-logic-block action from inside a running metadata-driven logic block. It prepares
 * the target document DSN, builds the child input and service options, runs the child through
 * LogicBlockService, and writes the child's output record and messages back into the caller. For
 * single-block calls, the target DSN is either reset or copied from a source DSN, and CDA mappings
 * and logic inserts are then applied to it. For HD calls, a header/detail structure is registered
 * in the shared HD structure map and its header document becomes the input record. The child's
 * error messages are then thrown, stored under the contract's error list, or merged into
 * "currentLB".
 */
package net.sysaza.logicblocks.executableactions.calllogicblock;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockHDStructure;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwAppLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.utilities.CCEFieldMapper;
import net.sysaza.dataaccess.utilities.CCEMapping;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallHDLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallSingleLogicBlock;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.generationrules.main.LogicBlockUtilities;
import net.sysaza.logicblocks.executableactions.ExecutableAction;
import net.sysaza.logicblocks.executableactions.LogicBlockRuntimeInputHelpers;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CallLogicBlockExecutable implements ExecutableAction {

    /**
     * The one shared instance. The class keeps no per-call fields, so each run depends only on its
     * arguments.
     */
    private static final CallLogicBlockExecutable INSTANCE = new CallLogicBlockExecutable();

    private CallLogicBlockExecutable() {
    }
    public static CallLogicBlockExecutable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(@NonNull final MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase)
            throws NwException {

        final CallLogicBlock contract = ExecutableAction.safeContractCast(CallLogicBlock.class, contractBase);

        // This stays null unless a source DSN is copied. Only in that case does the child input
        // receive a base record version.
        NateRecord nateRecord = null;
        boolean requireNewTxn = false;

        // Test-harness calls change error handling below. They never throw on failure, they record
        // a primary driver result, and they always merge messages into "currentLB".
        final boolean isTestLB = LogicActionID.TestLogicBlockV2.equals(contract.getLogicActionID());

        if(contractBase instanceof CallSingleLogicBlock){
            final CallSingleLogicBlock callSingleLogicBlock = ExecutableAction.safeContractCast(CallSingleLogicBlock.class, contractBase);
            String sourceDSN = callSingleLogicBlock.getSourceDocSourceName();
            // Both a null and an empty source DSN name give the target DSN a new, empty Document.
            if(StringUtils.isEmpty(sourceDSN)){
                // make sure dsn data doc is freshly initialized if there is no source DSN specified.
                lb.getDsnProvider().getDocumentDSN(callSingleLogicBlock.getDocSourceName()).setDataDoc(new Document());
            }else{
                // The target DSN receives a copy made from the source DSN's data. The source's
                // NATE record is kept so its base version can be passed to the child.
                lb.getDsnProvider().getDocumentDSN(callSingleLogicBlock.getDocSourceName()).setDataDoc(
                        LogicBlockRunTimeHelpers.copyDocuments(lb.getDsnProvider().getDocumentDSN(sourceDSN).getDataDocument()));
                nateRecord = lb.getDsnToNateRecord().get(sourceDSN);
            }
            // This runs after the target DSN has been reset or copied, and before the CDA mappings
            // and logic inserts below write into that same document.
            lb.pushDirtyDSNsToNATE();
            populateAdditionalMappings(lb, contract, lb.getDsnProvider().getDocumentDSN(callSingleLogicBlock.getDocSourceName()).getDataDocument(),
                    contract.getLogicBlockTable());
            // Each logic insert input is evaluated and assigned into the target DSN in list order,
            // so a later input can overwrite a field set by an earlier one.
            NwStream.of(callSingleLogicBlock.getLogicInsertInputs())
                    .forEach(logicInsertInput -> processLogicInsertInput(lb, callSingleLogicBlock.getLogicBlockTable(),
                            callSingleLogicBlock.getDocSourceName(), logicInsertInput));
            requireNewTxn = callSingleLogicBlock.getRequireNewTxn();
        }else{
            // Contracts that are not single-block calls always start the target DSN from an empty
            // Document.
            lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName()).setDataDoc(new Document());
            lb.pushDirtyDSNsToNATE();
        }
        LogicBlockInputFromLogicBlock.Builder lbInput = new LogicBlockInputFromLogicBlock.Builder();
        // The child is run as an internal "child" call with errors returned in the output rather
        // than thrown, so this method decides below how to handle them. A contract mode of CURRENT
        // inherits the caller's mode; any other mode is converted from the contract.
        LogicBlockServiceOptions.Builder lbsOptionsBuilder = new LogicBlockServiceOptions.Builder()
                .setInternalCall(true)
                .setLogicBlockName(getLogicBlockToCallName(lb, contract))
                .setRunTimeExecutionMode("child")
                .setRequireNewTransaction(requireNewTxn)
                .setThrowErrorsAsException(false)
                .setIsTestHarness(StringUtils.equals(LogicBlockType.TEST.name(), lb.getLbType()))
                .setLbMode(contract.getLogicBlockMode().equals(LogicBlockUtilities.LogicBlockMode.CURRENT) ? lb.getLogicBlockMode() :
                        contract.getLogicBlockMode().enumValueFrom());
        // The caller's received filter, sort and filter table are passed through unchanged to the
        // child.
        lbInput.setInputRecordSchemaName(contract.getLogicBlockTable())
                .setReceivedFilter(lb.getReceivedFilter())
                .setReceivedSort(lb.getReceivedSort())
                .setReceivedFilterTable(lb.getReceivedFilterTable());
        // This is read after any mappings and inserts above, so it holds their results. HD calls
        // replace it below with a header document.
        Document doc = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName()).getDataDocument();
        lbInput.setInputRecordData(doc);
        if (nateRecord != null) {
            String baseVersion = nateRecord.getBaseVersion();
            lbInput.setInputRecordVersion(baseVersion);
        }
        if (contractBase instanceof CallHDLogicBlock) {
            final CallHDLogicBlock callHDLogicBlock = ExecutableAction.safeContractCast(CallHDLogicBlock.class, contractBase);
            lbsOptionsBuilder.setIsHD(true);
            // The current-row option is only set when the contract names a current row.
            setCurrentRow(lb, callHDLogicBlock, lbsOptionsBuilder);
            // A named HD structure is reused from the caller's structures. Its header document
            // becomes the input, and the structure's own manage type is passed on.
            if (StringUtils.isNotEmpty(callHDLogicBlock.getHdStructureName())) {
                LogicBlockHDStructure tempHDStruct = lb.getHdStructures().getHdStructure(callHDLogicBlock.getHdStructureName());
                lb.getNwContext().getLBContext().getSharedHDStructureMap().addHdStructure(tempHDStruct);
                populateAdditionalMappings(lb, callHDLogicBlock, tempHDStruct.getHeaderDoc(),
                        tempHDStruct.getHeaderTableSchemaName());
                lbInput.setInputRecordData(tempHDStruct.getHeaderDoc());
                lbInput.setHdStructureType(tempHDStruct.getHdStructureManageType());
                lbInput.setHdStructureUniqueId(tempHDStruct.getUniqueId());
            } else {
                // With no named structure, a temporary one is built from the header DSN document
                // and the detail temp table's documents. Its original header becomes the input,
                // and its type is sent as "TT".
                LogicBlockHDStructure tempHDStruct = new LogicBlockHDStructure(lb.getNwContext(), "calllb",
                        callHDLogicBlock.getLogicBlockTable(), callHDLogicBlock.getHeaderTable(),
                        callHDLogicBlock.getDetailTable(), lb.getDsnProvider().getDocumentDSN(
                                callHDLogicBlock.getHeaderSourceDocSourceName()).getDataDocument(),
                        lb.getTempTableProvider().getTempTable(callHDLogicBlock.getDetailSourceDocSourceName())
                                .getTempDocumentList());
                lb.getNwContext().getLBContext().getSharedHDStructureMap().addHdStructure(tempHDStruct);
                populateAdditionalMappings(lb, callHDLogicBlock, tempHDStruct.getOriginalHeaderDoc(),
                        callHDLogicBlock.getHeaderTable());
                lbInput.setInputRecordData(tempHDStruct.getOriginalHeaderDoc());
                lbInput.setHdStructureType("TT");
                lbInput.setHdStructureUniqueId(tempHDStruct.getUniqueId());
            }
        }
        // The child's UI hints are appended on the next line whether or not the child succeeded.
        LogicBlockOutput lbOutput = LogicBlockService.getService()
                .execute(lb.getNwContext(), lbInput.build(), lbsOptionsBuilder.build());
        lb.getUiHints().addAll(lbOutput.getUiHints());

        // If error then throw exception so that no data driver movement occurs
        if (!lbOutput.isSuccess() && contract.getAdoptAllMessages() && !isTestLB) {
            // Throwing here skips copying the output record into the target DSN.
            throw new LBFinishedWithErrorsException(lbOutput.getErrorMessages());
        }
        // The child's output record replaces the target DSN's data, including when the child
        // failed but the error was not thrown above.
        lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName()).setDataDoc(lbOutput.getOutputRecordData());

        // Add Data driver movement for NWATLB results.
        if (isTestLB) {
            // The result is keyed by DSN name. For example, with DSN "order" the entry is
            // {"order": {...output record...}}.
            Document primaryDriverResult = new Document();
            primaryDriverResult.put(contract.getDocSourceName(),
                    lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName()).getDataDocument());
            lb.getNWATLBRunResultPrimaryDriver().add(primaryDriverResult);
        }

        if (!contract.getAdoptAllMessages() && !isTestLB) {
            // With adoptAllMessages off, the child's messages are stored under the contract's
            // error list name rather than added to the caller's own list.
            lb.getLogicBlockMessageListProvider().putMessageList(contract.getErrorList(),
                    new LogicBlockErrorMessagesList(lbOutput.getErrorMessages()));
        } else {
            lb.getLogicBlockMessageListProvider().getMessageList("currentLB").addAll(lbOutput.getErrorMessages());
        }
    }

    /**
     * Chooses the child's current detail row. The value "receivedrow" (any case) forwards the
     * caller's current detail id; any other non-empty value is taken as a DSN name, whose
     * nwLBTempId is preferred over its nwId.
     */
    private static void setCurrentRow(final MetadataDrivenLogicBlock lb, final CallHDLogicBlock callHDLogicBlock,
                                      final LogicBlockServiceOptions.Builder lbsOptionsBuilder) throws NwException {
        if (StringUtils.isNotEmpty(callHDLogicBlock.getCurrentRow())) {
            if (StringUtils.equalsIgnoreCase(callHDLogicBlock.getCurrentRow(), "receivedrow")) {
                lbsOptionsBuilder.setCurrentRow(lb.getCurrentDetailId());
            } else {
                LogicBlockDSN currentRowDSN = lb.getDsnProvider().getDocumentDSN(callHDLogicBlock.getCurrentRow());
                if (currentRowDSN.getString("nwLBTempId") != null) {
                    lbsOptionsBuilder.setCurrentRow(currentRowDSN.getString("nwLBTempId"));
                } else {
                    lbsOptionsBuilder.setCurrentRow(currentRowDSN.getString("nwId"));
                }
            }
        }
    }

    /**
     * Each CDA mapping name is looked up as a DSN and paired with its table shape and data
     * document, then all pairs are mapped into targetDoc for targetTable. A null or empty mapping
     * list leaves targetDoc untouched.
     */
    private static void populateAdditionalMappings(final MetadataDrivenLogicBlock lb,
                                                   final CallLogicBlock contract, final Document targetDoc,
                                                   final String targetTable) throws NwException {
        if (contract.getCdaMappings() != null) {
            List<CCEMapping> mappings = new ArrayList<>();
            for (String mapping : contract.getCdaMappings()) {
                mappings.add(new CCEMapping(lb.getDsnProvider().getDSNTableShape(mapping),
                        lb.getDsnProvider().getDocumentDSN(mapping).getDataDocument()));
            }
            if (!mappings.isEmpty()) {
                CCEFieldMapper.mapCCEFields(lb.getNwContext(), mappings, targetDoc, targetTable);
            }
        }
    }

    /**
     * For the dynamic action, the name comes from evaluating a component at run time. Any
     * non-String value, null included, raises INVALID_DYNAMIC_LOGIC_BLOCK_NAME; every other action
     * uses the fixed contract name.
     */
    private static String getLogicBlockToCallName(final MetadataDrivenLogicBlock lb, final CallLogicBlock contract) throws NwException {
        if(LogicActionID.CallLogicBlockDynamicV2.equals(contract.getLogicActionID())){
            Object name = ExecutableAction.getComponent(lb, contract.getLogicBlockNameDynamic()).getValue();
            if(name instanceof String){
                return (String)name;
            }else{
                throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.INVALID_DYNAMIC_LOGIC_BLOCK_NAME);
            }
        }else{
            return contract.getLogicBlockName();
        }
    }

    /**
     * Evaluates one insert input, then writes the value into the given DSN according to the target
     * table.
     */
    private static void processLogicInsertInput(final MetadataDrivenLogicBlock lb, final String targetTable,
                                         final String targetDSN, LogicInsertInputs logicInsertInput) throws NwException {
        Object processedInput = LogicBlockRuntimeInputHelpers.processSingleInput(lb, logicInsertInput);
        LogicBlockRuntimeInputHelpers.inputAssignment(lb, targetTable, targetDSN, logicInsertInput, processedInput);
    }

}
