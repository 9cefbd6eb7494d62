/*
 * Turns an object from a base lifecycle into a customization record for the current tenant.
 * execute swaps the caller's document for the stored original and validates the language.
 * customizeActionGeneral then checks eligibility and duplicates, optionally loads the translation
 * record, and branches on whether the table is a lifecycle table. Lifecycle tables get extra
 * checks and lifecycle, owner and delta fields, then a header-detail copy for WorkflowHeader or a
 * single-row insert otherwise. Every branch inserts through skipSecurityWrapper and ends by
 * registering the change with WorkbenchHandler. All steps mutate the shared this.doc in place, so
 * each step sees the fields set by earlier ones.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.customization.utils.CustomizationWorkflowStatus;
import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.logicblocks.LogicBlockObjectLifecycle;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.migration.HDMigration;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.function.NwSupplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleCustomize extends ObjectLifecycle {

	protected ObjectLifecycleCustomize(NwContext nwCtx, String schema, Document doc) throws NwSysObjectLifecycleException {
		super(nwCtx, schema, doc);
	}

	/**
	 * Customize copies the object from the base lifecycle to a customization
	 * lifecycle.
	 * 
	 * @throws NwException
	 */

	@Override
	public void execute() throws NwException {
		// The incoming document is replaced by what fetchOriginalDoc returns before any check
		// runs, so every check and copied field below reads that document rather than the
		// caller's.
		Document originalDoc = this.fetchOriginalDoc(this.nwCtx, this.doc, this.tableSchema);
		this.setDoc(originalDoc);
		LanguageValidation.validateLanguage(this.nwCtx);
		this.customizeActionGeneral();
		// The branches already set the tenant stripe, but setting it again here guarantees the
		// document queued for indexing carries the current tenant whichever branch ran.
		this.doc.put("nwTenantStripe", this.nwCtx.getTenant());
		// add this index to the metadata update list
		MetadataUtils.queueIndexObjectLifecycle(this.nwCtx, this.tableSchema, this.doc);
	}

	/**
	 * This Method handles creating customize objects for all table types.
	 * 
	 * @throws NwException
	 */
	private void customizeActionGeneral() throws NwException {
		// Only the first entry in the key map's iteration order is used later as the lookup key in
		// customizeLifecycleObject; with a composite key the other parts play no part in that
		// lookup.
		String key = (String) this.keyValueMap.keySet().toArray()[0];
		// Eligibility is checked first, so an ineligible object fails before any duplicate query
		// or record fetch.
		this.customizeCheck();
		// The values to check come from the reloaded document, not from keyValueMap, and
		// LinkedHashMap keeps the key parts in the key map's order.
		Map<String, String> keyValueMapToCheck = new LinkedHashMap<>();
		for (String keyPart : this.keyValueMap.keySet()) {
			keyValueMapToCheck.put(keyPart, this.doc.getString(keyPart));
		}
		ObjectLifecycleCopyCustomizeUtils.checkIfExists(this, keyValueMapToCheck, false, false);

		BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema);
		Set<String> translatableFields = bdm.getTranslatableFieldNames();

		// The translation record is fetched only for tables with translatable fields, looked up by
		// nwId, and only the first match is kept.
		if (CollectionUtils.isNotEmpty(translatableFields)) {
			try (ResultSet result = NateService.getService()
					.createFetchOperation(
							this.nwCtx,
							new FetchSpecification.Builder()
									.setTable(this.tableSchema)
									.setFilterCriteria(new Document("nwId", this.doc.getString("nwId")))
									.build())
					.execute()) {
				if (result.hasNext()) {
					this.nateRecord = result.next();
				}
			}

		}
		ObjectLifecycleTranslationHandler.prepareRecordForInsert(bdm.getTranslatableFieldNames(), this.nateRecord);

		// When a record was loaded, its data document becomes this.doc, so later edits land in the
		// record's data; customizeNonLifecycleObject relies on this when it inserts through the
		// record.
		if (this.nateRecord != null) {
			this.doc = this.nateRecord.getDataDocument();
		}

		// Tables listed in lifeTables get the lifecycle checks and fields; every other table takes
		// the plain customization insert.
		if (ObjectLifecycleConstants.lifeTables.contains(this.tableSchema)) {
			this.customizeLifecycleObject(key);
		} else {
			this.customizeNonLifecycleObject();
		}
	}

	/**
	 * The checks run in order and the first failure throws. The table must be a merge table, and
	 * the object must not be owned or already a customization. Its pattern must not be fully
	 * locked, and it must not be a LogicBlock in a nextbot family.
	 */
	private void customizeCheck() throws
			NwException {
		if (!CustomizationDBUtils.isMergeTable(this.tableSchema)) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.TABLE_NOT_CUSTOMIZABLE, new String[] { this.tableSchema });
		} else if (CustomizationUtils.isOwned(this.nwCtx, this.doc)) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_CUSTOMIZE_OWNED_OBJECT, new String[] { this.tableSchema });
		} else if (CustomizationUtils.isCustomize(this.doc)) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_CUSTOMIZE_CUSTOMIZED_OBJECT,
					new String[] { this.tableSchema });
		} else {
			BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema);
			CustomizationPatternInfo objectPattern = CustomizationPatternHandler.getPattern(this.nwCtx, this.tableSchema, this.doc.getString("nwId"),
					null, bdm);
			// A full lock blocks customization for every table except Applications.
			if (objectPattern.isFullLock() && !StringUtils.equalsAny(this.tableSchema, new CharSequence[] { "Applications" })) {
				throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.OBJECT_LOCKED_FROM_CUSTOMIZATION, new String[0]);
			}
			if (StringUtils.equals(this.tableSchema, "LogicBlocks")) {
				// A missing SystemGroup defaults to an empty string, so it is rejected only if the
				// nextbot family set contains that empty value.
				String lbFamily = this.doc.getString("SystemGroup", "");
				if (ObjectLifecycleConstants.nextbotFamilies.contains(lbFamily)) {
					throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_CUSTOMIZE_NEXTBOT_LBS, new String[] { lbFamily });
				}
			}
		}
	}

	private void customizeLifecycleObject(String key) throws NwException {
		// Copying is refused only when both the lifecycle and the tenant match the current
		// context; the same lifecycle under another tenant is allowed.
		if (this.doc.getString("Lifecycle").equals(this.nwCtx.getLifecycle())
				&& StringUtils.equals(this.doc.getString("nwTenantStripe"), this.nwCtx.getTenant())) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_COPY_FROM_SAME_LIFECYCLE, new String[0]);
		}
		// Finds a live record with the same key value in the current tenant and lifecycle. Tenancy
		// is skipped in the builder because the tenant is already an explicit filter field.
		Document query = new Document("nwTenantStripe", this.nwCtx.getTenant());
		query.put("Lifecycle", this.nwCtx.getLifecycle());
		query.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		String value = (String) this.keyValueMap.values().toArray()[0];
		query.put(key, value);
		// Read access is needed before searching for an existing copy; insert access is checked
		// separately further down.
		boolean access = this.nwCtx.getPermRole().hasAnyReadAccess(this.nwCtx, BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema));

		if (!access) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED, new String[0]);
		} else {
			// All filter fields are compared as text except nwNateId, which is typed as an ID.
			Map<String, NwDataFieldType> queryFieldTypes = Map.of("nwTenantStripe", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT,
					key, NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.ID);
			try (NwDbConnection conn = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANTCORE);
					NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(this.nwCtx, this.tableEntry).setSkipTenancy(true)
							.setStreamMode(true).setFilterCriteria(query).setFieldTypeMap(queryFieldTypes).build().execute(conn);) {
				// Any match at all means this object already has a copy in the current lifecycle.
				if (resultSet.hasNext()) {
					throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.OBJECT_ALREADY_IN_LIFECYCLE, new String[0]);
				}
			}

		}
		// The delta is built before Lifecycle, owner and tenant are overwritten, so it captures
		// the base object's identity rather than the new copy's.
		CustomizationDelta delta = new CustomizationDelta().withBaseIdentity(this.doc);
		this.doc.put("Lifecycle", this.nwCtx.getLifecycle());
		// The copy starts open, unlocked and owned by the current user, whatever the base object's
		// state was.
		this.doc.put("ObjectStatus", "OPEN");
		this.doc.put("UserLock", "");
		this.doc.put("ObjectOwner", this.nwCtx.getUser());
		// The parent link is cleared only when the table defines a parent field.
		if (!StringUtils.isEmpty(this.parentField)) {
			this.doc.put(this.parentField, "");
		}
		// The base object's ObjectStamp is kept on the copy as BaseObjectStamp.
		this.doc.put("BaseObjectStamp", this.doc.getString("ObjectStamp"));
		this.doc.put("nwObjectDelta", delta.asDocument());
		this.doc.put("nwTenantStripe", this.nwCtx.getTenant());
		// An existing sparse owner is kept; only an empty one is filled with the base tenant.
		if (StringUtils.isEmpty(this.doc.getString("znwSparseOwner"))) {
			this.doc.put("znwSparseOwner", this.nwCtx.getBaseTenant());
		}
		this.doc.put("IsCustomization", true);
		// Insert access is checked after the document is prepared, and Reports have their relative
		// URI updated before a failed check throws.
		access = this.nwCtx.getPermRole().hasAnyInsertAccess(this.nwCtx, BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema));
		if (StringUtils.equals(this.tableSchema, "Reports")) {
			ReportUtilities.updateRelativeUri(this.doc);
		}
		if (!access) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED, new String[0]);
		} else {
			// WorkflowHeader records are copied with their details; every other lifecycle table
			// gets a single-row insert.
			if (StringUtils.equals(this.tableSchema, "WorkflowHeader")) {
				this.customizeWorkflowObject(this.doc, delta);
			} else {
				this.customizeNonWorkflowLifecycleObject();
			}
		}
	}

	private void customizeWorkflowObject(Document recordToCustomize, CustomizationDelta delta) throws NwException {
		// Sub-table rows lose their header and row ids so that the copy gets new ones.
		prepSubTableMains(this.nwCtx, this.tableSchema, this.doc);
		// This connection is closed when this method ends.
		try (NwDbConnection conn = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANTCOREADMIN)) {
			recordToCustomize.put("nwObjectDelta", delta.asDocument());
			// The status is set to UPTODATE only when the record counts as a customization and
			// CustomizationWorkflowUtils reports it in sync with its base.
			if (CustomizationUtils.isCustomize(recordToCustomize) && CustomizationWorkflowUtils.inSyncWithBase(this.nwCtx, recordToCustomize)) {
				CustomizationWorkflowStatus.setSpecificStatus(CustomizationWorkflowStatus.CustomWorkflowStatusEnum.UPTODATE, recordToCustomize);
			}
			// The customized workflow always starts out of production.
			recordToCustomize.put("WorkflowProduction", Boolean.valueOf(false));
			// Copies header and details matched by WorkflowName without deleting first, using this
			// record as the new header. The returned header id is what the workbench entry
			// references.
			String headerId = skipSecurityWrapper(this.nwCtx, () -> {
				HDMigration hdMig = new HDMigration.Builder(conn, conn, this.tableCategory, "WorkflowHeader", "WorkflowDetail",
						new Document("WorkflowName", recordToCustomize.get("WorkflowName")), Map.of("WorkflowName", NwDataFieldType.TEXT))
								.setDeleteFirst(false).setNewHeader(recordToCustomize)
								.setCommonFields(Collections.singletonList("WorkflowName")).build();
				hdMig.copy();
				return hdMig.getCopiedHeaderId();
			});
			// Workbench
			new WorkbenchHandler(this.nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CUSTOMIZE, null, headerId, recordToCustomize, this.tableSchema)
					.trackObjectChange();
		}
	}

	private void customizeNonWorkflowLifecycleObject() throws NwException {
		try (NwDbConnection conn = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANTCORE)) {
			// The workflow instance link is dropped so the new row does not carry the base
			// object's instance.
			this.doc.remove("znwWorkflowInstance");
			// Inserts with security skipped and Nate processing turned off. The new id is written
			// back so the cache notice, triggers and workbench entry refer to the inserted row.
			String id = skipSecurityWrapper(this.nwCtx, () -> {
				NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(this.nwCtx, this.tableEntry, this.doc).setSkipNateProcessing(true)
						.build().execute(conn);
				return insertResult.getNwId();
			});
			this.doc.put("nwId", id);
			// Inserting into TableSchemas notifies the object cache, keyed by the TableSchema
			// field.
			if (this.tableSchema.equalsIgnoreCase("TableSchemas")) {
				ObjectCacheService.getService().notifyTableOperation(this.nwCtx, ObjectCacheService.TableOperationType.INSERT, BdmType.TENANTCORE,
						"TableSchemas", Collections.singletonList("TableSchema"), this.doc);
			}
			// LogicBlocks refresh their triggers only when the record has LogicBlock content.
			if (this.tableSchema.equals("LogicBlocks") && this.doc.getString("LogicBlock") != null) {
				LogicBlockObjectLifecycle.logicBlockUpdateTriggers(conn, this.nwCtx, this.doc);
			}
			// Workbench
			new WorkbenchHandler(this.nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CUSTOMIZE, null, this.doc.getString("nwId"), this.doc,
					this.tableSchema).trackObjectChange();
		}
	}

	/**
	 * Inserts an object into a special table
	 * 
	 * @throws NwException
	 */
	public void customizeNonLifecycleObject() throws NwException {
		// Unlike the lifecycle path, this path sets no lifecycle, status or owner fields and
		// checks no permissions of its own.
		CustomizationDelta delta = new CustomizationDelta().withBaseIdentity(this.doc);
		this.doc.put("nwTenantStripe", this.nwCtx.getTenant());
		if (StringUtils.isEmpty(this.doc.getString("znwSparseOwner"))) {
			this.doc.put("znwSparseOwner", this.nwCtx.getBaseTenant());
		}
		this.doc.put("IsCustomization", true);
		prepSubTableMains(this.nwCtx, this.tableSchema, this.doc);
		this.doc.put("nwObjectDelta", delta.asDocument());
		// With a loaded record, this.doc is written back into it and inserted through Nate.
		// Otherwise a plain NwInsert with Nate processing skipped is used, and both paths return
		// the new id.
		String id = skipSecurityWrapper(this.nwCtx, () -> {
			if (this.nateRecord != null) {
				this.nateRecord.setDataDocument(this.doc);
				return NateService.getService().createInsertOperation(this.nwCtx, this.nateRecord).execute().getNwId();
			} else {
				NwInsert insert = new NwInsert(this.nwCtx, this.tableSchema, this.doc);
				insert.setSkipNateProcessing(true);
				insert.insert();
				return insert.getInsertedId();
			}
		});
		this.doc.put("nwId", id);
		// Workbench
		new WorkbenchHandler(this.nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CUSTOMIZE, null, this.doc.getString("nwId"), this.doc,
				this.tableSchema).trackObjectChange();
	}

	/**
	 * Changes the record in place. For each sub-table in the main list, every sub-row loses
	 * nwHeaderId and nwId and gets the base tenant as sparse owner. A sub-table missing from the
	 * record yields an empty list and is skipped.
	 */
	private static void prepSubTableMains(NwContext nwCtx, String tableName, Document record) throws NwException {
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

		for (String subTableName : bdm.getMainList()) {
			List<Document> subRecords = DataUtils.getDocList(record, subTableName, new ArrayList<>());

			for (Document subRec : subRecords) {
				subRec.remove("nwHeaderId");
				subRec.remove("nwId");
				subRec.put("znwSparseOwner", nwCtx.getBaseTenant());
			}
		}
	}
	
	/**
	 * Turns all security off only for the duration of the call and restores the previous flag in
	 * finally, even when the call throws. If the flag was already true before, it stays true
	 * afterwards.
	 */
	private static String skipSecurityWrapper(NwContext nwCtx, NwSupplier<String> call) throws NwException {
		boolean skipSec = nwCtx.isSkipAllSecurity();
		try {
			nwCtx.setSkipAllSecurity(true);
			return call.get();
			
		} finally {
			nwCtx.setSkipAllSecurity(skipSec);
		}
	}
}
