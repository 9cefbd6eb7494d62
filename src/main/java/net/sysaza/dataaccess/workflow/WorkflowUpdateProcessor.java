/*
 * Moves one transaction record's workflow instance from its current state to a requested state,
 * then updates everything tied to that move. The Builder checks its inputs and resolves a
 * BdmProcessor for the table. processUpdate then reads the record, picks a transition and lets at
 * most one kind of condition redirect it. It handles approvals and stores an instance record,
 * emits cube events, and writes the new instance to the transaction and, for header/detail tables,
 * its details. Last, it runs post-run logic blocks and orchestration and deletes instance records
 * left in other states. preUpdateRecord and requestingApprovalUserId are filled on the first
 * processUpdate call and kept for later calls on the same object.
 */
package net.sysaza.dataaccess.workflow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sysaza.cubes.CubeEventGenerator;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.workflow.WorkflowNwException.ErrorCodeWorkflowNw;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException.ErrorCodeRuntime;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalProcessor;
import net.sysaza.dataaccess.workflow.conditions.WorkflowDecisionConditionProcessor;
import net.sysaza.dataaccess.workflow.conditions.WorkflowLBConditionProcessor;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowOrchestrationProcessor;
import net.sysaza.dataaccess.workflow.transitions.WorkflowDetailPostRunLB;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowUpdateProcessor {

	/**
	 * Collects the inputs for a processor. The five required setters reject empty or null values
	 * at once; the remaining setters accept anything.
	 */
	public static class Builder {
		private String table;
		private String transactionNwId;
		private NwContext nwCtx;
		private NwDbConnection connect;
		private WorkflowTriggerType triggerType;
		private String requestingApprovalUserId;
		private Document preUpdateRecord;
		/**
		 * Defaults to true, so cube events are emitted unless the caller turns them off.
		 */
		private boolean generateCubeEvents = true;

		public Builder setTransactionTable(String inTable) throws NwException {
			if (StringUtils.isEmpty(inTable)) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_TABLE_EMPTY);
			}
			this.table = inTable;
			return this;
		}

		// inTransactionNwId can be nwHeaderId or nwRecordId
		public Builder setTransactionNwId(String inTransactionNwId) throws NwException {
			if (StringUtils.isEmpty(inTransactionNwId)) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_TRANSACTION_NWID_EMPTY);
			}
			this.transactionNwId = inTransactionNwId;
			return this;
		}

		public Builder setNwContext(NwContext inNwCtx) throws NwException {
			if (inNwCtx == null) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_NWCTX_NULL);
			}
			this.nwCtx = inNwCtx;

			return this;
		}

		public Builder setNwDbConnection(NwDbConnection inConnect) throws NwException {
			if (inConnect == null) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_CONN_NULL);
			}
			this.connect = inConnect;
			return this;
		}

		public Builder setTriggerType(WorkflowTriggerType inTriggerType) throws NwException {
			if (inTriggerType == null) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_TRIGGER_TYPE_EMPTY);
			}
			this.triggerType = inTriggerType;
			return this;
		}

		/**
		 * Overrides requesting user for approvals, for when the workflow trigger user
		 * differs from the user that should be used in requesting approvals.
		 */
		public Builder setRequestingApprovalUserId(String inRequestingApprovalUserId) {
			this.requestingApprovalUserId = inRequestingApprovalUserId;
			return this;
		}

		public Builder setPreUpdateRecord(Document preUpdateRecord) {
			this.preUpdateRecord = preUpdateRecord;
			return this;
		}

		public Builder setGenerateCubeEvents(boolean generateCubeEvents) {
			this.generateCubeEvents = generateCubeEvents;
			return this;
		}

		// Creates WorkflowUpdateProcessor
		public WorkflowUpdateProcessor build() throws NwException {

			// Checked again here because a setter that is never called leaves its field null
			// without throwing.
			if (StringUtils.isEmpty(this.table) || StringUtils.isEmpty(this.transactionNwId) || this.nwCtx == null
					|| this.connect == null || this.triggerType == null) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_MISSING_INFO);
			}

			// The BdmProcessor supplies the table type used when inserting the instance record,
			// and the detail schema list used for header/detail updates.
			BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.table);
			if (bdm == null) {
				throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_ERROR_CREATING_BDM);
			}

			// The constructor does not take the snapshot or the cube-event flag, so they are
			// applied through the instance setters after construction.
			return new WorkflowUpdateProcessor(this.nwCtx, bdm, this.table, this.transactionNwId, this.connect,
					this.triggerType, this.requestingApprovalUserId).setPreUpdateRecord(this.preUpdateRecord)
							.setGenerateCubeEvents(this.generateCubeEvents);
		}
	}

	private final String table;
	private final String transactionNwId;
	private final NwContext nwCtx;
	private final BdmProcessor bdm;
	private final NwDbConnection connect;
	private final WorkflowTriggerType triggerType;
	/**
	 * Not final: processUpdate fills it from the triggering user when it is empty, and that value
	 * stays for later calls on this object.
	 */
	private String requestingApprovalUserId;
	/**
	 * Snapshot of the record before the update, passed to cube events as the original data. Taken
	 * on the first processUpdate call when null, and not refreshed on later calls.
	 */
	private Document preUpdateRecord;
	private boolean generateCubeEvents = true;

	public String getTransactionNwId() {
		return this.transactionNwId;
	}

	public String getTable() {
		return this.table;
	}

	private WorkflowUpdateProcessor(NwContext inNwCtx, BdmProcessor inBdm, String inTable, String inTransactionNwId,
			NwDbConnection inConnect, WorkflowTriggerType inTriggerType, String inRequestingApprovalUserId) {
		this.nwCtx = inNwCtx;
		this.table = inTable;
		this.transactionNwId = inTransactionNwId;
		this.bdm = inBdm;
		this.connect = inConnect;
		this.triggerType = inTriggerType;
		this.requestingApprovalUserId = inRequestingApprovalUserId;
	}

	public WorkflowUpdateProcessor setPreUpdateRecord(Document preUpdateRecord) {
		this.preUpdateRecord = preUpdateRecord;
		return this;
	}

	/**
	 * Private; only build() changes this flag.
	 */
	private WorkflowUpdateProcessor setGenerateCubeEvents(boolean generateCubeEvents) {
		this.generateCubeEvents = generateCubeEvents;
		return this;
	}

	/**
	 * Process workflow update on current workflow state.
	 * 
	 * @param toState     the workflow state to change to
	 * @param toStateType the workflow state type to change to
	 * @throws NwException
	 */
	public void processUpdate(@NonNull String toState, @NonNull String toStateType) throws NwException {
		// Delegates with no extra transition filter and no report execution id.
		this.processUpdate(toState, toStateType, null, null);
	}

	/**
	 * Process workflow update on current workflow state, supplying a report
	 * execution id.
	 * 
	 * @param toState           the workflow state to change to
	 * @param toStateType       the workflow state type to change to
	 * @param reportExecutionId
	 * @throws NwException
	 */
	public void processUpdate(@NonNull String toState, @NonNull String toStateType, @Nullable String reportExecutionId) throws NwException {
		this.processUpdate(toState, toStateType, null, reportExecutionId);
	}

	/**
	 * Process workflow update on current workflow state (with filter criteria to
	 * be applied before selecting transition).
	 * 
	 * @param toState             the workflow state to change to
	 * @param toStateType         the workflow state type to change to
	 * @param additionalCriteria  filter to be applied to the workflow transactions
	 *                            before selecting the workflow transition to use
	 * @throws NwException
	 */
	public void processUpdate(@NonNull String toState, @NonNull String toStateType, @Nullable Map<String, Object> additionalCriteria) throws NwException {
		this.processUpdate(toState, toStateType, additionalCriteria, null);
	}

	/**
	 * Process workflow update on current workflow state (with filter criteria to
	 * be applied before selecting transition).
	 * 
	 * @param toState             the workflow state to change to
	 * @param toStateType         the workflow state type to change to
	 * @param additionalCriteria  filter to be applied to the workflow transactions
	 *                            before selecting the workflow transition to use
	 * @param reportExecutionId
	 * @throws NwException
	 */
	public void processUpdate(@NonNull String toState, @NonNull String toStateType, @Nullable Map<String, Object> additionalCriteria, @Nullable String reportExecutionId) throws NwException {
		// The record is re-read from the database on every call, so state changed by earlier calls
		// is seen.
		Document currentRecord = WorkflowUtilities.getCurrentTransactionRecord(this.nwCtx, this.table,
				this.transactionNwId);

		if (this.preUpdateRecord == null) {
			// A JSON round trip gives a separate copy, so putting the new instance into
			// currentRecord later does not alter this snapshot.
			this.preUpdateRecord = Document.parse(currentRecord.toJson());
		}

		// Throws when the record is missing or has no current workflow state.
		ZnwWorkflowInstance currentZnwWorkflowInstance = this.getCurrentZnwWorkflowInstance(currentRecord, toState,
				toStateType);

		// Clears the error and effective-date values of the previous step; the effective-date
		// values are copied back from the new instance record further down.
		currentZnwWorkflowInstance.setErrorObject(null);
		currentZnwWorkflowInstance.setEffectiveDateDataItem(null);
		currentZnwWorkflowInstance.setEffectiveDateOffset(null);

		// The starting state is read before the instance is changed. It is needed later for cube
		// events, the transaction update, the detail filter and the orchestration check.
		String fromState = currentZnwWorkflowInstance.getCurrentState();
		String fromStateType = currentZnwWorkflowInstance.getCurrentStateType();
		WorkflowTransition transition = WorkflowUtilities.getBestTransition(this.nwCtx, this.table,
				currentZnwWorkflowInstance.getWorkflowName(), currentZnwWorkflowInstance.getWorkflowType(),
				additionalCriteria, fromState, fromStateType, toState, toStateType, this.triggerType);

		// A null result means no transition matches the from/to pair and trigger type.
		if (transition == null) {
			throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_INVALID_WORKF_TRANS, this.table, this.transactionNwId,
					fromState, fromStateType, toState, toStateType);
		}

		// before calling checkCondition, make sure at most one condition type is defined
		boolean logicBlockConditionIsDefined = StringUtils.isNotEmpty(transition.getConditionalLogicBlock());
		boolean decisionConditionIsDefined = StringUtils.isNotEmpty(transition.getWorkflowDecision());

		// Both condition kinds on one transition is rejected, because each one may replace the
		// chosen transition.
		if (logicBlockConditionIsDefined && decisionConditionIsDefined) {
			throw new WorkflowNwException(ErrorCodeWorkflowNw.DECISION_AND_LB_CONDITION);
		}

		// keep current workflow instance updated.
		// workflow TriggeringUserId must be NOT null as approvals cannot be processed without knowing the original user
		if (!this.nwCtx.getUser().equals(NwSystemContext.getSysCtx().getUser())) {
			// Uses the context's user id when present, and otherwise looks the id up from the user
			// name.
			String triggeringUserId = StringUtils.isNotEmpty(this.nwCtx.getUserId())
					? this.nwCtx.getUserId()
					: WorkflowUserUtils.getIdFromUserName(this.nwCtx, this.nwCtx.getUser());
			currentZnwWorkflowInstance.setWorkflowTriggeringUserId(triggeringUserId);
			currentZnwWorkflowInstance.setWorkflowTriggeringLifecycle(this.nwCtx.getLifecycle());
			currentZnwWorkflowInstance.clearWorkflowTriggeringUsername();
			// Only fills the approval requester when the Builder gave no override.
			if (StringUtils.isEmpty(this.requestingApprovalUserId)) {
				this.requestingApprovalUserId = triggeringUserId;
			}
		}

		// check conditions defined in transition
		if (logicBlockConditionIsDefined) {

			WorkflowLBConditionProcessor condition = new WorkflowLBConditionProcessor.Builder()
					.setNwContext(this.nwCtx).setCurrentZnwWorkflowInstance(currentZnwWorkflowInstance)
					.setCurrentTransactionRecord(currentRecord).setLogicBlock(transition.getConditionalLogicBlock())
					.setTable(this.table).setTriggerType(this.triggerType).setUseNate(transition.getUseNateContainer()).build();

			// A non-null result replaces the transition; null keeps the one found above.
			WorkflowTransition lbFailureTransition = condition.checkCondition();
			if (lbFailureTransition != null) {
				transition = lbFailureTransition;
			}
		}

		// check wf Decision conditions/rules defined in transition
		if (decisionConditionIsDefined) {

			WorkflowDecisionConditionProcessor condition = new WorkflowDecisionConditionProcessor.Builder()
					.setDecision(transition.getWorkflowDecision()).setCurrentTransactionRecord(currentRecord)
					.setTable(this.table).setNwContext(this.nwCtx)
					.setCurrentZnwWorkflowInstance(currentZnwWorkflowInstance).setTriggerType(this.triggerType).build();

			// The decision's result always replaces the transition.
			transition = condition.decideWhichTransitionToFollow();
		}

		// update toState and toStateType on the basis of the transition found
		toState = transition.getToState();
		toStateType = transition.getToStateType();

		// update current workflow instance state and type to new values
		currentZnwWorkflowInstance.setCurrentState(toState);
		currentZnwWorkflowInstance.setCurrentStateType(toStateType);

		// Fallback for system-user runs: the triggering user stored on the instance becomes the
		// approval requester, and if that is empty too the update fails with the instance's JSON.
		String workflowTriggeringUserId = currentZnwWorkflowInstance.getWorkflowTriggeringUserId(this.nwCtx);
		if (StringUtils.isEmpty(this.requestingApprovalUserId)) {
			if (StringUtils.isEmpty(workflowTriggeringUserId)) {
				Document znwWorkflowInstanceDoc = NwDataUtils.objectToDocument(currentZnwWorkflowInstance);
				throw new WorkflowRuntimeException(ErrorCodeRuntime.EMPTY_TRIGGERING_USER_ID, znwWorkflowInstanceDoc.toJson());
			}
			this.requestingApprovalUserId = workflowTriggeringUserId;
		}

		// Built after the new state is set, so the instance record carries the new state.
		WorkflowInstanceRecord workflowInstanceRecordToInsert = WorkflowInstanceRecord.createWorkflowInstanceRecordFromZnwWorkflowInstance(currentZnwWorkflowInstance);

		// generate approval request if applicable
		if (StringUtils.isNotEmpty(transition.getActionDetails())) {

			// The approval processor gets both the live instance and the record to insert, along
			// with the requester chosen above.
			new WorkflowApprovalProcessor.Builder().setTransactionNwId(this.transactionNwId)
					.setTransactionTable(this.table).setReportExecutionId(reportExecutionId).setNwContext(this.nwCtx).setNwDbConnection(this.connect)
					.setRequestingApprovalUserId(this.requestingApprovalUserId).build()
					.processApprovalOrNotification(transition, currentZnwWorkflowInstance,
							workflowInstanceRecordToInsert, currentRecord);

		} else {
			// WF transition doesn't have approval. ensure approvalId in WF Instance is really blank.
			currentZnwWorkflowInstance.setApprovalId(null);
			workflowInstanceRecordToInsert.setApprovalId(null);
		}

		Optional<String> optionalInsertedId = WorkflowUtilities.insertInstanceRecordIfNeeded(this.nwCtx, this.connect,
				this.bdm.getTableType(), workflowInstanceRecordToInsert, currentRecord);
		// The instance id changes only when a record was actually inserted.
		optionalInsertedId.ifPresent(currentZnwWorkflowInstance::setWorkflowInstanceId);

		// Copies the trigger time and effective-date values from the instance record, so the
		// stored instance matches it.
		currentZnwWorkflowInstance.setWorkflowTriggerTime(workflowInstanceRecordToInsert.getWorkflowTriggerTime());

		currentZnwWorkflowInstance.setEffectiveDateDataItem(workflowInstanceRecordToInsert.getEffectiveDateDataItem());
		currentZnwWorkflowInstance.setEffectiveDateOffset(workflowInstanceRecordToInsert.getEffectiveDateOffset());

		// Updates the in-memory record, so cube events and orchestration see the new state while
		// preUpdateRecord still holds the old one.
		currentRecord.put("znwWorkflowInstance", NwDataUtils.objectToDocument(currentZnwWorkflowInstance));

		// generate cube events
		if (this.generateCubeEvents) {
			// The event compares preUpdateRecord with currentRecord and carries the from/to pair
			// of the transition.
			CubeEventGenerator.create()
					.setContext(this.nwCtx)
					.setTransactionType(CubeEventTransactionType.UPDATE)
					.setDataTable(this.table)
					.setUpdatedData(currentRecord)
					.setOriginalData(this.preUpdateRecord)
					.setWorkflowTransition(fromState, fromStateType, toState, toStateType)
					.generate();
		}

		// update transaction's znwWorkflowInstance
		String workflowTable = currentZnwWorkflowInstance.getWorkflowTable();
		BdmProcessor workflowTableBdm = BdmProcessor.createBdmProcessor(this.nwCtx, workflowTable);
		// Writes the updated instance to the transaction record, passing the old state pair along
		// with it.
		WorkflowUtilities.updateTransactionRecordZnwWorkflowInstance(this.nwCtx, this.connect, this.table,
				this.transactionNwId, fromState, fromStateType, currentZnwWorkflowInstance);

		// If workflow table is Header/Detail all detail records have to have their znwWorkflowInstance updated.
		if (workflowTableBdm.getTableType() == NwTableType.HeaderDetail) {
			updateDetailRecords(currentZnwWorkflowInstance, fromState, fromStateType, toState, toStateType);
		}

		// Post-run blocks run after the transaction was written, and they read it back from the
		// database.
		if (CollectionUtils.isNotEmpty(transition.getWorkflowCompiledPostRunLogicBlocks())) {
			executePostRunLogicBlocks(this.nwCtx, this.table, this.transactionNwId, transition);
		}

		// Orchestration runs only when the state or state type really changed; a transition back
		// to the same pair skips it.
		if (!StringUtils.equals(fromState, toState) || !StringUtils.equals(fromStateType, toStateType)) {
			new WorkflowOrchestrationProcessor(this.nwCtx, this.connect, currentRecord, this.table)
					.processOrchestration();
		}

		// delete old workflow instance records
		Document deleteFilterCriteria = new Document().append("WorkflowTransactionId", this.transactionNwId)
				.append("$or", Arrays.asList(new Document("WorkflowCurrentState", new Document("$ne", toState)),
						new Document("WorkflowCurrentStateType", new Document("$ne", toStateType))));

		new NwDbDeleteStatementLowLevelBuilder(this.nwCtx, WorkflowConstants.WorkflowInstanceTableEntry)
				.setFilterCriteriaAndFieldTypeMap(deleteFilterCriteria, WorkflowConstants.WorkflowInstanceFieldTypeMap)
				.build().execute(this.connect);
	}

	/**
	 * Turns the record's znwWorkflowInstance subdocument into an object, refusing records that are
	 * empty or have no current state.
	 */
	private ZnwWorkflowInstance getCurrentZnwWorkflowInstance(Document currentRecord, String toState,
			String toStateType) throws NwException {

		// An empty document means the record could not be read.
		if (currentRecord.isEmpty()) {
			throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_NOT_RETRIEVE_RECORD, this.table, this.transactionNwId,
					toState, toStateType);
		}

		ZnwWorkflowInstance currentZnwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class,
				currentRecord.getDocument("znwWorkflowInstance"));

		if (StringUtils.isEmpty(currentZnwWorkflowInstance.getCurrentState())) {
			throw new WorkflowNwException(ErrorCodeWorkflowNw.UP_NO_WI_RECORD, this.table, this.transactionNwId,
					toState, toStateType);
		}

		return currentZnwWorkflowInstance;
	}

	/**
	 * Runs each compiled post-run logic block in list order, giving each the transaction record
	 * read once after the workflow update.
	 */
	private static void executePostRunLogicBlocks(NwContext nwCtx, String table, String transactionNwId, WorkflowTransition transition) throws NwException {

		Document currentRecordAfterWfUpdate = WorkflowUtilities.getCurrentTransactionRecord(nwCtx, table, transactionNwId);
		if (transition.getWorkflowCompiledPostRunLogicBlocks() != null) {
			List<WorkflowDetailPostRunLB> postUpdateLogicBlocks = transition.getWorkflowCompiledPostRunLogicBlocks();

			// A NATE container is created only when the context has none and the transition asks
			// for one. In that case this method commits it at the end or detaches it on failure,
			// and a container that already existed is left alone.
			boolean alreadyHasNateContainer = nwCtx.hasNateContainer();
			if (!alreadyHasNateContainer && transition.getUseNateContainer()) {
				NateService.getService().createContainer(nwCtx);
			}

			for (WorkflowDetailPostRunLB postUpdateLogicBlock : postUpdateLogicBlocks) {

				try {
					LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder()
							.setLogicBlockName(postUpdateLogicBlock.getLogicBlock())
							.setThrowErrorsAsException(true)
							.build();

					LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
							.setInputRecordData(currentRecordAfterWfUpdate)
							.setInputRecordSchemaName(table)
							.build();

					LogicBlockService.getService().execute(nwCtx, lbInput, lbOptions);
				} catch (NwException ex) {
					// The container this method created is detached without commit before the
					// error is rethrown, so the blocks after the failing one do not run.
					if (!alreadyHasNateContainer && transition.getUseNateContainer()) {
						NwServerLogger.debug(() -> String.format("Deleting the NATE container %s due to the following error from the LB runtime: %s", nwCtx.getNateId(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
						NateService.getService().detachContainerFromContext(nwCtx);
					}
					throw ex;
				}
			}

			// Committed only after every block has succeeded.
			if (!alreadyHasNateContainer && transition.getUseNateContainer()) {
				NateService.getService().getContainer(nwCtx).commitContainerAndDetach(nwCtx);
			}
		}
	}

	/**
	 * Updates all detail records with the same header ID with the given workflow instance.
	 * May generate cube events for the affected details.
	 * 
	 * @throws NwException
	 */
	private void updateDetailRecords(ZnwWorkflowInstance znwWorkflowInstance, @NonNull String fromState, @NonNull String fromStateType, @NonNull String toState,
			@NonNull String toStateType) throws NwException {

		// A header/detail table with no detail schemas is an error.
		if (this.bdm.getDetailSchemaList() == null || this.bdm.getDetailSchemaList().isEmpty()) {
			throw new WorkflowNwException(ErrorCodeWorkflowNw.INVALID_DETAIL_TABLE);
		}

		for (String detailTable : this.bdm.getDetailSchemaList()) {
			// The whole znwWorkflowInstance field is replaced, not merged.
			Document updateDoc = new Document("znwWorkflowInstance", NwDataUtils.objectToDocument(znwWorkflowInstance));
			// Matches details of this header that are still in the old state; details already in
			// another state are left untouched.
			Document filterCriteria = new Document()
					.append("nwHeaderId", this.transactionNwId)
					.append("$ex_znwWorkflowInstance:WorkflowCurrentState", fromState)
					.append("$ex_znwWorkflowInstance:WorkflowCurrentStateType", fromStateType);

			// The per-record query and cube events run only when some cube is affected by this
			// table and transition.
			Set<String> impactedCubeNames = CubeCacheManager.getImpactedCubes(this.nwCtx, detailTable, fromState, fromStateType, toState, toStateType);

			if (!impactedCubeNames.isEmpty()) {
				NwServerLogger.trace(() -> String.format("Impacted Cubes were found for the %s Detail Table of the %s Header/Detail Table. Relevant Cube Events will be generated for each impacted Detail record.", detailTable, this.bdm.getbdmName()));

				// Results are read in stream mode, and the try-with-resources closes the result
				// set.
				NwDbQueryStatement query = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, detailTable).setFilterCriteria(filterCriteria).setStreamMode(true).build();
				try (NwDbQueryResultSet results = query.execute(this.connect)) {

					while (results.hasNext()) {
						Document detailRecord = results.next();

						// Copied before putAll so the event has both the original and the updated
						// detail.
						Document preUpdateDetailRecord = Document.parse(detailRecord.toJson());
						// Changes only the in-memory copy; the database write happens in the patch
						// update below.
						detailRecord.putAll(updateDoc);

						CubeEventGenerator cubeEventGenerator = CubeEventGenerator.create()
								.setContext(this.nwCtx)
								.setTransactionType(CubeEventTransactionType.UPDATE)
								.setDataTable(detailTable)
								.setOriginalData(preUpdateDetailRecord)
								.setUpdatedData(detailRecord)
								.setWorkflowTransition(fromState, fromStateType, toState, toStateType)
								.generate();

						// These checks only trace the generated events.
						if (cubeEventGenerator.getGeneratedSubtractiveCubeEvent() != null) {
							NwServerLogger.trace(() -> String.format("Generated subtractive Cube Event (%s).",
									cubeEventGenerator.getGeneratedSubtractiveCubeEvent()));
						}

						if (cubeEventGenerator.getGeneratedAdditiveCubeEvent() != null) {
							NwServerLogger.trace(() -> String.format("Generated additive Cube Event (%s).",
									cubeEventGenerator.getGeneratedAdditiveCubeEvent()));
						}
					}
				}
			}

			// Runs after the cube query because both use the old-state filter, and after this
			// patch no detail would match it. Patch mode writes only the given field, and the
			// last-modified date is preserved.
			new NwDbUpdateStatementHighLevelBuilder(this.nwCtx, detailTable, updateDoc)
					.setPatchMode(true)
					.setFilterCriteria(filterCriteria)
					.setPreserveLastModifiedDate(true)
					.build()
					.execute(this.connect);
		}
	}
}
