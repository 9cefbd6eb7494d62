/*
 * Swaps a custom workflow definition into production in the WorkflowHeader and WorkflowDetail
 * tables, taking one of two paths depending on whether the incoming record is an update in
 * progress. An in-progress update takes the base workflow's name and becomes production, while the
 * live custom record holding that name is archived under the name plus today's yyyyMMdd date. An
 * archived record gets its name back by dropping that date suffix, and the live custom record
 * holding the name is turned into an update in progress. Every rename goes through
 * updateCustomization, which renames the detail rows, clears the production flag on other headers
 * of the same table, writes the header and commits.
 */
package net.sysaza.customization.mergeutility;

import static java.util.Map.entry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationWorkflowStatus;
import net.sysaza.customization.utils.CustomizationWorkflowStatus.CustomWorkflowStatusEnum;
import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowDefinitionCustomizationUpdater {

	private static final Entry<String, BdmType> WORKFLOW_HEADER_TABLE_ENTRY = entry("WorkflowHeader",
			BdmType.TENANTCOREADMIN);

	/**
	 * Field types for the by-name lookup in fetchOldCustomVersion. The second map serves the
	 * production-flag query, and the update map serves the filter used when clearing that flag.
	 */
	private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP = Map.of("nwTenantStripe",
			NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.ID, "TableSchema", NwDataFieldType.TEXT, "WorkflowName",
			NwDataFieldType.TEXT, "znwSparseOwner", NwDataFieldType.TEXT);

	private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP2 = Map.of("nwTenantStripe",
			NwDataFieldType.TEXT, "nwId", NwDataFieldType.ID, "TableSchema", NwDataFieldType.TEXT, "WorkflowProduction",
			NwDataFieldType.TRUEFALSE);

	private static final Map<String, NwDataFieldType> WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP = Map.of("nwNateId",
			NwDataFieldType.ID, "nwId", NwDataFieldType.ID);

	private static final Entry<String, BdmType> WORKFLOW_DETAIL_TABLE_ENTRY = entry("WorkflowDetail",
			BdmType.TENANTCOREADMIN);

	/**
	 * nwHeaderId is typed as text and holds the owning header's nwId.
	 */
	private static final Map<String, NwDataFieldType> WORKFLOW_DETAIL_UPDATE_FIELD_TYPE_MAP = Map.of("nwNateId",
			NwDataFieldType.ID, "nwHeaderId", NwDataFieldType.TEXT);

	private WorkflowDefinitionCustomizationUpdater() {
	}

	/**
	 * Returns the record that ends up in production, carrying its new name, production flag and
	 * status.
	 */
	public static Document execute(NwContext nwCtx, Document newCustomDoc) throws NwException {
		if (CustomizationWorkflowUtils.isAnUpdateInProgress(newCustomDoc)) {
			return moveUpdateInProgressRecIntoProd(nwCtx, newCustomDoc);
		}

		return moveArchiveRecIntoProd(nwCtx, newCustomDoc);
	}

	private static Document moveArchiveRecIntoProd(NwContext nwCtx, Document archiveDoc) throws NwException {
		CustomWorkflowStatusEnum status;
		String name = archiveDoc.getString("WorkflowName", "");
		// Strips the eight-character date suffix added on archiving, so "OrderFlow" followed by
		// eight digits becomes "OrderFlow". A name shorter than eight characters makes substring
		// throw.
		name = name.substring(0, name.length() - "yyyyMMdd".length());
		String tableName = archiveDoc.getString("TableSchema", "");
		Document oldCustomDoc = fetchOldCustomVersion(nwCtx, tableName, name);

		// Demotes the live record that holds the name to "<name>UpdateInProgress", out of
		// production and ready for review. This happens before the archive is renamed, so the name
		// is free when the archive takes it.
		if (oldCustomDoc != null) {
			String updateName = name + "UpdateInProgress";
			updateCustomization(nwCtx, oldCustomDoc, updateName, false, CustomWorkflowStatusEnum.READYTOREVIEW);
		}

		// UPTODATE if the archive matches its base. Otherwise the status is LOCKED when a live
		// record was displaced, and UPDATENEEDED when none was.
		if (CustomizationWorkflowUtils.inSyncWithBase(nwCtx, archiveDoc)) {
			status = CustomWorkflowStatusEnum.UPTODATE;
		} else if (oldCustomDoc != null) {
			status = CustomWorkflowStatusEnum.LOCKED;
		} else {
			status = CustomWorkflowStatusEnum.UPDATENEEDED;
		}

		return updateCustomization(nwCtx, archiveDoc, name, true, status);
	}

	private static Document moveUpdateInProgressRecIntoProd(NwContext nwCtx, Document newCustomDoc)
			throws NwException {
		// The production name comes from the base workflow header, not from the in-progress
		// record's own name.
		Document base = CustomizationDBUtils.fetchBaseWorkflowHeader(nwCtx, newCustomDoc);
		String newCustomName = base.getString("WorkflowName", "");
		String tableName = newCustomDoc.getString("TableSchema", "");
		Document oldCustomDoc = fetchOldCustomVersion(nwCtx, tableName, newCustomName);

		if (oldCustomDoc != null) {
			// Appends today's date as yyyyMMdd, the suffix that moveArchiveRecIntoProd later
			// strips.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String date = dateFormat.format(new Date());
			String archiveName = oldCustomDoc.getString("WorkflowName", "") + date;
			updateCustomization(nwCtx, oldCustomDoc, archiveName, false, CustomWorkflowStatusEnum.ARCHIVE);
		}

		return updateCustomization(nwCtx, newCustomDoc, newCustomName, true, CustomWorkflowStatusEnum.UPTODATE);
	}

	/**
	 * Sets the name, production flag and status on doc in place, then renames the header's live
	 * detail rows and writes the header by its nwId on one connection, committing once. The
	 * production-flag clearing in between uses its own connection and commit.
	 */
	private static Document updateCustomization(NwContext nwCtx, Document doc, String name, boolean production,
			CustomWorkflowStatusEnum status) throws NwException {
		doc.put("WorkflowName", name);
		doc.put("WorkflowProduction", production);
		CustomizationWorkflowStatus.setSpecificStatus(status, doc);

		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
			// Read before the writes. After the header update it is put back into doc, so the
			// returned document always carries the header id, or "" if doc had none.
			String headerId = doc.getString("nwId", "");
			Document updateDoc = new Document("WorkflowName", name);
			Document filterDoc = new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append("nwHeaderId", headerId);

			new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_DETAIL_TABLE_ENTRY, updateDoc)
					.setSkipNateProcessing(true).setFilterCriteriaAndFieldMap(filterDoc, WORKFLOW_DETAIL_UPDATE_FIELD_TYPE_MAP)
					.setPatchMode(true).build().execute(connect);

			markAsProductionPreUpdateTrigger(nwCtx, doc);

			new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY, doc).setSkipNateProcessing(true)
					.setNwIdFilterCriteria(headerId).build().execute(connect);

			connect.commit();

			doc.put("nwId", headerId);
		}

		return doc;
	}

	/**
	 * Returns the first live header matching tenant, table and exact workflow name, or null. The
	 * tenant is filtered explicitly because tenancy handling is skipped.
	 */
	private static Document fetchOldCustomVersion(NwContext nwCtx, String tableName, String workflowName)
			throws NwException {
		Document queryDoc = new Document();
		queryDoc.put("nwTenantStripe", nwCtx.getTenant());
		queryDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		queryDoc.put("TableSchema", tableName);
		queryDoc.put("WorkflowName", workflowName);
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "WorkflowHeader");

		try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
						WORKFLOW_HEADER_TABLE_ENTRY).setFilterCriteria(queryDoc)
								.setFieldTypeMap(WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP).setSkipNateProcessing(true)
								.setSkipTenancy(true).setStreamMode(true).build().execute(connection)) {

			if (resultSet.hasNext()) {
				return resultSet.next();
			}

			return null;
		}
	}

	/**
	 * Does nothing unless doc is marked production. Otherwise it finds every other production
	 * header for the same tenant and table and sets WorkflowProduction to false on its live row,
	 * leaving doc's record as that table's production workflow.
	 */
	private static void markAsProductionPreUpdateTrigger(NwContext nwCtx, Document inDoc) throws NwException {
		// updateCustomization always sets WorkflowProduction before this call, so the unboxed
		// Boolean is present.
		if (!inDoc.getBoolean("WorkflowProduction")) {
			return;
		}

		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY.getValue())) {
			Document queryDoc = new Document("TableSchema", inDoc.getString("TableSchema", ""));
			queryDoc.put("nwTenantStripe", nwCtx.getTenant());

			// With no nwId there is nothing to exclude, so every production header of the table is
			// cleared.
			if (!StringUtils.isEmpty(inDoc.getString("nwId", ""))) {
				queryDoc.put("nwId", new Document("$ne", inDoc.getString("nwId", "")));
			}

			queryDoc.put("WorkflowProduction", true);

			try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
					WORKFLOW_HEADER_TABLE_ENTRY).setSkipTenancy(true).setFilterCriteria(queryDoc)
							.setFieldTypeMap(WORKFLOW_HEADER_QUERY_FIELD_TYPE_MAP2).setStreamMode(true).build()
							.execute(connect)) {

				while (resultSet.hasNext()) {
					Document updateDoc = resultSet.next();
					updateDoc.put("WorkflowProduction", false);
					// Each header found is updated through its own nwId and restricted to the live
					// row.
					Document filterDoc = new Document("nwNateId", NateRecordType.LIVE_NATE_ID);
					filterDoc.put("nwId", updateDoc.getString("nwId", ""));
					new NwDbUpdateStatementLowLevelBuilder(nwCtx, WORKFLOW_HEADER_TABLE_ENTRY, updateDoc)
							.setFilterCriteriaAndFieldMap(filterDoc, WORKFLOW_HEADER_UPDATE_FIELD_TYPE_MAP)
							.setSkipNateProcessing(true).build().execute(connect);
				}
			}

			connect.commit();
		}
	}

}
