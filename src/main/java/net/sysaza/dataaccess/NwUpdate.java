/*
 * Performs a single record update against a table described by a BdmProcessor, locating the target
 * rows through a QueryGenerator filter that can also carry an optimistic last-modified check.
 * update() chains three phases that share one UpdateInformation and the mutable updateDoc:
 * preUpdate validates, fetches the live record when workflow, security or cube tracking needs it,
 * starts a missing workflow, builds the statement and runs pre-update triggers; executeUpdate
 * validates the data, prunes restricted fields, encrypts and executes; postUpdate upserts on zero
 * rows, masks, queues workflow work, saves sub tables, explains a zero-row result and runs
 * post-update triggers. Flags and setters must be set before preUpdate, and for joins the object
 * and bdm fields are switched to the first join table partway through preUpdate.
 */
package net.sysaza.dataaccess;

import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.authorization.datasecurity.SecurityProfileImpl;
import net.sysaza.authorization.datasecurity.UpdateSecurityProfile;
import net.sysaza.cubes.CubeEventTriggerContextListener;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.customization.CustomizationDriver;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.NwSysUpdateException.ErrorCode;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowContextListener;
import net.sysaza.dataaccess.workflow.WorkflowInsertProcessor;
import net.sysaza.dataaccess.workflow.WorkflowOperation;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class NwUpdate {

	private final NwContext nwCtx;
	/**
	 * Starts as the requested table; preUpdate replaces it with the first join table when the BDM
	 * is a join, and every later step uses the replaced name.
	 */
	private String object;
	/**
	 * Its filter criteria select the rows to update; each public constructor sets it, and the
	 * private base constructor leaves it null.
	 */
	private QueryGenerator query;

	/**
	 * Copied from the update count in postUpdate, so it stays 0 until then and is also 0 after an
	 * upsert insert.
	 */
	private long rows = 0;
	/**
	 * Fetched in preUpdate only when workflow, security or mutation cubes need it, so it can stay
	 * null when security is skipped on a plain table.
	 */
	private Document preUpdateRecord = null;
	/**
	 * The caller's document, changed in place by every phase (triggers, stripping, encryption,
	 * masking); after postUpdate it is the value handed back by getUpdateDoc.
	 */
	private Document updateDoc;
	private String upsertId = null;
	/**
	 * True whenever a last-modified header was passed, even an empty one; handleNoRowsUpdated uses
	 * it to decide whether to run the conflict check.
	 */
	private boolean ifLastModifiedUpdate = false;

	private BdmProcessor bdm;

	private boolean inserted = false;
	/**
	 * Holds the raw header text only when it is non-empty; handleNoRowsUpdated compares it with
	 * the stored nwLastModifiedDate.
	 */
	private String originalLastModified = null;
	/**
	 * Read only when preUpdate builds the update statement, so it has no effect if called after
	 * preUpdate.
	 */
	public void setPreserveLastModifiedInfo(boolean preserveLastModifiedInfo)
	{
		flags.preserveLastModifiedInfo = preserveLastModifiedInfo;
	}


	/**
	 * Options that steer the phases; all start false and are read during preUpdate, executeUpdate
	 * and postUpdate, and upsert can also be turned on by the query itself in preUpdate.
	 */
	private static final class Flags {
		private boolean passthrough = false;
		private boolean skipValidate = false;
		private boolean skipStrip = false;
		private boolean upsert = false;
		private boolean skipCustomization = false;
		private boolean skipNateProcessing = false;
		private boolean preserveLastModifiedInfo = false;
		private boolean skipSecurity = false;
	}

	/**
	 * Skipping security also skips the access check, both kinds of restricted-field pruning, and
	 * the fetch of the live record unless workflow or cubes still need it.
	 */
	public void setSkipSecurity(boolean skipSecurity)
	{
		flags.skipSecurity = skipSecurity;
	}

	public void setSkipNateProcessing(boolean skipNateProcessing)
	{
		flags.skipNateProcessing = skipNateProcessing;
	}

	/**
	 * Created fresh by the private base constructor, so every instance starts with all options
	 * off.
	 */
	private final Flags flags;

	/**
	 * Only sparse tables consult this, when executeUpdate decides whether to save customizations.
	 */
	public void setSkipCustomization(final boolean flag) {
		this.flags.skipCustomization = flag;
	}

	/**
	 * True only after postUpdate ran an upsert insert that reported at least one inserted record.
	 */
	public boolean getInserted() {
		return this.inserted;
	}

	/**
	 * Guards both the pre-update and the post-update triggers.
	 */
	private boolean executeTriggers = true;

	public void setExecuteTriggers(boolean executeTriggers) {
		this.executeTriggers = executeTriggers;
	}

	/**
	 * Sets skipValidate, which BdmValidate receives as its internal hard copy setting and which
	 * also stops postUpdate from saving main-list sub tables.
	 */
	public void setInternalHardCopy(final boolean b) {
		this.flags.skipValidate = b;
	}

	public long getUpdatedRows() {
		return this.rows;
	}

	public Document getUpdateDoc() {
		return this.updateDoc;
	}

	public String getUpsertId() {
		return this.upsertId;
	}

	/**
	 * Returns this for chaining; passing false does not stop preUpdate from enabling upsert when
	 * the query asks for it.
	 */
	public NwUpdate setUpsertMode(final boolean flag) {
		this.flags.upsert = flag;
		return this;
	}

	/**
	 * With skipStrip on, the access check, security-restricted field stripping and the merge of
	 * the live record into the trigger document are all skipped.
	 */
	public NwUpdate setSkipStripMode(final boolean flag) {
		this.flags.skipStrip = flag;
		return this;
	}


	/**
	 * Set in preUpdate when the table has mutation-impacted cubes; postUpdate then registers a
	 * cube listener and processWorkflow tells the workflow processor not to generate cube events.
	 */
	private boolean mutationCubesImpacted; 

	/**
	 * Shared base for all constructors: rejects null context, table, document and BDM with a
	 * message, and leaves query unset for the caller to fill.
	 */
	private NwUpdate(NwContext nwCtx, String objectName, Document doc,
			BdmProcessor bdm, boolean executeTriggers) { 			
		this.flags = new Flags();
		this.mutationCubesImpacted = false; 
		this.nwCtx = Objects.requireNonNull(nwCtx, "nwCtx is required");
		this.object = Objects.requireNonNull(objectName, "objectName is required");
		this.bdm = Objects.requireNonNull(bdm, "bdm is required");
		this.updateDoc = Objects.requireNonNull(doc, "doc is required");
		this.executeTriggers = executeTriggers;
	}

	/**
	 * Defaults executeTriggers to true.
	 */
	private NwUpdate(NwContext nwCtx, String objectName, Document doc,
			BdmProcessor bdm) {
		this(nwCtx, objectName, doc, bdm, true);
	}	

	/**
	 * This update will update the record and format encrypted fields properly
	 * accross relations (SubTables and joins).
	 *
	 * @param nwCtx - NwContext to be used for processing
	 * @param objectName - Table to be updated
	 * @param updateDoc - Document to be updated
	 */
	public NwUpdate(NwContext nwCtx, String objectName, Document updateDoc)
			throws NwException{
		// Uses the document's own nwId as the record id and runs triggers; no last-modified check
		// is applied on this path.
		this(nwCtx, objectName, updateDoc.getString("nwId"), updateDoc, true);
	}

	/**
	 * This update will update the record and format encrypted fields properly
	 * accross relations (SubTables and joins).
	 *
	 * @param nwCtx        - NwContext to be used for processing
	 * @param objectName   - Table to be updated
	 * @param updateDoc    - Document to be updated
	 * @param idParam      - The ID of the record to update us this value is not updateable
	 * @param executeTriggers - Whether to run triggers; false skips them
	 * @throws NwException - Exception running Update
	 */
	public NwUpdate(NwContext nwCtx, String objectName, String idParam, Document updateDoc, boolean executeTriggers)
			throws NwException {
		// The BdmProcessor is built before the query; any failure while building the id query is
		// logged and rethrown as INVALID_QUERY_1 carrying the id.
		this(nwCtx, objectName, 
				updateDoc,
				BdmProcessor.createBdmProcessor(nwCtx, objectName), executeTriggers);

		try {
			this.query = new QueryGenerator(nwCtx, idParam);
		} catch (final Exception ex) {
			NwServerLogger.error("unable to build query - update - exception " + ex.getMessage() + " " + idParam);
			throw new NwSysUpdateException(ex, ErrorCode.INVALID_QUERY_1, idParam);
		}

	}


	/**
	 * Builds the update from the query parameters of the request.
	 * @param nwCtx - NwContext to be used for processing
	 * @param objectName - Table to be updated
	 * @param uriInfo - UriInfo
	 * @param update - Document to be updated
	 * @param hdrLastModified - Last Modified time of doc being updated
	 * @param bdmIn - BdmProcessor already instantiated
	 */
	public NwUpdate(NwContext nwCtx, String objectName, UriInfo uriInfo, Document update, String hdrLastModified, BdmProcessor bdmIn)
			throws NwException {
		this(nwCtx, objectName, update, Objects.requireNonNullElse(bdmIn, BdmProcessor.createBdmProcessor(nwCtx, objectName)));

		try {
			this.query = new QueryGenerator(nwCtx, uriInfo.getQueryParameters(), false, bdm);
			// A null header means no conflict check; an empty header filters on an empty
			// nwLastModifiedDate; any other value is converted to the ISO micro format and added
			// to the filter, so a record modified since then matches no rows and
			// handleNoRowsUpdated later reports the conflict.
			if (hdrLastModified != null) {
				this.ifLastModifiedUpdate = true;
				if (!hdrLastModified.isEmpty()) {
					originalLastModified = hdrLastModified;
					query.getFetchSpec().getFilterCriteria().put("nwLastModifiedDate",
							NwDateUtils.toISODateTimeMicro(NwDateUtils.toSQLDateTime(hdrLastModified)));
				} else {
					query.getFetchSpec().getFilterCriteria().put("nwLastModifiedDate", "");
				}
			}
		} catch (final Exception ex) {
			NwServerLogger.error("unable to build query - update - exception: " + ex.getMessage() + " " + uriInfo);
			throw new NwSysUpdateException(ex, ErrorCode.INVALID_QUERY_1, uriInfo.toString());
		}

		// Query parameters that yield no filter are rejected with INVALID_QUERY_EMPTY;
		// validatePreUpdate repeats the empty check for every constructor.
		if (this.query.getFetchSpec().getFilterCriteria().isEmpty()) {
			NwServerLogger.info(() -> "unable to build query - empty query");
			throw new NwSysUpdateException(ErrorCode.INVALID_QUERY_EMPTY, uriInfo.toString());
		}

	}

	/**
	 * Turns off patch mode and field removal in the statement and also sets skipValidate, with
	 * every effect setInternalHardCopy has.
	 */
	public void setPassThroughOption(final boolean b) {
		this.flags.passthrough = b;
		this.flags.skipValidate = b;
	}

	/**
	 * Builds the update for the record with the given id.
	 * @param nwCtx - NwContext to be used for processing
	 * @param objectName - Table to be updated
	 * @param idParam - The ID of the record to update us this value is not updateable
	 * @param update - Document to be updated
	 * @param hdrLastModified - Last Modified time of doc being updated
	 * @param bdmIn - BdmProcessor already instantiated
	 */
	public NwUpdate(NwContext nwCtx, String objectName, String idParam, Document update, String hdrLastModified, BdmProcessor bdmIn)
			throws NwException {
		this(nwCtx, objectName, update, Objects.requireNonNullElse(bdmIn, BdmProcessor.createBdmProcessor(nwCtx, objectName)));

		// Same last-modified handling as the query-parameter constructor, but the target is a
		// single id; a parse failure is reported with both the id and the header date.
		if (hdrLastModified != null) {
			this.ifLastModifiedUpdate = true;
		}

		try {
			this.query = new QueryGenerator(nwCtx, idParam);
			if (hdrLastModified != null) {
				if (!hdrLastModified.isEmpty()) {
					originalLastModified = hdrLastModified;
					query.getFetchSpec().getFilterCriteria().put("nwLastModifiedDate",
							NwDateUtils.toISODateTimeMicro(NwDateUtils.toSQLDateTime(hdrLastModified)));
				} else {
					query.getFetchSpec().getFilterCriteria().put("nwLastModifiedDate", "");
				}
			}
		} catch (final Exception ex) {
			NwServerLogger.error("unable to build query - update - exception " + ex.getMessage() + " " + idParam + " Date: " + hdrLastModified);
			throw new NwSysUpdateException(ex, ErrorCode.INVALID_QUERY_1, idParam);
		}
	}	


	/**
	 * Builds the update from an already built query.
	 * @param nwCtx - NwContext
	 * @param objectName - Table to be updated
	 * @param queryIn - Query used to find target of update
	 * @param updateDoc - Document fields to be updated
	 */
	public NwUpdate(NwContext nwCtx, String objectName, QueryGenerator queryIn, Document updateDoc)
			throws NwException {
		// Takes a caller-built query as is; triggers run and no last-modified check is added.
		this(nwCtx, objectName, updateDoc, 
				BdmProcessor.createBdmProcessor(nwCtx, objectName));
		this.query = queryIn;

		// Only null parts are rejected here; an empty filter is caught later by validatePreUpdate.
		if (this.query == null || this.query.getFetchSpec() == null || this.query.getFetchSpec().getFilterCriteria() == null) {
			throw new NwSysUpdateException(ErrorCode.INVALID_QUERY_0);
		}
	}


	/**
	 * Returns the nwId from the top level of the filter or, failing that, from a chain of
	 * single-element $and lists. Example: {"$and":[{"$and":[{"nwId":"X"}]}]} gives X, while a
	 * third nested $and level or any $and list with two or more entries gives null.
	 */
	private static String getNwIdFromFilterCriteria(final Document filterCriteria) {
		if (filterCriteria == null || filterCriteria.isEmpty()) {
			return null;
		}
		if (!StringUtils.isEmpty(filterCriteria.getString("nwId"))) {
			return filterCriteria.getString("nwId");
		}
		else if (filterCriteria.get("$and") != null && filterCriteria.get("$and") instanceof List) {	
			return getNwIdFromFilterCriteriaHelper(filterCriteria.getDocumentList("$and"), 0);
		}
		else {
			return null;
		}
	}
	//recursive step to look for nwId in andlists from mongo adapter if direct query has failed
	private static String getNwIdFromFilterCriteriaHelper(final List<Document> andList, int count) {
		if (++count > 2) {
			return null;
		}
		if (andList != null && andList.size() == 1) {
			if (andList.get(0) != null && !StringUtils.isEmpty(andList.get(0).getString("nwId"))) {
				return andList.get(0).getString("nwId");
			}
			else if (andList.get(0) != null && andList.get(0).get("$and") != null && andList.get(0).get("$and") instanceof List) {
				return getNwIdFromFilterCriteriaHelper(andList.get(0).getDocumentList("$and"), count);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}


	/**
	 * Carries state from preUpdate into executeUpdate and postUpdate; the setters are
	 * package-private while the getters are public, so callers outside the package can run the
	 * phases separately but cannot fill it.
	 */
	public static  class UpdateInformation	
	{
		private NwDbUpdateStatement updateStatement;
		private NwDbConnection connection;
		private NwDbUpdateResult updateResult; 
		private Document currentWorkflowInstance; 
		private String savenwId;
		/**
		 * Holds the znwWorkflowInstance value that executeUpdate took out of the update document;
		 * postUpdate puts it back in the returned document.
		 */
		private Object workflowInstance;
		private Map<String, Object> lockedValues; 
		/**
		 * The pre-update record, used by executeUpdate for the restricted-field comparisons; it
		 * may be null.
		 */
		private Document liveRecord;
		void setUpdateStatement(NwDbUpdateStatement updateStatement) { this.updateStatement = updateStatement; }
		void setConnection(NwDbConnection connection) { this.connection= connection; }
		void setUpdateResult(NwDbUpdateResult updateResult) { this.updateResult = updateResult; }
		void setWorkflowInstance(Object workflowInstance) { this.workflowInstance = workflowInstance; }
		void setLockedValues(Map<String, Object> lockedValues) { this.lockedValues = lockedValues; }
		void setSavenwId(String savenwId) { this.savenwId = savenwId; }
		void setCurrentWorkflowInstance(Document currentWorkflowInstance) { this.currentWorkflowInstance = currentWorkflowInstance; }
		void setLiveRecord(Document liveRecord) {this.liveRecord=liveRecord; }

		public NwDbUpdateStatement getUpdateStatement() { return this.updateStatement; }
		public NwDbConnection getConnection() { return this.connection; }
		public NwDbUpdateResult getUpdateResult() { return this.updateResult; }
		public Document getCurrentWorkflowInstance() { return this.currentWorkflowInstance; }
		public String getSavenwId() { return this.savenwId; }
		public Object getWorkflowInstance() { return this.workflowInstance; }
		public Map<String, Object> getLockedValues() { return this.lockedValues; }
		public Document getLiveRecord() { return this.liveRecord; }
	}

	/**
	 * Runs the pre-update checks and triggers and builds the update statement.
	 * Returns null when there is nothing to update.
	 */
	public UpdateInformation preUpdate() throws NwException {

		// A customization can veto the update; returning null makes update() return without
		// touching the database, so rows stays 0.
		if (CustomizationUtils.skipUpdate(nwCtx, this.object, this.updateDoc)) {
			return null;
		}

		this.validatePreUpdate();

		final NwDbConnection connection;

		// Null when the filter has no plain or singly nested nwId; the workflow path and
		// runSecurity reject that case.
		final String savenwId = getNwIdFromFilterCriteria(this.query.getFetchSpec().getFilterCriteria());

		Document currentWorkflowInstance = null;
		this.mutationCubesImpacted = !CubeCacheManager.getMutationImpactedCubes(nwCtx, this.object).isEmpty();

		// When security is not skipped the live record is always fetched, so the runSecurity
		// supplier normally already holds it.
		final boolean preUpdateRecordNeeded = this.bdm.isWorkflowEnabled(nwCtx) || !flags.skipSecurity || this.mutationCubesImpacted;

		if (preUpdateRecordNeeded) {
			this.preUpdateRecord = NwSupplierUtils.fetchRecord(nwCtx, object, bdm, savenwId);
		}

		//freeze check for sparse tables
		if (bdm.isSparseTable() && ZoneStatusCacheManager.isZoneFrozen(nwCtx.getZone(), nwCtx.getRoleList(), nwCtx.getTenant())) {
			throw new NwSysDataAccessException(net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode.ZONE_FROZEN);
		}

		// Opened for the BDM type as it stands before any join swap.
		connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());

		if (bdm.isWorkflowEnabled(nwCtx)) {
			//throw exception if for some reason a record is being saved without an nwId
			if (StringUtils.isEmpty(savenwId)) {
				throw new NwSysUpdateException(ErrorCode.NWID_MISSING_IN_UPDATE_DOC);
			}
			// preUpdateRecord is set here because a workflow-enabled table always makes
			// preUpdateRecordNeeded true.
			currentWorkflowInstance = preUpdateRecord.getDocument("znwWorkflowInstance");
			//Starts workflow if there is a bogus record that doesn't have one
			if (currentWorkflowInstance == null) {
				// Starts a workflow for the record through the insert processor, then fetches the
				// record again to read the instance it created.
				WorkflowInsertProcessor workflow = new WorkflowInsertProcessor.Builder()
						.setTransactionNwId(savenwId)
						.setTransactionTable(this.object)
						.setNwContext(nwCtx)
						.setNwDbConnection(connection)
						.build();
				workflow.processInsert(null,null, false);

				this.preUpdateRecord = NwSupplierUtils.fetchRecord(nwCtx, object, bdm, savenwId);
				currentWorkflowInstance = preUpdateRecord.getDocument("znwWorkflowInstance");
				//If this workflowInstance is still null somehow there is a bad workflow and we can't update this record
				if (currentWorkflowInstance == null) {
					throw new NwSysUpdateException(ErrorCode.MISSING_WORKFLOW);
				}
				// Marked unchanged so processWorkflow takes its effective-date path instead of
				// queuing a state change; putting it into updateDoc lets executeUpdate move it
				// into UpdateInformation as the workflow instance.
				currentWorkflowInstance.put("WorkflowChanged", false);
				this.updateDoc.put("znwWorkflowInstance", currentWorkflowInstance);
			}
		}

		// The query can only turn upsert on; an upsert mode set by the caller is never turned off
		// here.
		if (!this.flags.upsert) {
			this.flags.upsert = this.query.getUpsert();
		}

		// JOINs updates are handled by updating each respective table...
		if (this.bdm.isJoin()) {
			this.object = this.bdm.getJoinTables().get(0);
			this.bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.object);
		}

		//main tables do the main table work, and reach into SubTables
		if (!this.bdm.getIsMain()) {
			return null;
		}


		// The builder gets a copy of the document; executeUpdate later sets the final processed
		// updateDoc as the statement data.
		final NwDbUpdateStatement updateStatement = new NwDbUpdateStatementHighLevelBuilder(this.nwCtx, this.object, 
				new Document(this.updateDoc))
		.setPatchMode(!this.flags.passthrough)
		.setFilterCriteria(this.query.getFetchSpec().getFilterCriteria())
		.setSkipNateProcessing(flags.skipNateProcessing)
		.setPreserveLastModifiedInfo(flags.preserveLastModifiedInfo).build();


		// The SCT opt-in chooses where the access check runs: here, before pre-update triggers,
		// when off, or in executeUpdate after triggers and validation when on; if the answer is
		// the same both times, runSecurity runs once per update.
		if(!OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
			NwServerLogger.verbose(() -> "SCT opt in OFF: check access before pre triggers.");
			this.runSecurity();
		}

		Document useDoc = null;

		// Triggers see the full decrypted live record overlaid with the update fields. Example:
		// live {A:1,B:2} and update {B:5} give {A:1,B:5}, and after triggers run all of those
		// fields are copied back into updateDoc.
		if (!this.flags.skipSecurity && !this.flags.skipStrip) {
			useDoc = new Document(this.preUpdateRecord);
			EncryptedFieldsUtils.decryptSecureFields(this.nwCtx, this.bdm, useDoc);
			useDoc.putAll(updateDoc);
		}

		// Otherwise triggers work directly on updateDoc.
		if (Objects.isNull(useDoc)) useDoc = this.updateDoc;

		if (this.executeTriggers && this.bdm.getHasPreUpdateTrigger()) {
			// Triggers always receive an nwId when the filter supplied one.
			if (useDoc.getString("nwId") == null && savenwId != null) {
				useDoc.put("nwId", savenwId);
			}
			final TriggerProcessor trigs = new TriggerProcessor(this.nwCtx, this.bdm);
			trigs.processTriggers(this.bdm.preUpdateTrigger, null, useDoc, this.nwCtx.getErrorDoc(), this.nwCtx.getUiHintsDoc());
			// Carries trigger changes back into updateDoc; when useDoc is updateDoc itself this
			// changes nothing.
			this.updateDoc.putAll(useDoc);
		}

		UpdateInformation result = new UpdateInformation(); 
		result.setUpdateStatement (updateStatement);
		result.setCurrentWorkflowInstance(currentWorkflowInstance);
		result.setConnection(connection);
		result.setSavenwId(savenwId);
		result.setLiveRecord(this.preUpdateRecord);


		return result;

	}
	/**
	 * Uses the same skipSecurity and skipStrip guard as the trigger merge; missing nwId fails, and
	 * the access check gets a supplier that fetches the live record only if preUpdate did not. An
	 * exception from the check and a false result both end in NOT_AUTHORIZED_TO_UPDATE.
	 */
	private void runSecurity() throws NwException {
		if (!this.flags.skipSecurity && !this.flags.skipStrip) {
			final String savenwId = getNwIdFromFilterCriteria(this.query.getFetchSpec().getFilterCriteria());

			//throw exception if for some reason a record is being saved without an nwId
			if (StringUtils.isEmpty(savenwId)) {
				throw new NwSysUpdateException(ErrorCode.NWID_MISSING_IN_UPDATE_DOC);
			}
			final Supplier<Document> recordSupplier = new NwUpdateRecordSupplier(this.preUpdateRecord, savenwId);
			final boolean access;
			try { 
				access = this.nwCtx.getPermRole().hasUpdateAccessBackwardsCompatiblity(nwCtx, recordSupplier, savenwId, bdm);
			} catch(NwException ex) { 
				NwServerLogger.trace(() -> "Not authorized to update: "+ this.object +", "+ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE),ex);

				throw new NwSysAuthorizationException(ex, true, NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE, this.object);  
			}
			if (!access)
			{
				NwServerLogger.trace(() -> "Not authorized to update: " + this.object);
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NOT_AUTHORIZED_TO_UPDATE, this.object);
			}
		}
	}


	/**
	 * Join BDMs pass even when they are not main tables; the AllowMods context property defaults
	 * to true, so updates are refused only when it is explicitly false.
	 */
	private void validatePreUpdate() throws NwSysUpdateException {
		if (!this.bdm.getIsMain() && !this.bdm.isJoin()) {
			throw new NwSysUpdateException(NwSysUpdateException.ErrorCode.NOT_MAIN_TABLE);
		}

		if(this.query == null || this.query.getFetchSpec() == null || this.query.getFetchSpec().getFilterCriteria() == null || this.query.getFetchSpec().getFilterCriteria().isEmpty()) {
			throw new NwSysUpdateException(ErrorCode.INVALID_QUERY_0);
		}

		if(!this.nwCtx.getProperty(Boolean.class, "AllowMods", true)) {
			throw new NwSysUpdateException(ErrorCode.LB_TYPE_NOT_ALLOWED);
		}
	}


	/**
	 * Must follow preUpdate, since it uses the query, flags, live record and updateDoc as
	 * preUpdate left them; it executes the statement and stores the result in the same
	 * UpdateInformation it returns.
	 */
	public UpdateInformation executeUpdate(UpdateInformation updateInformation,  NwDbUpdateStatement updateStatement,  NwDbConnection connection) throws NwException
	{

		// Handed to BdmValidate and later, after restricted blob fields are taken out, used as the
		// statement's remove-fields list unless passthrough is on.
		final List<String> unsetDoc = new ArrayList<>();

		final BdmValidate val = new BdmValidate.Builder(this.nwCtx, bdm, this.updateDoc)
				.setUpdate(true)
				.setSkipStrip(this.flags.skipStrip)
				.setInternalHardCopy(this.flags.skipValidate)
				.setQuery(this.query.getFetchSpec().getFilterCriteria())
				.setUnsetDoc(unsetDoc)
				.build();
		// Validation runs on updateDoc after the pre-update triggers, so values set by triggers
		// are validated too.
		val.validate();

		if(OptInUtility.isFeatureEnabled(nwCtx, "SCT")) {
			NwServerLogger.verbose(() -> "SCT opt in ON: check access after pre triggers.");
			this.runSecurity();
		}

		//prune non-secure & non-locked data fields 
		final Map<String, Object>lockedValues = new Document();
		if (!this.flags.skipSecurity) {
			// Role-based restrictions apply whenever security is not skipped; the locked-list and
			// workflow restrictions below also require that the security profile does not skip all
			// restrictions.
			processSecurityRestrictedFields(updateInformation.liveRecord, unsetDoc);
		}
		if (!this.flags.skipSecurity && !SecurityProfileImpl.skipAllRestrictions(this.nwCtx)) {
			processNonSecurityRestrictedFields(updateInformation.liveRecord, unsetDoc);
		}


		// The record id is already in the filter, so nwId is dropped from the data; encryption
		// happens only after validation and restriction checks, which therefore see plain values.
		this.updateDoc.remove("nwId");
		EncryptedFieldsUtils.encryptSecureFields(this.bdm, this.updateDoc, false);

		this.updateDoc.remove("NateId");
		// The workflow instance is taken out of the written data and passed on through
		// UpdateInformation.
		final Object workflowInstance = this.updateDoc.remove("znwWorkflowInstance");

		// In passthrough mode no fields are removed from the stored record.
		if (!flags.passthrough) 
			updateStatement.setRemoveFields(unsetDoc); 

		//customizations
		if (this.bdm.isSparseTable() && !this.flags.skipCustomization) {

			final CustomizationInfo customInfo = new CustomizationInfo() 
					.setBdm(this.bdm)
					.setCustomObjectId(updateInformation.savenwId)
					.setCustomObject(this.updateDoc)
					.addLockedFields(lockedValues.keySet())
					.setTable(this.object);

			CustomizationDriver.saveCustomization(this.nwCtx, customInfo);
			this.updateDoc = customInfo.getCustomObject();
		}

		// Replaces the copy given to the builder in preUpdate with the fully processed document.
		updateStatement.setNwDataDoc(this.updateDoc);
		NwDbUpdateResult updateResult = updateStatement.execute(connection);

		updateInformation.setUpdateResult(updateResult); 
		updateInformation.setWorkflowInstance(workflowInstance); 
		updateInformation.setLockedValues(lockedValues);


		return updateInformation; 

	}
	/**
	 * Arguments normally come from the UpdateInformation filled by executeUpdate; the order below
	 * matters because masking, workflow, locked values and sub-table saving all change updateDoc
	 * before triggers and listeners see it.
	 */
	public NwUpdate postUpdate(NwDbUpdateResult updateResult, NwDbConnection connection, Object workflowInstance, Map<String, Object> lockedValues, String savenwId) throws NwException
	{

		// Upsert inserts the processed document, already stripped of nwId and encrypted, only when
		// the update matched no rows; rows still comes from the update count, so it stays 0.
		if (updateResult.getNumberOfRecordsUpdated() == 0 && this.flags.upsert) {
			final NwDbInsertResult insertResult = new NwDbInsertStatementHighLevelBuilder(this.nwCtx, this.object, this.updateDoc).build().execute(connection);
			this.upsertId = insertResult.getNwId();
			this.inserted = insertResult.getNumberOfRecordsInserted() > 0;
			updateDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());
		}
		if (updateResult.getNumberOfRecordsUpdated() > 0)
			updateDoc.put("nwLastModifiedDate", updateResult.getNwLastModifiedDate());

		// The stored data is already written, so only the returned document is masked.
		EncryptedFieldsUtils.maskSecureFields(this.nwCtx, this.bdm, this.updateDoc);

		// Workflow runs after a real update, or when nothing was left to write and the role has
		// some update access on the table.
		if (this.bdm.isWorkflowEnabled(nwCtx) && 
				(updateResult.getNumberOfRecordsUpdated() > 0 || 
				(this.updateDoc.isEmpty() && this.nwCtx.getPermRole().hasAnyUpdateAccess(this.nwCtx, this.bdm)))) {
			processWorkflow(workflowInstance, savenwId, connection);
		}

		this.rows = updateResult.getNumberOfRecordsUpdated();
		//put the locked fields back in to the udpate for the return value
		this.updateDoc.putAll(lockedValues);

		// processWorkflow has already read WorkflowChanged, so resetting it here only affects the
		// returned document.
		if (workflowInstance instanceof Document) {
			((Document) workflowInstance).put("WorkflowChanged", false);
			this.updateDoc.put("znwWorkflowInstance", workflowInstance);
		}

		//update internal lists if update was not internal
		if (this.bdm.getHasMainList() && !this.flags.skipValidate) {
			// Every main-list sub table is saved with the same record id, even when no row was
			// updated.
			for (final String entry : this.bdm.getMainList()) {
				this.updateDoc.put("nwId", savenwId);
				SubTableMainExpansion.saveSubTable(this.bdm, this.nwCtx, entry, this.updateDoc, this.flags.skipNateProcessing);
			}
		}


		//add Ids to the updatedoc if they were not passed
		if (this.rows > 0 && this.updateDoc.getString("nwId") == null) {
			this.updateDoc.put("nwId", savenwId);
		} 

		// Zero rows can mean a missing record, a last-modified conflict or a row-security refusal;
		// handleNoRowsUpdated tells these apart.
		if (this.rows == 0) {
			handleNoRowsUpdated(connection);
		}


		// The listener gets the before image and the masked after image, and is registered even
		// when no row changed.
		if (this.mutationCubesImpacted) {
			CubeEventTriggerContextListener listener = new CubeEventTriggerContextListener();
			this.nwCtx.addListener(listener);
			listener.addUpdate(this.object, this.preUpdateRecord, this.updateDoc);
		}

		// Post-update triggers run only when rows changed; with an id the stored row is read back
		// on the same connection so triggers see persisted values, and a missing row raises
		// DID_NOT_FIND_NWID.
		if (this.rows > 0 && this.executeTriggers && this.bdm.postUpdateTrigger != null
				&& !this.bdm.postUpdateTrigger.isEmpty()) {
			//lookup updated record if we have nwId otherwise pass updateDoc
			Document useDoc;
			if (savenwId != null) {
				try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, this.bdm.getbdmName())
						.setStreamMode(true)
						.setFilterCriteria(new Document("nwId", savenwId))
						.build()
						.execute(connection)) {
					
					if (!resultSet.hasNext()) {
						throw new NwSysUpdateException(ErrorCode.DID_NOT_FIND_NWID, savenwId);
					}
					useDoc = resultSet.next();
				}
			}
			else {
				useDoc = this.updateDoc;
			}
			final TriggerProcessor trigs = new TriggerProcessor(this.nwCtx, this.bdm);
			trigs.processTriggers(this.bdm.postUpdateTrigger, this.updateDoc.getString("nwLastModifiedDate"), useDoc, this.nwCtx.getErrorDoc(), this.nwCtx.getUiHintsDoc());			
		}
		return this;
	}

	/**
	 * Recomputes the trigger time from the effective-date field in updateDoc and the instance
	 * offset. Example: stored time T1 and computed T2 differ and an instance id exists, so both
	 * the transaction record and the workflow instance record get T2; when the two are equal
	 * nothing is written.
	 */
	public void workflowEffectiveDateModified(final NwDbConnection connection, final Document workflowInstanceRecord, final String saveNwId)throws NwException
	{
		final ZnwWorkflowInstance workflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceRecord); {

			final String effectiveDateDataItem = workflowInstance.getEffectiveDateDataItem();
			final String effectiveDateOffset = workflowInstance.getEffectiveDateOffset();
			final String workflowTriggerTime = workflowInstance.getWorkflowTriggerTime();
			final String newTriggerTime = WorkflowUtilities.generateEffectiveTriggerTime(nwCtx,
					this.updateDoc.getString(effectiveDateDataItem),
					effectiveDateOffset);
			if (!StringUtils.equals(newTriggerTime, workflowTriggerTime)
					&& workflowInstance.getWorkflowInstanceId() != null) {
				workflowInstance.setWorkflowTriggerTime(newTriggerTime);
				WorkflowUtilities.updateTransactionRecordZnwWorkflowInstance(nwCtx, connection, this.object,
						saveNwId, null, null, workflowInstance);
				
				//update WorkflowInstance
				WorkflowUtilities.updateWorkflowInstanceRecord(nwCtx,
						new Document("WorkflowTriggerTime", newTriggerTime),
						workflowInstance.getWorkflowInstanceId());
			}
		}

	}

	/**
	 * Runs only after an update matched no rows; it either throws to explain why or returns
	 * quietly when the record cannot be found or no String nwId is available.
	 */
	private void handleNoRowsUpdated(final NwDbConnection connection) throws NwException {

		boolean fetchTried = false;
		Document existingRecord = null;
		
		Object nwId = this.query.getFetchSpec().getFilterCriteria().get("nwId");
		// An update built from the query parameters holds its nwId filter in the $and list.
		final Object andFilters = this.query.getFetchSpec().getFilterCriteria().get("$and");
		// The $and list is searched only for last-modified updates; if several entries carry nwId,
		// the last one wins.
		if (nwId == null && ifLastModifiedUpdate && andFilters instanceof List) {
			for (final Object filter : (List<?>) andFilters) {
				if (filter instanceof Document && ((Document) filter).get("nwId") != null) {
					nwId = ((Document) filter).get("nwId");
				}
			}
		}
		// Only a non-empty String nwId triggers the lookup.
		if (nwId != null && nwId.getClass() == String.class && !StringUtils.isEmpty((String) nwId)) {
			
			try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(this.nwCtx, this.object)
					.setFilterCriteria(new Document("nwId", nwId))
					.setStreamMode(true)
					.build()
					.execute(connection)) {

				if (resultSet.hasNext()) {
					existingRecord = resultSet.next();
				}				
				fetchTried = true;
			}
		}

		// the record exists, check to see if the last updated version is being updated
		if (ifLastModifiedUpdate && existingRecord != null) {

			// The found record must belong to the caller's tenant before its dates are compared.
			final String tenantStr = existingRecord.getString("nwTenantStripe");
			if (StringUtils.isEmpty(tenantStr)) {
				throw new NwSysUpdateException(ErrorCode.MISSING_TENANT);
			}
			if (!tenantStr.equals(this.nwCtx.getTenant())) {
				throw new NwSysUpdateException(ErrorCode.BAD_TENANT, tenantStr);
			}
			final String foundLastModified = existingRecord.getString("nwLastModifiedDate");
			// The conflict is raised only when both dates are present and differ. Example: header
			// value X and stored value Y throw MODIFIED_BY_ANOTHER_USER; an empty header or an
			// empty stored date falls through.
			if (!StringUtils.isEmpty(originalLastModified) && !StringUtils.isEmpty(foundLastModified) && !originalLastModified.equals(foundLastModified)) {

				final Document foundRecord = existingRecord;
				final String lastModifiedUser = foundRecord.getString("nwLastModifiedByUser");

				NwServerLogger.debug(() -> String.format(
						"Document has been modified by another user; table=%s, nwId=%s, nwLastModifiedByUser: %s, nwLastModifiedDate: %s vs %s",
						this.object, foundRecord.getString("nwId"), lastModifiedUser, foundRecord.getString("nwLastModifiedDate"), this.updateDoc.getString("nwLastModifiedDate")));
				
				NwServerLogger.testTrace(() -> String.format(
						"Document has been modified by another user; table=%s, nwId=%s, update baseVersion: %s, found baseVersion: %s",
						this.object, foundRecord.getString("nwId"), originalLastModified, foundLastModified));
				
				throw new NwSysUpdateException.NwSysUpdatedByAnotherUser(NwSysUpdateException.NwSysUpdatedByAnotherUser.ErrorCode.MODIFIED_BY_ANOTHER_USER, foundRecord.getString("nwId"), this.object, lastModifiedUser);
			}

		}
		// The record exists yet was not updated, so under row security this is treated as an
		// authorization failure; a missing record produces no error.
		if (!this.nwCtx.isSkipRowSecurity() && !this.nwCtx.getFullAccessUpdate() && fetchTried && existingRecord != null) {
			throw new NwSysUpdateException(ErrorCode.UPDATE_FAILED_AUTH, this.object);
		}

	}

	/**
	 * Runs the three phases in order; a null from preUpdate returns at once with rows 0, and
	 * executeUpdate fills the same UpdateInformation that postUpdate then reads.
	 */
	public NwUpdate update() throws NwException {

		final UpdateInformation updateInformation = preUpdate(); 
		if (updateInformation == null) return this; 
		executeUpdate (updateInformation, updateInformation.updateStatement, updateInformation.connection);		
		return postUpdate (updateInformation.updateResult, updateInformation.connection, updateInformation.workflowInstance, updateInformation.lockedValues, updateInformation.savenwId);

	}

	/**
	 * Detail tables whose header table has workflow enabled do not queue their own state change.
	 * Queued operations are stored in the context property WorkflowOperations; the first queue
	 * creates the list and registers one WorkflowContextListener, and the operation records the
	 * current state and type at this point.
	 */
	private void processWorkflow(final Object workflowInstance, final String savenwId, final NwDbConnection connection) throws NwException {

		if (bdm.isWorkflowEnabled(nwCtx) && workflowInstance instanceof Document) {
			//if the workflow record has changed run the workflow
			if (((Document) workflowInstance).getBoolean("WorkflowChanged", false) && 
					(bdm.getTableType() != NwTableType.Detail || 
							!bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx))) {
				final WorkflowUpdateProcessor workflow =  new WorkflowUpdateProcessor.Builder()
						.setTransactionNwId(savenwId)
						.setTransactionTable(this.object)
						.setNwContext(this.nwCtx)
						.setNwDbConnection(connection)
						.setTriggerType(WorkflowTriggerType.MANUAL)
						.setPreUpdateRecord(preUpdateRecord)
						.setGenerateCubeEvents(!mutationCubesImpacted)
						.build();

				@SuppressWarnings("unchecked")
				List<WorkflowOperation> list = nwCtx.getProperty(List.class, "WorkflowOperations");
				if(list == null)
				{
					list = new ArrayList<>();
					this.nwCtx.setProperty("WorkflowOperations", list);
					this.nwCtx.addListener(new WorkflowContextListener());
				}
				final WorkflowOperation workflowOp = new WorkflowOperation(workflow,((Document)workflowInstance).getString("WorkflowCurrentState"),((Document)workflowInstance).getString("WorkflowCurrentStateType"));
				list.add(workflowOp);
			}
			//otherwise update the trigger time from the effective date
			else {
				// Without a state change, the trigger time is recomputed only when DateToPost is
				// set.
				if (StringUtils.isNotEmpty(((Document) workflowInstance).getString("DateToPost"))) {
					workflowEffectiveDateModified(connection, (Document) workflowInstance, savenwId);
				}
			}
		}
	}

	/**
	 * Fetches the live record lazily once and caches it; checked exceptions are wrapped in a
	 * runtime exception because Supplier.get cannot throw them, and it reads the outer object and
	 * bdm at call time.
	 */
	private class NwUpdateRecordSupplier implements Supplier<Document>
	{
		private Document record;
		private final String nwId;
		NwUpdateRecordSupplier(Document record, String nwId) { this.record = record; this.nwId = nwId;}
		@Override 
		public Document get() { 
			if (this.record == null) {
				if (StringUtils.isEmpty(nwId)) {
					throw new NwSupplierRunTimeException(NwSupplierRunTimeException.ErrorCode.NWID_NULL_IN_NWUPDATE); 
				}
				try {
					this.record = NwSupplierUtils.fetchRecord(nwCtx, object, bdm, nwId);
				} catch (NwException ex) { 
					throw new NwSupplierRunTimeException(ex, NwSupplierRunTimeException.ErrorCode.FETCH_THREW_EXCEPTION_IN_SUPPLIER); 
				}
			}
			return this.record; }	
	}


	/**
	 * Skipped when skipStrip is on; the live record's workflow instance is passed on so the role's
	 * restrictions can depend on it.
	 */
	private void processSecurityRestrictedFields(final Document liveRecord, final List<String> unsetDoc) throws NwException{

		final Document workflowInstance = (liveRecord != null ? liveRecord.getDocument("znwWorkflowInstance") : null); 


		if (!this.flags.skipStrip) {
			final List<UpdateSecurityProfile.SecurityRestrictedField> updateRestrictedFieldList = buildUpdateRestrictedFieldsList(workflowInstance);

			for (final UpdateSecurityProfile.SecurityRestrictedField restrictedField : updateRestrictedFieldList) {
				final DataDictBuilder ddItem = this.bdm.getDataItem(restrictedField.getFieldName());
				
				if (ddItem == null) {
					//the field listed for security is a foreign relationship item, nothing to check here
					continue;
				}
				
				// Restricted blob-type fields are dropped from both the written data and the
				// removal list, so they are neither changed nor cleared; other fields are checked
				// against the live record by UpdateSecurityProfile.
				if (UpdateSecurityProfile.getBlobDataItemList().contains(ddItem.getDataItemType())) {
					this.updateDoc.remove(restrictedField.getFieldName());
					unsetDoc.remove(restrictedField.getFieldName());
				} else {
					UpdateSecurityProfile.checkSecurityRestrictedField(restrictedField, this.updateDoc, liveRecord, this.bdm);
				}
			}
		}
	}

	/**
	 * Copies each RestrictedField's filter item name, replacement text and options into the form
	 * UpdateSecurityProfile checks; the list follows the set's iteration order.
	 */
	private List<UpdateSecurityProfile.SecurityRestrictedField> buildUpdateRestrictedFieldsList(Document workflowInstance) throws NwException {

		final List<UpdateSecurityProfile.SecurityRestrictedField> updateRestrictedFieldList = new ArrayList<>();
		final Set<RestrictedField> restrictedFieldsSet = this.nwCtx.getPermRole().getRestrictedFields(this.nwCtx, this.object, this.bdm, 1, workflowInstance);

		for (final RestrictedField restrictedField: restrictedFieldsSet) {
			// transfer over the restricted fields information.
			updateRestrictedFieldList.add(new UpdateSecurityProfile.SecurityRestrictedField(
					restrictedField.getFilterDataItemName(),
					restrictedField.getReplaceText(),
					restrictedField.getReplacementOptions()
					));			
		}

		return updateRestrictedFieldList;

	}

	/**
	 * Checks the table's locked fields and, for workflow tables, the union of app-level UI hint
	 * fields and cube-configured fields for the current state; a workflow table without an
	 * instance, or an instance without WorkflowName, fails.
	 */
	private void processNonSecurityRestrictedFields(final Document liveRecord, final List<String> unsetDoc) throws NwException {

		final Document workflowInstanceDoc = (liveRecord != null ? liveRecord.getDocument("znwWorkflowInstance") : null); 

		for(final String lockedField : this.bdm.getLockedList()) {
			checkRestrictedField(liveRecord, unsetDoc, lockedField);
		}

		if(this.bdm.isWorkflowEnabled(nwCtx)) {
			if(workflowInstanceDoc == null)
			{
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_WORKFLOW_INSTANCE);
			}
			final ZnwWorkflowInstance znwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceDoc);
			final String workflowName = znwWorkflowInstance.getWorkflowName();

			NwDebugUtils.requireNonEmpty(workflowName, "Invalid znwWorkflowInstance. Missing WorkflowName field: " + workflowInstanceDoc);

			final Set<String> workflowRestrictedFields = WorkflowUtilities.getWorkflowAppLevelUIHints(this.nwCtx, this.object, workflowName);
			final String currentState = znwWorkflowInstance.getCurrentState();
			final String currentStateType = znwWorkflowInstance.getCurrentStateType();

			workflowRestrictedFields.addAll(CubeCacheManager.getRestrictedFields(this.nwCtx, this.object, currentState, currentStateType));
			for (final String workflowRestrictedField: workflowRestrictedFields) {
				checkRestrictedField(liveRecord, unsetDoc,workflowRestrictedField);
			}
		}
	}

	/**
	 * Names unknown to the data dictionary are ignored; blob-type fields are removed from the
	 * update and the removal list, and all others are checked against the live record.
	 */
	private void checkRestrictedField(final Document liveRecord, final List<String> unsetDoc, final String restrictedField) throws NwSysAuthorizationException {
		
		final DataDictBuilder ddItem = this.bdm.getDataItem(restrictedField);
		
		if (ddItem == null) {
			//This is a foreign relationship item, not table data field. Nothing to do in here.
			return;
		}


		if (UpdateSecurityProfile.getBlobDataItemList().contains(ddItem.getDataItemType())) {
			this.updateDoc.remove(restrictedField);
			unsetDoc.remove(restrictedField);
		} else {
			UpdateSecurityProfile.checkRestrictedField(liveRecord, this.updateDoc, restrictedField, this.object);
		}
	}

}
