/*
 * Moves an existing customization record into the current lifecycle by updating it in place rather
 * than inserting a new row. execute validates the language and runs copyCustomizedObject. That
 * method prepares the document, checks read access, the draft-mode LogicBlock rule and name
 * clashes, then sets Lifecycle and updates the row by nwId. Afterwards the cache and triggers are
 * refreshed where they apply, and execute records the change with WorkbenchHandler, passing the
 * same nwId as both source and target because no new row is created.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Collections;
import java.util.Map;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.LogicBlockObjectLifecycle;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Moves a customized object into the current lifecycle.
 */
class ObjectLifecycleCustomizeCopy extends ObjectLifecycle {

	public ObjectLifecycleCustomizeCopy(NwContext nwCtx, String schema, Document doc) throws NwSysObjectLifecycleException {
		super(nwCtx, schema, doc);
	}

	@Override
	public void execute() throws NwException {
		LanguageValidation.validateLanguage(this.nwCtx);
		this.copyCustomizedObject();
		new WorkbenchHandler(this.nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_COPY, this.doc.getString("nwId"),
				this.doc.getString("nwId"), this.doc, this.tableSchema).trackObjectChange();
	}

	/**
	 * Updates the customized object so that it belongs to the current lifecycle.
	 * 
	 * @throws NwException
	 */
	private void copyCustomizedObject() throws NwException {
		// prep document for copy
		this.prepDocumentForCopy();
		// perform validations for doc in copy
		String tableUniqueKeyName = (String) this.keyValueMap.keySet().toArray()[0];
		// Validation runs on the prepared document and before Lifecycle is overwritten, so a
		// failure leaves the stored row untouched.
		this.copyCustomizeValidations(tableUniqueKeyName);
		this.doc.put("Lifecycle", this.nwCtx.getLifecycle());

		String nwIdToUpdate = this.doc.getString("nwId");
		try (NwDbConnection copyConnection = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANTCORE)) {

		// The row is updated in place using its own nwId as the filter, so the customization keeps
		// its id across the copy.
		new NwDbUpdateStatementLowLevelBuilder(this.nwCtx, Map.entry(this.tableSchema, BdmType.TENANTCORE), this.doc).setNwIdFilterCriteria(nwIdToUpdate)
				.build().execute(copyConnection);

		// TableSchemas changes are reported to the cache as an INSERT even though this path
		// performs an update.
		if (this.tableSchema.equalsIgnoreCase("TableSchemas")) {
			ObjectCacheService.getService().notifyTableOperation(this.nwCtx, ObjectCacheService.TableOperationType.INSERT, BdmType.TENANTCORE,
					"TableSchemas", Collections.singletonList("TableSchema"), this.doc);
		}
		if (this.tableSchema.equals("LogicBlocks") && this.doc.getString("LogicBlock") != null) {
			LogicBlockObjectLifecycle.logicBlockUpdateTriggers(copyConnection, this.nwCtx, this.doc);
		}
		}
	}

	/**
	 * validate the customize data for copy
	 * @param uniqueIdentifierName
	 * @throws NwException
	 */
	private void copyCustomizeValidations(String uniqueIdentifierName) throws NwException {
		if (!this.nwCtx.getPermRole().hasAnyReadAccess(this.nwCtx, BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema))) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED, new String[0]);
		} else if (this.tableSchema.equals("LogicBlocks") && this.doc.getBoolean("DraftMode", false)
				&& StringUtils.equals(this.nwCtx.getLifecycle(), this.nwCtx.getZoneData().getBaseLife())) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_COPY_DRAFT_MODE_LB, new String[0]);
		} else {
			// The clash check searches for the CopyName value under the table's unique key. The
			// search covers customizations only, in the current lifecycle and tenant.
			String newName = this.doc.getString("CopyName");
			Document queryDocument = new Document(uniqueIdentifierName, newName);
			queryDocument.put("Lifecycle", this.nwCtx.getLifecycle());
			queryDocument.put("nwTenantStripe", this.nwCtx.getTenant());
			queryDocument.put("IsCustomization", true);

			// This query uses the table's own category connection and leaves tenancy handling on,
			// while also filtering on the tenant stripe explicitly.
			try (NwDbConnection conn = NwDbConnection.getConnection(this.nwCtx, this.tableCategory);
					NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(this.nwCtx, this.tableEntry).setFilterCriteria(queryDocument)
							.setFieldTypeMap(Map.of(uniqueIdentifierName, NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT, "nwTenantStripe",
									NwDataFieldType.TEXT, "IsCustomization", NwDataFieldType.TRUEFALSE))
							.setStreamMode(true).build().execute(conn);) {
				if (resultSet.hasNext()) {
					throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.OBJECT_ALREADY_IN_LIFECYCLE, new String[0]);
				}
			}
		}
	}
}
