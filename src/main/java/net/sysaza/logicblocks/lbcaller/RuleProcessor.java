/*
 * Runs logic blocks on behalf of callers. invokeRule checks the input, loads the block's
 * generation and metadata, and applies security checks that change the context's access flags and
 * its "AllowMods", "AllowRead" and "SkipRestrictions" properties. A BACK block on a non-async
 * context is queued; any other block runs synchronously through callSyncBlock, which may open a
 * new transaction and NATE container. callSyncBlock runs before-specializations, then the block,
 * then after-specializations, each on a runner whose output record data becomes the next step's
 * input, and it commits on success or rolls back on failure. Root runners are polled so batch
 * progress is updated and overlong or terminated runs are cancelled, and invokeRule finally
 * restores the caller's security state.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockExecutor;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockResult;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockRunner;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.lbcaller.RuleProcessorException.ErrorCode;
import net.sysaza.logicblocks.specializations.SpecializationRelationship;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.SpecializationHeader;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwRunnable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The proxy used to invoke logic blocks
 */
public class RuleProcessor {
  
  /**
   * Name, store type and field types of the logic block table, exposed through the static getters
   * near the end of the class; Map.of makes the field map unmodifiable.
   */
  private static final String LB_TABLE_NAME = "LogicBlocks";
  private static final BdmType LB_TABLE_TYPE = BdmType.TENANTCORE;
  private static final Map.Entry<String, BdmType> LB_TABLE_ENTRY = Map.entry(LB_TABLE_NAME, LB_TABLE_TYPE);
  private static final Map<String, NwDataFieldType> LB_FIELD_TYPE_MAP = Map.of(
      "LogicBlock", NwDataFieldType.TEXT,
      "TableSchema", NwDataFieldType.TEXT,
      "Lifecycle", NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT,
      "nwNateId", NwDataFieldType.ID);

  /**
   * How long a root runner is waited on before each round of batch-progress, long-running and
   * termination checks.
   */
  private static final long LB_EXECUTE_MONITOR_INTERVAL = 5000; // 5 seconds
  /**
   * Default cap in milliseconds, set once by the static block; a context property under
   * MAX_LB_EXECUTE_TIME_KEY overrides it per context.
   */
  private static long LB_MAX_ALLOWED_EXECUTE_TIME;
  private static final String MAX_LB_EXECUTE_TIME_KEY = "maxLbExeTime";
  /**
   * Depth limit for nested new transactions: validateNewTransaction rejects a call once the call
   * stack already counts this many, so at most four can be open at once.
   */
  private static final int MAX_LB_NESTED_TXN = 4;

  static {
    // Test configurations get a shorter default limit, 20000 ms against 60000 ms elsewhere.
    if (ConfigProperties.getIsTest()) {
      LB_MAX_ALLOWED_EXECUTE_TIME = 20000; // 20 seconds
    } else {
      LB_MAX_ALLOWED_EXECUTE_TIME = 60000; // 1 min
    }
  }

  private RuleProcessor() {
    // disallow instantiation
  }

  /**
   * This method triggers the running of a logic block, completely configurable as to how it runs based
   * on the objects passed into it.
   *
   * @param nwContext
   *          the NwContext for the running session
   * @param input
   *          The logic block input containing record data and BDM name
   * @param options
   *          the LogicBlockServiceOptions representing how the logic block should run
   * @return A LogicBlockOutput
   * @throws NwException
   *           If there is an issue running the logic block
   */
  static @NonNull
  LogicBlockOutput invokeRule(@NonNull NwContext nwContext, @NonNull LogicBlockInput input,
      @NonNull LogicBlockServiceOptions options) throws NwException {
    // A schema name may be empty only when there is no record data; for example an empty schema
    // with an empty document passes, but an empty schema with any field throws
    // INVOCATION_MISSING_TABLE.
    String lbTableSchemaName = input.getInputRecordSchemaName();
    if (StringUtils.isEmpty(lbTableSchemaName) && !input.getInputRecordData().isEmpty()) {
      throw new RuleProcessorException(ErrorCode.INVOCATION_MISSING_TABLE);
    }
    // A null block name skips the whole body and falls through to the INVOCATION_MISSING_NAME
    // exception at the end.
    if (options.getLbName() != null) {
      String logicBlockName = options.getLbName();
      
      long priorMax = 0;
      // Only the outermost call in a test configuration snapshots the max execution time, so the
      // finally block can restore it after the block has changed it; nested calls leave priorMax
      // at 0 and never use it.
      if (ConfigProperties.getIsTest() && nwContext.getLBContext().getLogicBlockCallStack().isEmpty()) {
        priorMax = getMaximumLogicBlockExecutionTime(nwContext);
      }
      
      LogicBlockGeneration lbGen = LogicBlockGenerationSupplier.getLogicBlockGeneration(nwContext, lbTableSchemaName, logicBlockName);
      MetadataSourcedFields logicBlock = LogicBlockGenerationSupplier.getMetadataSourcedFields(nwContext, logicBlockName, lbGen);
      // Snapshot of the caller's security state before processBlockSecurity changes it; unset
      // properties read as AllowMods true, AllowRead true, SkipRestrictions false.
      boolean fullAccessRead = nwContext.getFullAccessRead();
      boolean fullAccessUpdate = nwContext.getFullAccessUpdate();
      boolean allowMods = nwContext.getProperty(Boolean.class, "AllowMods", true);
      boolean allowRead = nwContext.getProperty(Boolean.class, "AllowRead", true);
      boolean skipRestrictions = nwContext.getProperty(Boolean.class, "SkipRestrictions", false);

      LogicBlockOutput lbOutput = null;
      boolean familyPushed = false;

      try {
        // Security runs before the family push, so the cross-family check compares the block's
        // family with the caller's family, not with its own.
        processBlockSecurity(nwContext, lbGen, logicBlock, options.isInternalCall(), options.isTestHarness(),
            options.isEnforceDataTransform());
        // The flag keeps the pop paired with the push: if processBlockSecurity throws, nothing was
        // pushed and nothing is popped.
        nwContext.pushFamily(logicBlock.getFamily());
        familyPushed = true;
        // A BACK block on a non-async context is queued, and the caller receives a copy of its
        // input data with the job id added under znwAsyncJobsId; on an async context the same
        // block runs synchronously.
        if (logicBlock.getBlockType() == LogicBlockType.BACK && !nwContext.isAsync()) {
          String asyncJobId = LogicBlockService.getService().queueAsync(nwContext, input, options);
          lbOutput = new LogicBlockOutputDefault.Builder()
              .setOutputRecordData(new Document(input.getInputRecordData()))
              .build();
          lbOutput.getOutputRecordData().put("znwAsyncJobsId", asyncJobId);
        } else {
          lbOutput = callSyncBlock(nwContext, lbGen, logicBlock, options, input);
        }
      } finally {
        if (familyPushed) {
          nwContext.popFamily();
        }
        // Internal calls never change these four values in processBlockSecurity, so only external
        // calls restore them; SkipRestrictions is set on both paths and is restored every time.
        if (!options.isInternalCall()) {
          nwContext.setFullAccessRead(fullAccessRead);
          nwContext.setFullAccessUpdate(fullAccessUpdate);
          nwContext.setProperty("AllowMods", allowMods);
          nwContext.setProperty("AllowRead", allowRead);
        }
        nwContext.setProperty("SkipRestrictions", skipRestrictions);

        // after the block completes, permissions could have changed that affect data the lbOutput points to.
        // With the prior permissions restored, security is enforced on the output to remove rows outside
        // the caller's scope in addition to the LB's own scoping of rows.
        if (lbOutput instanceof MutableLogicBlockOutput) {
          ((MutableLogicBlockOutput) lbOutput).enforceSecurity(nwContext, logicBlock.getTableSchema());
        } else if (lbOutput != null) {
          // Reached only for an output type other than MutableLogicBlockOutput, which cannot be
          // filtered, so the gap is logged instead.
          String outputClassName = lbOutput.getClass().getSimpleName();
          NwServerLogger.warning(() -> "Permissions changed after logic block " + logicBlockName
              + " finished running but security could not be enforced because RuleProcessor could not mutate the "
              + "output object. The output object was a(n) " + outputClassName + ". Please bring this to the attention "
              + "of the Logic Blocks team because it represents a potential security lapse.");
        }

        // Pairs with the snapshot at the start: the outermost test call puts back the max
        // execution time the block may have changed.
        if (ConfigProperties.getIsTest() && nwContext.getLBContext().getLogicBlockCallStack().isEmpty()) {
          setMaximumLogicBlockExecutionTime(nwContext, priorMax);
        }
      }
      return lbOutput;
    }
    throw new RuleProcessorException(ErrorCode.INVOCATION_MISSING_NAME);
  }

  /**
   * Checks run in a fixed order and the first failure throws: cross-family private call, TEST
   * block, CONV block under data-transform enforcement, then direct specialization; only after all
   * pass are context properties set.
   */
  private static void processBlockSecurity(NwContext nwContext, LogicBlockGeneration lbDeploy, MetadataSourcedFields logicBlock,
      boolean internalCall, boolean isTestHarness, boolean enforceDataTransform) {

    // Private blocks may not be called from another family, unless running in the test harness.
    if (!logicBlock.isPublic() && !isTestHarness && !StringUtils.equals(nwContext.getCurrentFamily(), logicBlock.getFamily())
        && !StringUtils.isEmpty(nwContext.getCurrentFamily())) {
      // An empty current family, as at the top of a call chain, lets a private block through this
      // check.
      throw new RuleProcessorException(ErrorCode.INVALID_CROSS_CALL, lbDeploy.getRuleName());
    }

    // Flat check for attempt to invoke TEST
    if (!isTestHarness && logicBlock.getBlockType() == LogicBlockType.TEST) {
      // TEST blocks run only from the test harness, whatever their family or visibility.
      throw new RuleProcessorException(ErrorCode.INVOCATION_TEST_LB, lbDeploy.getRuleName());
    }

    // CONV blocks are refused only when the options ask for data-transform enforcement.
    if (enforceDataTransform && logicBlock.getBlockType() == LogicBlockType.CONV) {
      throw new RuleProcessorException(ErrorCode.INVOCATION_DATA_TRANSFORM, lbDeploy.getRuleName());
    }

    // Flat check for attempt to invoke Specialization
    if (logicBlock.isSpecialization()) {
      // Specializations run only through callSpecializations, attached to their parent block,
      // never on their own.
      throw new RuleProcessorException(ErrorCode.SPECIALIZATION_DIRECT_INVOCATION, lbDeploy.getRuleName());
    }

    // set SkipRestrictions which determine whether field infos can be used in queries, etc.
    nwContext.setProperty("SkipRestrictions", logicBlock.getBlockType() == LogicBlockType.TEST);

    // If this is not an internal call, execute the requirements for private and secured blocks
    if (!internalCall) {
      // External calls take the block's own modify and read permissions, which
      // processBlockSecurityInternalCall later tests when this block calls others.
      nwContext.setProperty("AllowMods", logicBlock.isAllowMods());
      nwContext.setProperty("AllowRead", logicBlock.isAllowRead());
      // An external call to a private block is allowed only in a dev zone and only when the family
      // does not start with "Next", compared without regard to case.
      if (!logicBlock.isPublic() && (!nwContext.getZoneData().getDevZone(nwContext)
          || StringUtils.startsWithIgnoreCase(logicBlock.getFamily(), "Next"))) {
        throw new RuleProcessorException(ErrorCode.INVALID_INVOCATION_OF_PRIVATE_LB, lbDeploy.getRuleName());
      }
      // Authorization is needed unless all security is skipped or a workflow auto handler is
      // running, and then only for secured blocks outside a dev zone or for force-secured blocks
      // anywhere.
      if (!nwContext.shouldSkipAllSecurity() && !nwContext.isWorkflowAutoHandler()
          && (((!nwContext.getZoneData().getDevZone(nwContext) && logicBlock.isSecured()) || logicBlock.isForceSecured()))) {
        // A null access document means the role may not run the block.
        Document logicBlockAccessInfoDoc = nwContext.getPermRole().authorizeLogicBlockExecution(lbDeploy.getRuleName(), logicBlock.getSecurityGroup());
        if (logicBlockAccessInfoDoc == null) {
          throw new RuleProcessorException(ErrorCode.NOT_AUTHORIZED, lbDeploy.getRuleName());
        }
        // Row and update access come from the access document and default to false when a key is
        // absent; invokeRule restores the caller's values afterwards.
        nwContext.setFullAccessRead(logicBlockAccessInfoDoc.getBoolean("SkipRowSecurity", false));
        nwContext.setFullAccessUpdate(logicBlockAccessInfoDoc.getBoolean("FullUpdateAccess", false));
      }
    } else {
      // Internal calls keep the caller's AllowMods and AllowRead and are checked against them.
      processBlockSecurityInternalCall(nwContext, logicBlock);
    }
  }

  /**
   * Only public blocks are checked; a public block that allows modification is refused when the
   * caller disallows modification. Because of the else-if, the read check runs only when the
   * modify check passes, so each call raises at most one error.
   */
  private static void processBlockSecurityInternalCall(@NonNull NwContext nwContext, @NonNull MetadataSourcedFields logicBlock) {
    if (logicBlock.isPublic()) {
      if (!nwContext.getProperty(Boolean.class, "AllowMods", true) && logicBlock.isAllowMods()) {
        throw new RuleProcessorException(ErrorCode.CANNOT_MODIFY, logicBlock.getName());
      } else if (!nwContext.getProperty(Boolean.class, "AllowRead", true) && logicBlock.isAllowRead()) {
        throw new RuleProcessorException(ErrorCode.CANNOT_READ, logicBlock.getName());
      }
    }
  }

  private static @NonNull LogicBlockOutput callSyncBlock(NwContext nwContext, LogicBlockGeneration lbDeploy,
                                                         MetadataSourcedFields logicBlock, LogicBlockServiceOptions options, LogicBlockInput input)
      throws NwException {
    // Placeholder output, so the finally block always has an output to inspect even when an
    // exception escapes before the block runs.
    LogicBlockOutput lbOutput = new LogicBlockDidntRunOutput();
    // Use a one element array so that we can reassign it as needed in the lambda functions.
    NwContext[] lbNwCtx = new NwContext[]{nwContext};
    boolean newTxnStarted = false;
    boolean newNateContainer = false;

    try {
      // A new transaction is opened when either the block's metadata or the caller's options
      // require one.
      boolean callInNewTxn = options.isRequireNewTransaction();

      // Check if we need to start a new Txn for this LB
      if (logicBlock.getRequireNewTxn() || callInNewTxn) {
        validateNewTransaction(nwContext, logicBlock);
        // The count rises only after validation passes, and newTxnStarted is set right after it,
        // so the decrement in the finally block pairs with exactly this increment.
        nwContext.getLBContext().getLogicBlockCallStack().incrementNewTxnCount();
        NwServerLogger.trace(() -> String.format("Starting a new transaction to run logic block %s",lbDeploy.getRuleName()));

        newTxnStarted = true;
        // If cloning fails, lbNwCtx[0] still holds the caller's context, so the finally block
        // decrements the count but skips rollback and close.
        RuleProcessor.runAndWrapException(() -> lbNwCtx[0] = nwContext.cloneForNewTxn(),
            RuleProcessorException.ErrorCode.TRANSACTION_CREATION);

        // Create a new NATE Container only if there is one in the nwContext being used to start a new Txn
        if (nwContext.hasNateContainer()) {
          RuleProcessor.runAndWrapException(() -> NateService.getService().createContainer(lbNwCtx[0]),
              RuleProcessorException.ErrorCode.CONTAINER_CREATION);
          newNateContainer = true;
        }
      }

      // A block that needs a NATE container gets its own whenever the context it will run on has
      // none, with or without a new transaction.
      if (logicBlock.getUseNATEContainer() && !lbNwCtx[0].hasNateContainer()) {
        RuleProcessor.runAndWrapException(() -> NateService.getService().createContainer(lbNwCtx[0]),
            RuleProcessorException.ErrorCode.CONTAINER_CREATION);
        newNateContainer = true;
      }

      // Set whether the lb is allowed to send system calls
      nwContext.setAllowSystemCallOut(lbDeploy.getAllowsSystemCallOut());

      // The input is wrapped in a mutable copy so each specialization and the main block can
      // replace its record data with the previous step's output.
      final CallContext callContext = new CallContext(lbNwCtx[0], newTxnStarted, new MutableLogicBlockInput(input), options);
      lbOutput = callLogicBlockAndSpecializations(nwContext, lbDeploy, callContext);

      if (!lbOutput.isSuccess()) {
        logErrors(lbOutput.getErrorMessages(), lbDeploy);
      } else {
        // Batch execution detail is completed only for a successful run; failures are only logged.
        AsyncLogicBlockBatchService.completeBatchResultExecutionDetail(nwContext);
      }
      
      // The NATE container is committed before the transaction; commit errors are attached to the
      // output rather than thrown, and clearing the flag keeps the finally block from detaching an
      // already committed container.
      if (lbOutput.isSuccess() && newNateContainer) {
        NwServerLogger.trace(() -> String.format("Committing NATE container for %s",lbDeploy.getRuleName()));
        runAndAttachExceptionToOutput(() -> NateService.getService().getContainer(lbNwCtx[0])
            .commitContainerAndDetach(lbNwCtx[0]), lbNwCtx[0],lbOutput);
        newNateContainer = false;
      }

      if (lbOutput.isSuccess() && newTxnStarted) {
        NwServerLogger.trace(() -> String.format("Committing logic block transaction for %s",lbDeploy.getRuleName()));
        runAndAttachExceptionToOutput(lbNwCtx[0]::commit, lbNwCtx[0], lbOutput);
      }

    } catch (InterruptedException e) {
      // The interrupt flag is set again before the exception is rethrown, so code further up can
      // still see the thread was interrupted.
      Thread.currentThread().interrupt();
      NwServerLogger.error(() -> "Error while running " + "Logic Block. Interrupted with: " + e.getMessage());
      throw new RuleProcessorException(e, ErrorCode.LOGIC_BLOCK_INTERRUPTED);
    } finally {
      // Cleanup on failure detaches a container this call created and rolls back only a
      // transaction on a cloned context, never the caller's own.
      if (!lbOutput.isSuccess()) {
        if (newNateContainer) {
          runAndAttachExceptionToOutput(() -> NateService.getService().detachContainerFromContext(lbNwCtx[0]),
              lbNwCtx[0], lbOutput);
        }
        if (newTxnStarted && lbNwCtx[0] != nwContext) {
          NwServerLogger.trace(() -> String.format("Rolling back logic block transaction for %s",lbDeploy.getRuleName()));
          runAndAttachExceptionToOutput(() -> lbNwCtx[0].rollback(""), lbNwCtx[0], lbOutput);
        }
      }

      // The count is decremented and the clone closed on every exit once a new transaction was
      // marked started; close errors also land on the output rather than being thrown.
      if (newTxnStarted) {
        lbNwCtx[0].getLBContext().getLogicBlockCallStack().decrementNewTxnCount();
        if (lbNwCtx[0] != nwContext) {
          runAndAttachExceptionToOutput(lbNwCtx[0]::close, lbNwCtx[0], lbOutput);
        }
      }
    }
    return lbOutput;
  }

  private static @NonNull LogicBlockOutput callLogicBlockAndSpecializations(NwContext nwContext,
      LogicBlockGeneration lbDeploy, final CallContext callContext) throws InterruptedException, NwException {

    // Shuffling leaves the order among before-specializations, and among after-specializations,
    // undefined; no step may depend on running first.
    List<SpecializationRelationship> specializations = getRelevantSpecializations(nwContext, lbDeploy, callContext.lbInput());
    // Randomize the order.
    Collections.shuffle(specializations);
    // Passing null means a null result comes back when no before-specialization ran.
    LogicBlockResult lbResult = callSpecializations(nwContext, callContext, specializations, true, null);

    // The main block runs when no before-specialization ran or the last one succeeded; for
    // example, with before A and after B, A gets the input, the block gets A's output, B gets the
    // block's output, and B's output is returned.
    if (lbResult == null || (!lbResult.isException() && lbResult.getOutput().isSuccess())) {
      // Map next block's input to prior block's output
      if (lbResult != null) {
        callContext.lbInput().setInputRecordData(lbResult.getOutput().getOutputRecordData());
      }
      lbResult = launchAndMonitorRunnerThread(nwContext, lbDeploy, callContext);
    }

    // After-specializations run only when the main block succeeded; a failed
    // before-specialization's result skips both and is returned as is.
    if (!lbResult.isException() && lbResult.getOutput().isSuccess()) {
      lbResult = callSpecializations(nwContext, callContext, specializations, false, lbResult);
    }

    // Exceptions are rethrown rather than returned, so callSyncBlock's finally block sees the
    // placeholder output and performs its failure cleanup.
    if (lbResult.isException()) {
      NwException ex = lbResult.getException();
      NwServerLogger.trace(
          () -> "Logic block " + lbDeploy.getRuleName() + " ended in an exception: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
      throw ex;
    }

    return lbResult.getOutput();
  }

  private static @NonNull LogicBlockResult launchAndMonitorRunnerThread(NwContext nwContext, LogicBlockGeneration lbDeploy, final CallContext callContext)
      throws InterruptedException {
    NwServerLogger.trace(() -> "Calling LB: " + lbDeploy.getRuleName() + " Zone: " + lbDeploy.getZone() + " Lifecycle: " + lbDeploy.getLifecycle()
        + " nwId: " + lbDeploy.getNwId() + " GenStamp: " + lbDeploy.getGenDate());

    LogicBlockBase.LogicBlockBuilder logicBlockBuilder;
    // Hand-thrown blocks get a plain builder; metadata-driven blocks also take the run mode, block
    // mode and BDM name from the options and metadata.
    if (lbDeploy.getMetadataSourcedFields().isHandThrown()) {
      logicBlockBuilder = new LogicBlockBase.LogicBlockBuilder(lbDeploy.getRuleClass());
    } else {
      logicBlockBuilder = new MetadataDrivenLogicBlock.MetadataDrivenLogicBlockBuilder(lbDeploy.getRuleClass())
          .setRunTimeExecutionMode(callContext.lbServiceOptions().getRunTimeExecutionMode()).setLogicBlockMode(callContext.lbServiceOptions().getLbMode())
          .setBdmName(lbDeploy.getMetadataSourcedFields().getTableSchema());
    }

    // The payload is built from the current input, which by now may hold record data from an
    // earlier specialization.
    final LogicBlockBase lbInstance = logicBlockBuilder.setNwContext(callContext.lbNwCtx())
        .setName(lbDeploy.getRuleName()).setPayload(callContext.lbServiceOptions().buildLBPayloadDoc(callContext.lbInput()))
        .setLifecycle(lbDeploy.getLifecycle()).setTenantStripe(lbDeploy.getTenant())
        .setCurrentDetailId(callContext.lbServiceOptions().getCurrentRow()).build();

    LogicBlockRunner lbRunner = LogicBlockExecutor.submit(callContext.lbNwCtx(), lbInstance, callContext.lbInput(),
        callContext.newTransactionStarted());

    LogicBlockResult lbResult = null;
    // Only root runners are polled with a timeout; nested runners wait without a limit, leaving
    // monitoring to the root.
    if (lbRunner.isRootLogicBlock()) {
      while (lbResult == null) {
        try {
          lbResult = lbRunner.get(LB_EXECUTE_MONITOR_INTERVAL, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          // The counter is scaled by ten before it reaches the batch service, so the third timeout
          // passes 30.
          long interruptCounter = lbRunner.incrementInterruptCounter();
          AsyncLogicBlockBatchService.updateBatchResultExecutionDetail(nwContext, (interruptCounter * 10L));
          // Elapsed-time cancellation needs the context to ask for it and the runner to be started
          // and not yet done; otherwise only user termination is checked.
          if (nwContext.getCancelLongRunningLb() && (lbRunner.isStarted() && !lbRunner.isDone())) {
            checkLongRunning(nwContext, lbRunner, lbInstance);
          } else {
            checkTermination(lbRunner, nwContext, lbInstance);
          }
        }
      }
    } else {
      lbResult = lbRunner.get();
    }
    return lbResult;
  }

  /**
   * Rejects a new transaction for a block whose BDM cannot be built, is header/detail, or would
   * exceed the nesting cap.
   */
  private static void validateNewTransaction(NwContext nwContext, MetadataSourcedFields logicBlock) {
    BdmProcessor bdm;

    try {
      bdm = BdmProcessor.createBdmProcessor(nwContext, logicBlock.getTableSchema());
    } catch (NwException e) {
      throw new RuleProcessorException(e, RuleProcessorException.ErrorCode.FAILURE_TO_CREATE_BDM,
          logicBlock.getTableSchema());
    }

    // Logic blocks on header/detail tables cannot run in a separate transaction.
    if (bdm.getHeaderDetail()) {
      throw new RuleProcessorException(RuleProcessorException.ErrorCode.HD_SEPARATE_TRANS);
    }

    // For example, a count of 3 passes and the caller raises it to 4; the next nested request sees
    // 4 and is refused.
    if (nwContext.getLBContext().getLogicBlockCallStack().getNumNewTxn() >= MAX_LB_NESTED_TXN) {
      throw new RuleProcessorException(RuleProcessorException.ErrorCode.TRANSACTION_EXEEDS_MAX,
          logicBlock.getName(), String.valueOf(MAX_LB_NESTED_TXN));
    }
  }

  /**
   * Joins every error message, each followed by CRLF, into one trace entry; an empty list logs
   * only the heading text.
   */
  private static void logErrors(List<FormattedErrorMessage> errorWarningList,
                                LogicBlockGeneration lbDeploy) {
    NwServerLogger.trace(() -> "Done logic block - Failed Errors: " + lbDeploy.getRuleName());

    StringBuilder errMsg = new StringBuilder("Logic Block: ").append(lbDeploy.getRuleName())
        .append(" is successful, however the method returned an error(s): ");

    for (FormattedErrorMessage errorWarningDoc : errorWarningList) {
      errMsg.append(errorWarningDoc.getErrorMessage()).append("\r\n");
    }
    NwServerLogger.trace(errMsg::toString);
  }

  /**
   * Run a throwing runnable and detect exceptions. If caught, wrap the exception in the given
   * enum type and throw it.
   *
   * @param runner
   *          A Throwing NwRunnable that is to be handled
   * @param wrappingException
   *          the exception to wrap and throw if runner throws.
   * @param args
   *          Arguments to format into the error message defined by wrappingException
   */
  private static void runAndWrapException(NwRunnable runner, RuleProcessorException.ErrorCode wrappingException,
      String... args) {
    // Only NwException is wrapped, with the original kept as cause and the args fed to the error
    // message; other exceptions pass through unchanged.
    try {
      runner.run();
    } catch (NwException e) {
      throw new RuleProcessorException(e, wrappingException, args);
    }
  }

  /**
   * Run a throwing runnable and detect exceptions. If caught, convert it to LBMessage objects
   * and attach them to the given output.
   *
   * @param runner
   *          A Throwing NwRunnable that is to be handled
   * @param nwContext
   *          current nwContext for locale
   * @param output
   *          Logic block output, messages will be attached in event of exception thrown
   */
  private static void runAndAttachExceptionToOutput(NwRunnable runner, NwContext nwContext, LogicBlockOutput output) {
    // Turns an NwException into error messages on the output instead of throwing, so later commit,
    // rollback and close steps still run.
    try {
      runner.run();
    } catch (NwException e) {
      attachExceptionToOutputMessages(nwContext, e, output);
    }
  }

  /**
   * Messages are dropped when the output is not mutable, as nothing can be added to it.
   */
  private static void attachExceptionToOutputMessages(NwContext nwContext, NwException e, LogicBlockOutput output) {
    // we should always get a mutable logic block output, but check in case there is some corner case we didn't know about here
    if (output instanceof MutableLogicBlockOutput) {
      ((MutableLogicBlockOutput) output).addAllErrorMessages(LBMessageHelpers.convertExceptionToLBMessages(nwContext, e));
    }
  }

  // Cancel the runner if the user has terminated the job.
  private static void checkTermination(LogicBlockRunner lbRunner, NwContext nwContext, LogicBlockBase lbInstance) {
    try {
      // The run counts as terminated when the batch job is marked terminated or the "Debugging"
      // progress update returns false.
      if (AsyncLogicBlockBatchService.isBatchJobTerminated(nwContext)
          || !AutomatedTestBatchService.updateBatchProgressFromContext(nwContext, "Debugging")) {
        NwServerLogger.info(() -> String.format("Logic block %s terminated by user request, canceling.", lbInstance.getName()));
        //Interrupt/Cancel the stuck thread.
        lbRunner.cancel(true);
      }
    } catch (Exception ex) {
      // anything here is unexpected but we don't want to take down the LB processing
      NwServerLogger.error(() -> "Unknown error checking for background job termination - cancelling run", ex);
      // Any error during the check also cancels the run, rather than letting it continue
      // unwatched.
      lbRunner.cancel(true);
    }
  }

  private static void checkLongRunning(NwContext nwContext, LogicBlockRunner lbRunner, LogicBlockBase lbInstance) {
    // Cancel the logic block if it has been running longer than the maximum allowed execution time.
    long startTime = lbRunner.getStartTime();
    // Elapsed time is measured from the runner's own start time; for example start 10000 and now
    // 75000 give 65000, which meets the 60000 default and cancels.
    long elapsedTime = System.currentTimeMillis() - startTime;
    // The per-context property, when set, overrides the static default.
    long maxExeTime = nwContext.getProperty(Long.class, MAX_LB_EXECUTE_TIME_KEY, LB_MAX_ALLOWED_EXECUTE_TIME);
    if (elapsedTime >= maxExeTime) {
      NwServerLogger.warning(() -> String.format("Logic block %s has been running for %d milliseconds, canceling.",
          lbInstance.getName(), elapsedTime));
      lbRunner.cancel(true);
    } else {
      NwServerLogger.debug(() -> String.format("Logic block %s has been running for %d milliseconds.",
          lbInstance.getName(), elapsedTime));
    }
  }

  /**
   * Runs only the specializations matching the phase, each resolved against the input's schema and
   * fed the previous result's output data; the first exception or failure stops the loop, and with
   * no match the incoming lbResult comes back unchanged.
   */
  private static LogicBlockResult callSpecializations(NwContext nwContext, final CallContext callContext, 
      List<SpecializationRelationship> specializations, boolean before, LogicBlockResult lbResult) throws InterruptedException {
    
    String tableProvided = callContext.lbInput().getInputRecordSchemaName();
    for (SpecializationRelationship specialization : specializations) {
      if ((specialization.isBefore() && before) || (specialization.isAfter() && !before)) {
        LogicBlockGeneration lbDeploy = LogicBlockGenerationSupplier.getLogicBlockGeneration(nwContext, tableProvided,
            specialization.getSpecialization());
        if (lbResult != null) {
          callContext.lbInput().setInputRecordData(lbResult.getOutput().getOutputRecordData());
        }
        lbResult = launchAndMonitorRunnerThread(nwContext, lbDeploy, callContext);
        if (lbResult.isException() || !lbResult.getOutput().isSuccess()) {
          break;
        }
      }
    }
    return lbResult;
  }

  public static List<SpecializationRelationship> getRelevantSpecializations(@NonNull NwContext nwContext,
      @NonNull LogicBlockGeneration lbDeploy, @NonNull LogicBlockInput lbInput) throws NwException {

    // Relationships are read from the cache by the block name and then narrowed to families active
    // for this tenant and zone.
    Set<SpecializationRelationship> specializations = SpecializationRelationship.getRelationshipsFromCache(nwContext,
        lbDeploy.getRuleName());

    // Document.getString returns null when the field is missing, so a record without
    // AlphabeticCountryCode passes null to the localization lookup.
    String countryCode = lbInput.getInputRecordData().getString("AlphabeticCountryCode");
    Set<String> families = new HashSet<>();
    SpecializationHeader specHeader = SpecializationService.getInstance().getByTenantAndZone(nwContext);
    specHeader.getDefaultAndActiveSolutions(nwContext)
        .forEach(s -> families.addAll(s.getSolutionFamilies()));
    specHeader.getActiveLocalizations(nwContext, countryCode)
        .forEach(l -> families.addAll(l.getLocalizationFamilies()));

    // Only relationships whose family is in the combined set are kept; an empty set yields an
    // empty list and no specializations run.
    return specializations.stream()
        .filter(s -> families.contains(s.getFamily()))
        .collect(Collectors.toList());
  }

  /**
   * Carries one run's context, which may be the clone, plus the mutable input and options shared
   * by every step in the chain.
   */
  private record CallContext(@NonNull NwContext lbNwCtx, boolean newTransactionStarted,
      @NonNull MutableLogicBlockInput lbInput, @NonNull LogicBlockServiceOptions lbServiceOptions) {
  }

  public static BdmType getLbTableType() {
    return LB_TABLE_TYPE;
  }

  public static Map.Entry<String, BdmType> getLbTableEntry() {
    return LB_TABLE_ENTRY;
  }

  public static Map<String, NwDataFieldType> getLbFieldTypeMap() {
    return LB_FIELD_TYPE_MAP;
  }

  /**
   * Set the maximum allowed execution time of a logic block, in milliseconds.
   *
   * @param ctx the current NwContext
   * @param maxTime the maximum allowed logic block execution time
   */
  public static void setMaximumLogicBlockExecutionTime(NwPropertyContext ctx, long maxTime) {
    // Stored as a context property, which checkLongRunning reads and the outermost test call in
    // invokeRule restores.
    ctx.setProperty(MAX_LB_EXECUTE_TIME_KEY, maxTime);
  }
  
  public static long getMaximumLogicBlockExecutionTime(NwPropertyContext ctx) {
    // Falls back to the static default when the property is unset.
    return ctx.getProperty(Long.class, MAX_LB_EXECUTE_TIME_KEY, LB_MAX_ALLOWED_EXECUTE_TIME);
  }
  
  public static void clearMaximumLogicBlockExecutionTime(NwPropertyContext ctx) {
    // Removing the property brings the static default back into force for later checks.
    ctx.removeProperty(MAX_LB_EXECUTE_TIME_KEY);
  }
}
