/*
 * Shared base for record mutation operations. It holds per-operation flags: skip security, skip
 * validations, and whether the record is child data with a parent table and id. Its helpers reject
 * mutations on views or in contexts that forbid them, notify change listeners, lazily fetch the
 * live record, run triggers and validation triggers, and persist records those triggers altered.
 * It also resolves dispositions through nested containers, checks template name uniqueness and
 * queues metadata index work. Validation flows from runValidationTriggers through
 * runValidationTriggerOnTableRecord: sub-table rows first, then the record itself. persistChanges
 * writes any record altered along the way through a new insert or update operation.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.dataaccess.TriggerProcessor;
import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.index.api.MetadataIndexService;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Instance state is the set of flags and parent references below; most helpers are static and take
 * everything they need as arguments.
 */
abstract class MutationOperationBase {
	/**
	 * Field types for the low-level query in getDeletedSubtableRecords, passed to its builder;
	 * nwTenantStripe, nwNateId and nwHeaderId are the keys of that query's filter document.
	 */
	private static final Map<String, NwDataFieldType> subtableFieldTypeMap = Map.of(
			"nwTenantStripe", NwDataFieldType.TEXT,
			"nwNateId", NwDataFieldType.ID,
			"nwHeaderId", NwDataFieldType.ID,
			"LookupName",NwDataFieldType.TEXT);

	/**
	 * True if we should skip the security checks.
	 */
	private boolean skipSecurityCheck = false;

	/**
	 * If true, we do not perform any of the BDM field or structure validations.
	 */
	private boolean skipValidations = false;

	/** If true, a header record is being updated and this is for child data. A reference  to parentTableName
	 * and parentNwId must be supplied.
	 */
	private boolean isChildRecord = false;

	private String parentTableName;

	private String parentNwId;


	/**
	 * Static pass-through to NateUtils, so subclasses and static helpers can run an action logic
	 * block without an operation instance.
	 */
	static NateRecord callActionLogicBlock(final NwContext nwCtx,
			final BdmProcessor tableBdm, final NateRecord nateRecord,
			final ProcessLogicBlockRequest.LogicBlockAction action)
			throws NwException {
		return NateUtils.callActionLogicBlock(nwCtx, tableBdm, nateRecord, action);
	}

	public boolean isSkipSecurityCheck() {
		return skipSecurityCheck;
	}

	public void setSkipSecurityCheck(final boolean skipSecurityCheck) {
		this.skipSecurityCheck = skipSecurityCheck;
	}

	protected boolean isSkipValidations() {
		return skipValidations;
	}

	protected void setSkipValidations(final boolean skipValidations) {
		this.skipValidations = skipValidations;
	}

	public boolean isChildRecord() {
		return isChildRecord;
	}

	public void setIsChildRecord(final boolean flag) {
		isChildRecord = flag;
	}

	public String getParentTableName() {
		return parentTableName;
	}

	public void setParentTableName(final String parentTableName) {
		this.parentTableName = parentTableName;
	}

	public String getParentNwId() {
		return parentNwId;
	}

	public void setParentNwId(final String parentNwId) {
		this.parentNwId = parentNwId;
	}

	protected boolean isLogicBlockRunning(final NwContext ctx) {
		return NateUtils.isLogicBlockRunning(ctx);
	}

	/**
	 * Call before mutating; any bdm reporting itself as a view raises VIEW_MUTATION_FORBIDDEN
	 * carrying the bdm name.
	 */
	protected void checkIfAttemptingMutationOnView(final BdmProcessor bdm) throws NwSysNateException {
		if (bdm.isView()) {
			throw new NwSysNateException(NwSysNateException.ErrorCode.VIEW_MUTATION_FORBIDDEN, bdm.getbdmName());
		}
	}

	/**
	 * When VerifyContextModsAllowed is false (it defaults to true) this only logs and returns
	 * normally, so callers go on with the mutation. The error code depends on the context: a
	 * running validation logic block gets VALIDATION_LB_MODS_NOT_ALLOWED with its name, otherwise
	 * TABLE_RECORD_MODS_NOT_ALLOWED.
	 */
	protected void throwDbMutationNotAllowed(final NwContext ctx) throws NwSysNateException {
		final boolean throwException = ConfigProperties.getProperty(Boolean.class, "VerifyContextModsAllowed", true);
		final String validationLbName = NateUtils.isValidationLogicBlockRunning(ctx);
		if (!StringUtils.isEmpty(validationLbName)) {
			final NwSysNateException ex = new NwSysNateException(NwSysNateException.ErrorCode.VALIDATION_LB_MODS_NOT_ALLOWED, validationLbName);
			if (throwException) {
				throw ex;
			} else {
				NwServerLogger.error("Validation logic block attempting to modify table/record", ex);
			}
		} else {
			final NwSysNateException ex = new NwSysNateException(
					NwSysNateException.ErrorCode.TABLE_RECORD_MODS_NOT_ALLOWED);
			if (throwException) {
				throw ex;
			} else {
				NwServerLogger.error("Attempt to modify table/record when context does not allow", ex);
			}
		}
	}

	/**
	 * Listeners are called one by one on the caller's thread; a listener that throws ends the
	 * loop, and later listeners are not notified.
	 */
	protected void notifyOfChange(final NwContext ctx, final DataChangeListener.DataChangeType type, final NateRecord record) {
		for (final DataChangeListener listener : NateServiceImpl.getDataChangeListeners(ctx)) {
			listener.notify(ctx, type, record);
		}
	}

	/** Class for providing a lazy load of a record from the DB.
	 *
	 */
	protected static class LiveRecordSupplier implements Supplier<Document> {
		/** Required context.
		 */
		private final NwContext ctx;

		/** Required bdm.
		 */
		private final BdmProcessor tableBdm;
		
		/** Required id to fetch.
		 */
		private final String nwId;

		/** The record that was fetched.
		 */
		private Document liveRecord = null;

		/** The id being passed in is the parent id.
		 */
		private boolean useParentId = false;

		/** If true, the record is a template.
		 */
		private boolean isTemplate = false;

		/**
		 * @param ctx required context
		 * @param tableBdm required bdm
		 * @param nwId required nwId of record to fetch
		 */
		LiveRecordSupplier(final NwContext ctx, final BdmProcessor tableBdm, final String nwId) {
			// Nothing is fetched here; the database is read on the first get().
			this.ctx = ctx;
			this.tableBdm = tableBdm;
			this.nwId = nwId;
		}

		/**
		 * Fetch the record.
		 * @return The record.
		 */
		@Override
		public Document get() {
			// The first call fetches and caches the document; later calls reuse it, so
			// setUseParentId and setIsTemplate only take effect if called before the first get().
			// A null fetch result is not cached and is fetched again on the next call.
			if (liveRecord == null) {
				try {
					liveRecord = NateUtils.fetchLiveRecord(ctx, tableBdm.getbdmName(),
						nwId, tableBdm, useParentId, isTemplate);
				} catch (NwException ex) {
					// Supplier.get cannot throw checked exceptions, so a fetch failure is wrapped
					// in a runtime exception with LIVE_FETCH_FAILED and the table name.
					throw new NwSysNateRuntimeException(ex, NwSysNateRuntimeException.ErrorCode.LIVE_FETCH_FAILED, tableBdm.getbdmName());
				}
			}
			return liveRecord;
		}

		/**
		 * Fetch the record, with read restricted fields removed.
		 * @return The record.
		 */
		public Document getSecuredRecord() {
			try {
				// Goes through get(), so the secured and plain views share the single cached
				// fetch.
				return SecurityUtilities.stripReadRestrictedFields(ctx, tableBdm.getbdmName(), get());
			} catch (NwException ex) {
				throw new NwSysNateRuntimeException(ex, NwSysNateRuntimeException.ErrorCode.LIVE_FETCH_FAILED, tableBdm.getbdmName());
			}
		}

		/** The id being passed in is the parent id.
		 */
		public void setUseParentId() {
			this.useParentId = true;
		}

		/** Marks the record as a template.
		 */
		public void setIsTemplate() {
			this.isTemplate = true;
		}
	}

	protected SecurityProfile getSecurityProfile(final NateContainerImpl container, final String tableName,
		final String nwId) throws NwException {
		// Container-based lookup, delegated to NateUtils; unlike the static overload below, it can
		// throw.
		return NateUtils.getSecurityProfile(container, tableName, nwId);
	}
	protected static @NonNull SecurityProfile getSecurityProfile(final NwContext ctx, final String tableName,
		final String nwId) {
		// A cache miss falls back to building a profile from the table name and id, so the result
		// is never null.
		SecurityProfile profile = SecurityProfileCache.getProfile(ctx, tableName, nwId);
		if (profile  == null) {
			profile = SecurityProfile.buildSecurityProfile(tableName, nwId);
		}
		return profile;
	}
	
	protected static TriggerOutput runTriggers(final NwContext nwCtx, final BdmProcessor tableBdm,
			final NateRecord nateRecord, final List<RuleTriggers> triggers, final boolean refetchRecord) throws NwException {

		// With a null or empty trigger list, the method returns the input record and a null logic
		// block output, and nothing else happens.
		NateRecord resultNateRecord = nateRecord;
		LogicBlockOutput lbOutput = null;
		if (CollectionUtils.isNotEmpty(triggers)) {

			final TriggerProcessor triggerProcessor = new TriggerProcessor(nwCtx, tableBdm);
			final Document triggerDoc = nateRecord.getDataDocument();
			// Triggers work on the record's own data document; errors and UI hints go into the
			// context's documents, and a failure throws with the error document's text.
			lbOutput = triggerProcessor.processTriggers(triggers, null, triggerDoc,
					nwCtx.getErrorDoc(), nwCtx.getUiHintsDoc());
			if (!lbOutput.isSuccess()) {
				throw new NwSysNateException(NwSysNateException.ErrorCode.POST_UPDATE_TRIGGER_FAILED, tableBdm.getbdmName(),
						nwCtx.getErrorDoc().toString());
			}
			// resultNateRecord still refers to the input record here, so the caller's record
			// receives the trigger-modified document before any refetch.
			resultNateRecord.setDataDocument(triggerDoc);
			if (refetchRecord) {
				// A refetch replaces only the returned record; the caller's object keeps the
				// document written above.
				resultNateRecord = NateUtils.getRecord(nwCtx, tableBdm, nateRecord.getNwId(), false);
			}

			// Child tables and ids come from the input record; the current versions of those same
			// child ids are loaded under the result record's nwId and attached to it.
			for (final Map.Entry<String, List<NateRecord>> entry : nateRecord.getChildren().entrySet()) {
				final String childTable = entry.getKey();
				final BdmProcessor childTableBdm = BdmProcessor.createBdmProcessor(nwCtx, childTable);
				final List<String> childNwIds = new ArrayList<>();
				entry.getValue().forEach(child -> childNwIds.add(child.getNwId()));
				resultNateRecord.addChildren(childTable, NateUtils.getChildRecords(nwCtx, childTableBdm,
						resultNateRecord.getNwId(), childNwIds));
			}
		}
		return new TriggerOutput(lbOutput, resultNateRecord);
	}

	/**
	 * Pairs the logic block output, null when no triggers ran, with the record to use after
	 * triggers.
	 */
	protected static class TriggerOutput {
		LogicBlockOutput lbOutput;
		NateRecord nateRecord;

		public TriggerOutput(final LogicBlockOutput lbOutput, final NateRecord nateRecord) {
			this.lbOutput = lbOutput;
			this.nateRecord = nateRecord;
		}

		public @Nullable LogicBlockOutput getLbOutput() {
			return lbOutput;
		}

		public NateRecord getNateRecord() {
			return nateRecord;
		}

	}

	protected static void runValidationTriggers(final NwContext nwCtx, final BdmProcessor tableBdm,
			final NateRecord nateRecord) throws NwException {

		// For a header/detail bdm, the table-level triggers belong to the header schema, so a bdm
		// for that schema is built; for any other bdm the given one is used as is.
		final String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
		final BdmProcessor realTableBdm = tableBdm.getHeaderDetail()
				? BdmProcessor.createBdmProcessor(nwCtx, realTableName)
				: tableBdm;
		runValidationTriggerOnTableRecord(nwCtx, realTableBdm, nateRecord);
		if (tableBdm.getHeaderDetail()) {
			runDetailTableValidationTriggers(nwCtx, tableBdm, nateRecord);
			// A forced run on the header/detail bdm itself: it skips the pending-summary check,
			// and its altered output is not persisted here.
			runValidationTriggersOnSingleRecord(nwCtx, tableBdm, nateRecord, true);
		}
	}

	/**
	 * Child lists are matched to detail schemas by table name, and rows are processed by position;
	 * a missing or empty list is skipped.
	 */
	private static void runDetailTableValidationTriggers(final NwContext nwCtx,
			final BdmProcessor tableBdm, final NateRecord nateRecord)
			throws NwException {

		final List<String> childTables = tableBdm.getDetailSchemaList();
		final Map<String, List<NateRecord>> children = nateRecord.getChildren();
		for (final String childTable : childTables) {
			final List<NateRecord> childRecords = children.get(childTable);
			if (childRecords != null && !childRecords.isEmpty()) {
				for (int recordCount=0; recordCount<childRecords.size(); recordCount++) {
					if (shouldRunValidationTriggersForDetailRecord(nwCtx, nateRecord, childTable, recordCount)) {
						final BdmProcessor childBdm = BdmProcessor.createBdmProcessor(nwCtx, childTable);
						runValidationTriggerOnTableRecord(nwCtx, childBdm, childRecords.get(recordCount));
					}
				}
			}
		}
	}

	/**
	 * For a pending header/detail record, checks whether the pending detail record still needs validation.
	 * Other records are always validated.
	 */
	private static boolean shouldRunValidationTriggersForDetailRecord(final NwContext nwCtx,
			final NateRecord nateRecord, final String childTable, final int recordCount) throws NwException {
		// For a pending header/detail record, the child id list must line up by position with the
		// children list. The pending record found by that id is validated only if its summary is
		// not yet marked validated; a missing summary means it runs.
		if (nateRecord instanceof PendingHdNateRecord) {
			final Map<String, List<String>> childrenNwIds = ((PendingHdNateRecord) nateRecord).getChildNwIds();
			final List<String> childNwIds = childrenNwIds.get(childTable);
			return shouldRunValidationTriggers(
					NateContainerImpl.getContainer(nwCtx)
							.getPendingTable(childTable).getPendingRecord(childNwIds.get(recordCount)),
					false);
		}
		return true;
	}

	private static void runValidationTriggerOnTableRecord(final NwContext nwCtx, final BdmProcessor tableBdm,
			final NateRecord nateRecord) throws NwException {
		// Order matters: sub-table rows are validated and, if any trigger altered them, the record
		// is persisted before the record's own triggers run. Those own triggers persist again if
		// they alter it.
		final boolean persistChanges = runValidationTriggersOnSubTables(nwCtx, tableBdm, nateRecord);
		if (persistChanges) {
			persistChanges(nwCtx, nateRecord);
		}
		runValidationTriggersOnSingleRecord(nwCtx, tableBdm, nateRecord, false);
	}

	/**
	 * Only bdms with a main list have sub-tables to check; the data document is set back on the
	 * record even when nothing changed.
	 */
	private static boolean runValidationTriggersOnSubTables(
			final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord nateRecord) throws NwException {
		boolean persistChanges = false;
		if (tableBdm.getHasMainList()) {
			final Document dataDoc = nateRecord.getDataDocument();
			for (final String subTable : tableBdm.getMainList()) {
				// A main-list sub-table missing from the data document is skipped, and the scan
				// goes on with the remaining sub-tables.
				if (dataDoc.getDocumentList(subTable) == null) {
					continue;
				}
				// The |= always calls the method, so every sub-table is validated; one altered row
				// is enough to persist the parent.
				persistChanges |= runValidationTriggersOnSingleSubTable(nwCtx, dataDoc,
					subTable, nateRecord);
			}
			nateRecord.setDataDocument(dataDoc);
		}
		return persistChanges;
	}

	/**
	 * Runs Validation Triggers on a single Sub Table
	 */
	private static boolean runValidationTriggersOnSingleSubTable(final NwContext nwCtx, final Document dataDoc,
			final String subTable, final NateRecord nateRecord) throws NwException {
		// Rows to validate are the sub-table rows in the update document plus live rows under the
		// parent whose nwId is absent from it. Example: update rows A, B and a new row without id,
		// live rows A, B, C; the list is A, B, new, C. If no update row has an nwId, the live
		// lookup is skipped.
		final List<Document> subTableRecordsNeedingValidation = new ArrayList<>(
				dataDoc.getDocumentList(subTable));
		final List<String> subtableNwIds = getSubtableRecordNwIdsFromUpdateDoc(dataDoc.getDocumentList(subTable));
		if(CollectionUtils.isNotEmpty(subtableNwIds)) {
			final List<Document> deletedSubRecs = getDeletedSubtableRecords(nwCtx, subTable, nateRecord.getNwId(),
					subtableNwIds);
			if(CollectionUtils.isNotEmpty(deletedSubRecs)) {
				subTableRecordsNeedingValidation.addAll(deletedSubRecs);
			}
		}
		boolean persistChanges = false;
		if (!subTableRecordsNeedingValidation.isEmpty()) {
			final List<Document> newSubTableList = new ArrayList<>();
			final BdmProcessor subTableBdm = BdmProcessor.createBdmProcessor(nwCtx, subTable);
			// A sub-table without validation triggers leaves the document untouched and reports no
			// change.
			if (CollectionUtils.isNotEmpty(subTableBdm.getValidationTriggers())) {
				for (final Document subDoc : subTableRecordsNeedingValidation) {
					// Each row gets the parent's disposition and a forced run, so rows are not
					// persisted one by one; only the altered flag is passed back up.
					final NateRecord subtableNateRecord = new NateRecord.Builder().table(subTable)
							.nwId(subDoc.getString("nwId"))
							.baseVersion(NateDataUtils.deriveBaseVersion(subDoc))
							.disposition(nateRecord.getDisposition())
							.dataDocument(subDoc).build();
					persistChanges |= runValidationTriggersOnSingleRecord(nwCtx, subTableBdm,
							subtableNateRecord, true);
					// New rows (no nwId) and rows still in the update document are kept, so
					// deleted rows are validated but not written back; in the example the list
					// becomes A, B, new.
					if(StringUtils.isEmpty(subtableNateRecord.getNwId())
							|| subtableNwIds.contains(subtableNateRecord.getNwId())) {
						newSubTableList.add(subtableNateRecord.getDataDocument());
					}
				}
				// If every validated row was a deleted one, the new list is empty and the original
				// sub-table list stays in place.
				if(CollectionUtils.isNotEmpty(newSubTableList)) {
					dataDoc.put(subTable, newSubTableList);
				}
			}
		}
		return persistChanges;
	}

	/**
	 * Creates a list of subtable record nw ids from the update doc
	 */
	private static List<String> getSubtableRecordNwIdsFromUpdateDoc(final List<Document> subtableRecords) {
		final List<String> result = new ArrayList<>();
		// Null or empty input gives an empty list; null rows and rows with an empty nwId are left
		// out.
		if(subtableRecords == null || subtableRecords.isEmpty()) {return result;}

		for(final Document subtableRecord : subtableRecords) {
			if(subtableRecord != null && !StringUtils.isEmpty(subtableRecord.getString("nwId"))) {
				result.add(subtableRecord.getString("nwId"));
			}
		}
		return result;
	}

	/**
	 * Gets a list of deleted subtable records
	 */
	private static List<Document> getDeletedSubtableRecords(final NwContext nwCtx, final String subtableName,
			final String parentNwId, final List<String> subtableNwIds) throws NwException {
		final List<Document> result = new ArrayList<>();
		// A parent without an nwId has no live rows to compare against, so nothing counts as
		// deleted.
		if(StringUtils.isEmpty(parentNwId)) {return result;}

		// Filter on tenant, live record type and parent header id. Tenancy handling is turned off
		// on the builder below, so the tenant stripe here is what limits rows to this tenant.
		final Document query = new Document();
		query.put("nwTenantStripe", nwCtx.getTenant());
		query.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		query.put("nwHeaderId", parentNwId);

		final BdmProcessor subtableBdm = BdmProcessor.createBdmProcessor(nwCtx, subtableName);
		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, subtableBdm.getBdmType());
				NwDbQueryResultSet nwquery =
			(new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), new AbstractMap.SimpleEntry<>(subtableBdm.getbdmName(), subtableBdm.getBdmType()))
				.setSkipTenancy(true)
				.setSkipNateProcessing(true)
				.setStreamMode(true)
				.setFieldTypeMap(subtableFieldTypeMap).setFilterCriteria(query).build()).execute(conn)) {
			// Streams every live row under the parent; any row whose nwId is not in the update
			// document, including a row with no nwId, is returned.
			while (nwquery.hasNext()) {
				final Document liveSubtableRecord = nwquery.next();
				if(!(subtableNwIds.contains(liveSubtableRecord.getString("nwId")))) {
					result.add(liveSubtableRecord);
				}
			}
		}
		return result;
	}

	private static boolean runValidationTriggersOnSingleRecord(final NwContext nwCtx, final BdmProcessor tableBdm,
			final NateRecord nateRecord, final boolean forceRunValidationTriggers) throws NwException {
		boolean persistChanges = false;
		// Forced runs skip the lookup; otherwise a summary exists only for a pending record during
		// a commit, and a null summary means the triggers run.
		final RecordSummary recSummary = forceRunValidationTriggers ? null : getRecordSummary(nwCtx, tableBdm, nateRecord);
		if (shouldRunValidationTriggers(recSummary, forceRunValidationTriggers)) {
			final List<RuleTriggers> triggers = tableBdm.getValidationTriggers();
			final TriggerOutput triggerOutput = runTriggers(nwCtx, tableBdm, nateRecord, triggers, false);
			// The output is null when the bdm has no validation triggers, so nothing counts as
			// altered.
			if (triggerOutput.getLbOutput() != null) {
				persistChanges = triggerOutput.getLbOutput().isOutputRecordAltered();
				// Non-forced runs persist an altered record themselves; forced runs return the
				// flag so the caller decides.
				if (persistChanges && !forceRunValidationTriggers) {
					persistChanges(nwCtx, nateRecord);
				}
			}
			// Marking the summary stops later passes in the same commit from validating this
			// pending record again.
			if (recSummary != null) {
				recSummary.setValidated(true);
			}
		}

		return persistChanges;
	}

	private static void persistChanges(final NwContext nwCtx, final NateRecord nateRecord) throws NwException {

		final NateService service = NateService.getService();		
		// An empty nwId means a new record, so an insert is created; otherwise an update.
		// Operations of the Live kinds are created but not executed here.
		if (StringUtils.isEmpty(nateRecord.getNwId())) {
			final InsertOperation insertOp = service.createInsertOperation(nwCtx, nateRecord);
			if (!(insertOp instanceof InsertOperationLive)) {
				insertOp.execute();
			}
		} else {
			final UpdateOperation updateOp = service.createUpdateOperation(nwCtx, nateRecord);
			if (!(updateOp instanceof UpdateOperationLive)) {
				updateOp.execute();
			}
		}
	}

	private static boolean shouldRunValidationTriggers(final RecordSummary recSummary,
			final boolean forceRunValidationTriggers) {
		// Runs when forced or when no summary exists; otherwise only when the summary is not yet
		// validated.
		if (!forceRunValidationTriggers && recSummary != null) {
			return !recSummary.isValidated();
		}
		return true;
	}

	private static RecordSummary getRecordSummary(final NwContext nwCtx, final BdmProcessor tableBdm,
			final NateRecord nateRecord) throws NwException {

		NateContainerImpl container = null;
		RecordSummary recSummary = null;

		// The container is consulted only while a commit is in progress; outside a commit the
		// summary is always null.
		if (NateContainerImpl.isCommitInProgress(nwCtx)) {
			container = NateContainerImpl.getContainer(nwCtx);
		}
		if (container != null) {
			if (container.isRecordPending(nwCtx, nateRecord)) {
				recSummary = NateContainerImpl.getContainer(nwCtx).getPendingTable(tableBdm.getbdmName())
					.getPendingRecord(nateRecord.getNwId());
			}
		}

		return recSummary;
	}

	/**
	 * Derives the country code of a localizable table record when it is not already set.
	 * 
	 * @param nwCtx	required context
	 * @param bdm	required bdm
	 * @param dataDoc	required data document
	 * @throws NwException if on error
	 */
	protected static void deriveCountryCode(final NwContext nwCtx, final BdmProcessor bdm,
			final Document dataDoc) throws NwException {
		// Only localizable tables with a blank AlphabeticCountryCode are touched; a blank derived
		// code leaves the field unset.
		if (bdm.isLocalizableTable() && StringUtils.isEmpty(dataDoc.getString("AlphabeticCountryCode"))) {
			final String countryCode = SpecializationTableUtils.deriveCountryCode(nwCtx, bdm, dataDoc);
			if (StringUtils.isNotEmpty(countryCode)) {
				dataDoc.put("AlphabeticCountryCode", countryCode);
			}
		}
	}

	/** Derives the disposition. If the disposition comes back as pristine and we are in a
	 * nested container, we will look in the parent container.
	 */
	static NateDisposition getDisposition(final NwContext nwCtx, final NateContainerImpl container,
		final String realTableName, final String nwId) throws NwException {

		// Only PRISTINE in a nested container triggers a parent lookup; any other disposition is
		// returned at once.
		NateDisposition disposition = container.getDisposition(realTableName, nwId);
		if (disposition == NateDisposition.PRISTINE) {
			// If we are in a nested container, look in the parent container.
			if (container.isNestedContainer()) {
				// The Switcher makes the parent the current container and restores the context
				// when closed. The recursive call can climb several levels, stopping at the first
				// non-pristine answer or at a non-nested container.
				try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(nwCtx, container.getNestedContainerParentId())) {
					final NateContainerImpl parentContainer = NateContainerImpl.getContainer(nwCtx);
					return MutationOperationBase.getDisposition(nwCtx, parentContainer, realTableName, nwId);
				}
			}
		}
		return disposition;
	}

	/**
	 * Validate that the template name and app info in "TemplateRecordInformation" 
	 * does not already exist in the table. If it does exist, it will check if the existing value 
	 * exists in this same record or is it another. 
	 */
	public void validateTemplateInformation(final NwContext nwCtx, final BdmProcessor bdm,
			final NateRecord record) throws NwException {

		// Required fields are checked first, so the getDocument and getString calls below always
		// find the info object.
		validateTemplateInfoRequiredFields(record);

		// Header/detail records are checked against the header schema, where the template
		// information lives.
		final String tableName = bdm.getHeaderDetail() ? bdm.getHeaderSchema() : bdm.getbdmName();
		final String templateName = record.getDataDocument().getDocument("TemplateRecordInformation").getString("TemplateName");
		final String appInfo = record.getDataDocument().getDocument("TemplateRecordInformation").getString("TemplateAppInfo");
		// A duplicate must match both name and app info; the same name under another app info is
		// allowed.
		final Document filterCriteria = new Document("$and", List
				.of(new Document("$ex_TemplateRecordInformation:TemplateName", templateName),
						new Document("$ex_TemplateRecordInformation:TemplateAppInfo", appInfo)));

		try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
				NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName)
						.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID)
						.setStreamMode(true)
						.setFilterCriteria(filterCriteria).build().execute(conn);) {
			// Only the first match is examined. It conflicts only when its nwId is non-empty and
			// differs, ignoring case, from the record's id. Example: updating template X itself
			// matches X and passes, while a new record with a null nwId matching X fails.
			if (results.hasNext()) {
				final Document templateDoc = results.next();
				if (StringUtils.isNotEmpty(templateDoc.getString("nwId"))
						&& !StringUtils.equalsIgnoreCase(templateDoc.getString("nwId"), record.getNwId())) {
					NwServerLogger.trace(() -> String.format(
							"Template name %s already exists in this application %s. Cannot insert another by the same name.",
							templateName, appInfo));
					throw new NwSysNateTemplateException(
							NwSysNateTemplateException.ErrorCode.TEMPLATE_NAME_ALREADY_EXISTS, templateName);
				}
			}
		}
	}

	/**
	 * Checks run in order and the first failure throws: info object, TemplateName, TemplateType,
	 * TemplateAppInfo; each field must be present and non-empty.
	 */
	private static void validateTemplateInfoRequiredFields(final NateRecord template) throws NwException {
		if (!template.getDataDocument().containsKey("TemplateRecordInformation")) {
			throw new NwSysNateTemplateException(NwSysNateTemplateException.ErrorCode.TEMPLATE_INFO_OBJECT_MISSING);
		} 
		final Document templateInfo = template.getDataDocument().getDocument("TemplateRecordInformation");
		if (!templateInfo.containsKey("TemplateName") || StringUtils.isEmpty(templateInfo.getString("TemplateName"))) {
			throw new NwSysNateTemplateException(NwSysNateTemplateException.ErrorCode.TEMPLATE_NAME_MISSING);
		}

		if (!templateInfo.containsKey("TemplateType") || StringUtils.isEmpty(templateInfo.getString("TemplateType"))) {
			throw new NwSysNateTemplateException(NwSysNateTemplateException.ErrorCode.TEMPLATE_TYPE_MISSING);
		}

		if (!templateInfo.containsKey("TemplateAppInfo") || StringUtils.isEmpty(templateInfo.getString("TemplateAppInfo"))) {
			throw new NwSysNateTemplateException(NwSysNateTemplateException.ErrorCode.TEMPLATE_APP_INFO_MISSING);
		}		
	}

	protected static void metadataIndexAnalyze(final NwContext context,
			final String table,
			final Document dataDoc,
			final DataChangeListener.DataChangeType changeType) throws NwException {
		// Indexing is queued only when the service is available, the table is metadata and a data
		// document is given; otherwise the call does nothing.
		final MetadataIndexService indexService = MetadataIndexService.getService();
		if (indexService.isAvailable(context)) {
			if (MetadataTypeCatalog.getCatalog().isMetadata(context, table)) {
				if (dataDoc != null) {
					// The index entry is keyed by the value of the metadata type's unique key
					// field in the data document.
					final String metadataTypeKey = MetadataTypeCatalog.getCatalog()
							.getMetadataTypeByTable(context, table).getUniqueKey();

					// DELETE queues removal from the index; every other change type queues a fresh
					// analysis.
					if (changeType == DataChangeListener.DataChangeType.DELETE) {
						indexService.queueDelete(context, table, dataDoc.getString(metadataTypeKey));
					} else {
						indexService.queueAnalysis(context, table, dataDoc.getString(metadataTypeKey));
					}
				} 
			}
		}
	}

	/** The return value from an attempt to perform a mutation.
	 *
	 */
	protected static class MutationResult {
		private final NateRecord resultRecord;
		private final SecurityProfile securityProfile;
		/**
		 * Starts false and is the only field set after construction, once the record has been
		 * taken out of the pending table.
		 */
		private boolean removedFromPending = false;

		/**
		 * @param rec the record that was fetched.
		 * @param secProfile the fresh security profile.
		 */
		MutationResult(final NateRecord rec, final SecurityProfile secProfile) {
			this.resultRecord = rec;
			this.securityProfile = secProfile;
		}

		/**
		 * @return the record that was fetched.
		 */
		protected NateRecord getResultRecord() {
			return resultRecord;
		}

		/**
		 * @return the fresh security profile
		 */
		protected SecurityProfile getSecurityProfile() {
			return securityProfile;
		}

		/**
		 * @return true if the record was pending and has just been removed.
		 */
		protected boolean isRemovedFromPending() {
			return this.removedFromPending; 
		}

		/**
		 * @param removedFromPending true if the record was pending and has just been removed.
		 */
		protected void setRemovedFromPending(final boolean removedFromPending) {
			this.removedFromPending = removedFromPending; 
		}
	}
}
