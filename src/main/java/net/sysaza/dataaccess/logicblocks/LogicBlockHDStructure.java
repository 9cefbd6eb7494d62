/*
 * Keeps one header record and its detail records in step, through NateService operations or
 * through an in-memory temp-table copy held in tempHD that is written out later. Most public
 * operations branch on isNateManaged. The Nate branch builds hdNateRecord on first use through
 * getNateRecord and buildHDNateRecord, attaches detail records as children, runs an insert,
 * update, delete or fetch operation, and takes the returned record as the new hdNateRecord. The
 * temp branch marks documents with nwLineDisposition and keeps them in tempHD until commit turns
 * every line into a single insert or update, picked by the hdStructureMode that buildHDNateRecord
 * sets. The dispositions and fetchLimit fields filter and page later getDetails calls.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.sysaza.dataaccess.nate.DeleteOperation;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The constructor used sets the manage type to NATE or TT, and afterwards only setHdStructureType
 * can change it, by switching a structure to TT when its type becomes TEMP.
 */
@LogicBlocks
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class LogicBlockHDStructure {

	/**
	 * Manage-type values, which isNateManaged compares ignoring case; sanitizeForNewTxnCall also
	 * compares against the TT value.
	 */
	public static final String HD_STRUCTURE_MANAGE_TYPE_NATE = "NATE";
	public static final String HD_STRUCTURE_MANAGE_TYPE_TT = "TT";
	/**
	 * Values that setHdStructureType accepts: NEW needs a built header record at commit, EXISTING
	 * rejects insertHeader, TEMP switches to temp-table management, and DYNAMIC is the default.
	 */
	private static final String HD_STRUCTURE_TYPE_NEW = "NEW";
	private static final String HD_STRUCTURE_TYPE_EXISTING = "EXISTING";
	private static final String HD_STRUCTURE_TYPE_TEMP = "TEMP";
	private static final String HD_STRUCTURE_TYPE_DYNAMIC = "DYNAMIC";
	/**
	 * buildHDNateRecord sets INSERT when the header has no nwId and UPDATE when the header was
	 * fetched by its nwId; commitTempTableHeaderDetail picks its operation from this value.
	 */
	private static final String HD_STRUCTURE_MODE_INSERT = "INSERT";
	private static final String HD_STRUCTURE_MODE_UPDATE = "UPDATE";
	/**
	 * Document key that holds a record's identity, read from header and detail documents.
	 */
	private static final String NW_ID = "nwId";
	/**
	 * Name of the HDStructure instance
	 */
	private String hdStructureName;
	/**
	 * Stores the original Header Document
	 */
	private Document originalHeaderDoc;
	/**
	 * The Schema name that's used for tableName for the Header Table, could be DSN
	 * Table name to these HD
	 */
	private String hdTableSchemaName;
	/**
	 * The Schema name of the Header Document
	 */
	private String headerTableSchemaName;
	/**
	 * Header DSN Name if applicable
	 */
	private String headerDSNName;
	/**
	 * The NateRecord representing the 'working' Header document
	 */
	private NateRecord hdNateRecord;
	/**
	 * The unique Id for this HD
	 */
	private String uniqueId;
	/**
	 * The type of HD structure for which this Object is an implementation
	 */
	private String hdStructureType = HD_STRUCTURE_TYPE_DYNAMIC;
	/**
	 * The type of HDStructure Mode, Insert or Update. Again, only for Non-Nate type
	 * HeaderDetails
	 */
	private String hdStructureMode = null;
	/**
	 * NateManaged
	 */
	private String hdStructureManageType = HD_STRUCTURE_MANAGE_TYPE_NATE;
	/**
	 * The parent NwContext
	 */
	private NwContext hdStructureCtx;
	/*
	 * These are only for non Nate Classes, that are TT files, and for creating a
	 * idstructure that is only of a certain disposition
	 */
	/**
	 * temporary detail data
	 */
	private LogicBlockTempHeaderDetail tempHD;

	/**
	 * Only setDispositions fills this; getDetails treats null or empty as no filter, and on temp
	 * structures a non-empty set makes it throw.
	 */
	private Set<NateDisposition> dispositions;
	/**
	 * Paging document passed to detail fetches; null means no limit, as set by setFetchLimit(-1).
	 */
	private Document fetchLimit;

	/**
	 * Nate-managed structure with a header only. tempHD stays null unless setHdStructureType later
	 * switches the type to TEMP.
	 */
	public LogicBlockHDStructure(NwContext ctx, String hdStructureName, String hdTableSchemaName,
			String headerTableSchemaName, Document headerDoc) {
		this.hdStructureCtx = ctx;
		this.hdStructureName = hdStructureName;
		this.hdTableSchemaName = hdTableSchemaName;
		this.headerTableSchemaName = headerTableSchemaName;
		this.originalHeaderDoc = headerDoc;
		this.hdStructureManageType = HD_STRUCTURE_MANAGE_TYPE_NATE;
		// The unique id comes from the context's Nate id when a Nate container exists, and is a
		// fresh UUID otherwise.
		if (ctx.hasNateContainer()) {
			setUniqueId(ctx.getNateId());
		} else {
			setUniqueId(DataUtils.getUUID());
		}
	}

	/**
	 * Temp-table structure seeded with a header and the detail lines of one detail table; more
	 * tables can be filled later through insertDetail.
	 */
	public LogicBlockHDStructure(NwContext ctx, String hdStructureName, String hdTableSchemaName,
			String headerTableSchemaName, String detailTableSchemaName, Document headerDoc, List<Document> detailDocs) {

		this.hdStructureCtx = ctx;
		this.hdStructureName = hdStructureName;
		this.hdTableSchemaName = hdTableSchemaName;
		this.headerTableSchemaName = headerTableSchemaName;
		this.originalHeaderDoc = headerDoc;
		this.hdStructureManageType = HD_STRUCTURE_MANAGE_TYPE_TT;

		// tempHD has to exist before its id is read, so this structure and its temp copy share one
		// unique id.
		tempHD = new LogicBlockTempHeaderDetail(hdTableSchemaName, headerTableSchemaName, headerDoc);
		tempHD.setDetailDocs(detailTableSchemaName, detailDocs);
		setUniqueId(tempHD.getUniqueId());

	}

	/**
	 * Will either update the header through Nate or save the temp table header and details
	 *
	 * @param ctx
	 * @throws NwException
	 */
	public void commit(NwContext ctx) throws NwException {
		// A NEW structure needs hdNateRecord to be built already, for example by insertHeader.
		// Other types build it from originalHeaderDoc when it is missing, and the header is then
		// sent as an immediate update.
		if (isNateManaged()) {
			if (this.hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_NEW) && this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.SAVE_NEW_HD_NO_HEADER_PRESENT, hdStructureName);
			}
			getNateRecord(ctx);
			if (this.hdNateRecord != null && this.hdNateRecord.getDataDocument() != null) {
				// The flag is put into the working document before updateHeader sends it, so the
				// saved header carries commitHDRecord=true.
				this.hdNateRecord.getDataDocument().put("commitHDRecord", true);
				updateHeader(ctx, this.hdNateRecord.getDataDocument());
			} else {
				throw new NwSysLBRunTimeHDStructureException(

						NwSysLBRunTimeHDStructureException.ErrorCode.HDSTRUCTURE_HEADERDOC_NULL, hdStructureName);
			}

		} else {
			// Temp structures write out the header and every detail line here, so a header
			// document must exist.
			if (this.originalHeaderDoc == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.SAVE_TEMP_HD_NO_HEADER_PRESENT, hdStructureName);
			}
			commitTempTableHeaderDetail(ctx);
		}
	}

	/**
	 * Save out all pieces of this Temporary Header and Detail
	 *
	 * @param ctx
	 * @throws NwException
	 */
	private void commitTempTableHeaderDetail(NwContext ctx) throws NwException {
		// The header record is built first because building sets hdStructureMode, which picks the
		// insert or update branch below. The returned header's fields are then merged into
		// originalHeaderDoc.
		getNateRecord(ctx);
		Map<String, LogicBlockTempDocumentList> allDetailDocs = tempHD.getAllDetailDocs();
		NateService hdNateService = NateService.getService();

		// getNateRecord builds only when an AllowMods or AllowRead lookup yields true, so the
		// record is built here directly when that lookup skipped it.
		if (this.hdNateRecord == null) {
			buildHDNateRecord(this.hdStructureCtx);
		}
		// A new header has no stored lines, so every line not marked DELETE is sent as INSERTED,
		// UPDATE lines included, and a line without a disposition counts as INSERT. For example,
		// lines INSERT, UPDATE and DELETE give two inserted children.
		if (this.hdStructureMode.equalsIgnoreCase(HD_STRUCTURE_MODE_INSERT)) {
			for (Iterator<Map.Entry<String, LogicBlockTempDocumentList>> it = allDetailDocs.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, LogicBlockTempDocumentList> pair = it.next();
				String detailTableSchemaName = pair.getKey();
				List<Document> tempDetails = pair.getValue().getTempDocumentList();
				for (Document detailDoc : tempDetails) {
					String nwLineDisposition = detailDoc.getString("nwLineDisposition", "INSERT");
					if (!nwLineDisposition.equalsIgnoreCase("DELETE")) {
						NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName)
								.dataDocument(detailDoc).disposition(NateDisposition.INSERTED).build();
						hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);
					}
				}
			}
			// One insert operation writes the header together with all attached children.
			InsertOperation insertOperation = hdNateService.createInsertOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = insertOperation.execute();
			// Keys from the executed record's document overwrite matching keys in
			// originalHeaderDoc, so holders of that document see the saved values.
			originalHeaderDoc.putAll(this.hdNateRecord.getDataDocument());
		} else { // UPDATE

			for (Iterator<Map.Entry<String, LogicBlockTempDocumentList>> it = allDetailDocs.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, LogicBlockTempDocumentList> pair = it.next();
				String detailTableSchemaName = pair.getKey();
				List<Document> tempDetails = pair.getValue().getTempDocumentList();
				for (Document detailDoc : tempDetails) {
					String nwLineDisposition = detailDoc.getString("nwLineDisposition", "INSERT");
					// On an existing header INSERT, UPDATE and DELETE lines are sent. DELETE lines
					// without an nwId, or lines with any other value, are left out of the update.
					if (nwLineDisposition.equalsIgnoreCase("INSERT")) {
						NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName)
								.dataDocument(detailDoc).disposition(NateDisposition.INSERTED).build();
						hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);
					} else if (nwLineDisposition.equalsIgnoreCase("UPDATE")) {
						// Update lines pass their own baseVersion and nwId into the child record,
						// so the service can match each line to its stored row.
						String baseVersion = detailDoc.getString("baseVersion");
						NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName)
								.dataDocument(detailDoc).disposition(NateDisposition.UPDATED).baseVersion(baseVersion)
								.nwId(detailDoc.getString(NW_ID)).build();
						hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);
					} else if (nwLineDisposition.equalsIgnoreCase("DELETE") && detailDoc.getString(NW_ID) != null) {
						NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName)
								.dataDocument(detailDoc).disposition(NateDisposition.DELETED)
								.baseVersion(detailDoc.getString("baseVersion")).nwId(detailDoc.getString(NW_ID)).build();
						hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);
					}
				}
			}
			// The header and all marked lines go out in a single update operation.
			UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = updateOperation.execute();
			originalHeaderDoc.putAll(this.hdNateRecord.getDataDocument());
		}
	}

	/**
	 * With an nwId, the stored header is fetched by identity and UPDATE mode is used. Without one,
	 * a fresh INSERTED record over originalHeaderDoc is built and INSERT mode is used. If a fetch
	 * finds nothing, this throws UNABLE_TO_FETCH_HEADER.
	 */
	private void buildHDNateRecord(NwContext ctx) throws NwException {
		if (this.originalHeaderDoc == null) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.HDSTRUCTURE_HEADERDOC_NULL, this.hdStructureName);
		}
		String nwId = this.originalHeaderDoc.getString(NW_ID, null);
		NateService hdNateService = NateService.getService();

		if (nwId != null) {
			FetchOperation fetchOperation = hdNateService.createIdentityFetchOperation(ctx, hdTableSchemaName, nwId,
					null);
			// try-with-resources closes the fetch result set on both the success path and the
			// throw path.
			try (ResultSet headerResultSet = fetchOperation.execute()) {
				if (headerResultSet.hasNext()) {
					this.hdNateRecord = headerResultSet.next();
					// The fetched record is kept, but its data is replaced by the caller's header,
					// so pending values in originalHeaderDoc take the place of the stored ones.
					this.hdNateRecord.setDataDocument(this.originalHeaderDoc);
					this.hdStructureMode = HD_STRUCTURE_MODE_UPDATE;
				} else {
					throw new NwSysLBRunTimeHDStructureException(
							NwSysLBRunTimeHDStructureException.ErrorCode.UNABLE_TO_FETCH_HEADER, nwId);
				}
			}
		} else {
			this.hdNateRecord = new NateRecord.Builder().table(this.hdTableSchemaName).dataDocument(originalHeaderDoc)
					.build();
			this.hdNateRecord.setDisposition(NateDisposition.INSERTED);
			this.hdStructureMode = HD_STRUCTURE_MODE_INSERT;
		}

	}

	/**
	 * Updates the header through Nate or sets its line disposition to UPDATE
	 *
	 * @param ctx
	 * @param newHeaderDoc
	 * @return the header NateRecord
	 * @throws NwException
	 */
	public NateRecord updateHeader(NwContext ctx, Document newHeaderDoc) throws NwException {
		// For Nate, the new document is sent at once and the executed record replaces
		// hdNateRecord.
		if (isNateManaged()) {
			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}
			NateService hdNateService = NateService.getService();

			this.hdNateRecord.setDataDocument(newHeaderDoc);
			UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = updateOperation.execute();
			return this.hdNateRecord;
		}
		// Temp headers are not sent here. The document is marked UPDATE, any nwNateDisposition is
		// dropped, and the document becomes the working record's data. A null document is turned
		// into an empty one first.
		if (newHeaderDoc == null) {
			newHeaderDoc = new Document();
		}
		newHeaderDoc.remove("nwNateDisposition");
		newHeaderDoc.put("nwLineDisposition", "UPDATE");
		getNateRecord(this.hdStructureCtx);
		// Commit reuses this already built record, so this document is the header that commit
		// writes out.
		this.hdNateRecord.setDataDocument(newHeaderDoc);
		return this.hdNateRecord;

	}

	public NateRecord updateDetail(NwContext ctx, String detailTableSchemaName, NateRecord existingRecord,
			Document newDetailDoc) throws NwException {

		// Both branches need the record that is being replaced, so a null record is rejected
		// before any branch runs.
		if (existingRecord == null) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.CANNOT_UPDATE_NONEXISTENT_DETAIL_RECORD);
		}
		if (isNateManaged()) {
			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}
			// Only PRISTINE moves to UPDATED; any other disposition stays as it is, so an INSERTED
			// detail is still inserted.
			existingRecord.setDataDocument(newDetailDoc);
			NateDisposition currentDisposition = existingRecord.getDisposition();
			if (currentDisposition.equals(NateDisposition.PRISTINE)) {
				existingRecord.setDisposition(NateDisposition.UPDATED);
			}

			NateService hdNateService = NateService.getService();

			hdNateRecord.addChild(detailTableSchemaName, existingRecord);

			// This update is scoped to the one detail table that is passed in.
			UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord,
					detailTableSchemaName);
			this.hdNateRecord = updateOperation.execute();
			// The first child under that table in the returned record is returned as the updated
			// detail.
			NateRecord updatedDetail = this.hdNateRecord.getChildren().get(detailTableSchemaName).get(0);
			// The record is detached after execution so that later updates on hdNateRecord don't
			// send it again.
			this.hdNateRecord.removeChild(detailTableSchemaName, existingRecord);
			return updatedDetail;
		} else {
			// Temp branch: the line in the table's temp list is replaced and the same data is
			// copied onto existingRecord. Its disposition is left unchanged.
			newDetailDoc.remove("nwNateDisposition");
			tempHD.getDetailDocs(detailTableSchemaName).update(newDetailDoc);
			existingRecord.setDataDocument(newDetailDoc);
			return existingRecord;
		}
	}

	/**
	 * Delete header (and associated details)
	 *
	 * @param ctx
	 * @return the deleted header NateRecord
	 * @throws NwException
	 */
	public NateRecord deleteHeaderDetail(NwContext ctx) throws NwException {
		// One delete operation is run on the header record. hdNateRecord itself is not replaced by
		// the result.
		if (isNateManaged()) {
			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}

			NateService hdNateService = NateService.getService();
			DeleteOperation deleteOperation = hdNateService.createDeleteOperation(ctx, this.hdNateRecord);
			return deleteOperation.execute();
		} else {
			// The temp header document itself is left unchanged; only the detail tables are
			// emptied.
			Map<String, LogicBlockTempDocumentList> listOfDetailTables = tempHD.getAllDetailDocs();
			if (listOfDetailTables != null) {
				for (Map.Entry<String,LogicBlockTempDocumentList>detailTable:listOfDetailTables.entrySet()) {
					// Each detail list is replaced by an empty one, so a later commit or detail
					// access on this structure finds no lines for those tables.
					detailTable.setValue(new LogicBlockTempDocumentList(detailTable.getKey()));
				}
			}
			// Placeholder result: the header table name, no data and disposition DELETED.
			return new NateRecord.Builder().table(this.hdTableSchemaName).dataDocument(null)
					.disposition(NateDisposition.DELETED).build();

		}

	}

	public NateRecord deleteDetail(NwContext ctx, String detailTableSchemaName, NateRecord recordToDelete)
			throws NwException {
		// The table name and the record are checked first, so both branches reject empty input
		// before any state changes.
		if (StringUtils.isEmpty(detailTableSchemaName)) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.DETAIL_TABLE_SCHEMA_EMPTY);
		}
		if (recordToDelete == null) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.NATE_RECORD_NULL);
		}
		if (isNateManaged()) {
			if (ctx == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.CONTEXT_NULL);
			}
			// This requires hdNateRecord to be built already, so the getNateRecord call below
			// finds a record and does not build one.
			if (hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.HD_NATE_RECORD_NULL);
			}
			getNateRecord(ctx);
			recordToDelete.setDisposition(NateDisposition.DELETED);
			NateService hdNateService = NateService.getService();

			hdNateRecord.addChild(detailTableSchemaName, recordToDelete);

			UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = updateOperation.execute();
			// All children of this table are cleared after the update so that the deleted record
			// is not sent again.
			this.hdNateRecord.removeChildren(detailTableSchemaName);
			return this.hdNateRecord;
		} else {
			if (tempHD == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.TEMP_HD_NULL);
			}
			// The line is removed by its data document; the returned record is a placeholder with
			// no data.
			tempHD.getDetailDocs(detailTableSchemaName).remove(recordToDelete.getDataDocument());
			return new NateRecord.Builder().table(detailTableSchemaName).dataDocument(null)
					.disposition(NateDisposition.DELETED).build();

		}

	}

	/**
	 * Inserts a header ("H") or a detail
	 *
	 * @param ctx
	 * @param headerOrDetail
	 * @param insertDoc
	 * @param detailTableSchemaName
	 * @return the inserted NateRecord
	 * @throws NwException
	 */
	public NateRecord insert(NwContext ctx, String headerOrDetail, Document insertDoc, String detailTableSchemaName)
			throws NwException {
		// "H" in any case inserts a header, and any other value is treated as a detail table
		// insert.
		if (headerOrDetail.equalsIgnoreCase("H")) {
			return insertHeader(ctx, insertDoc);
		} else {
			return insertDetail(ctx, insertDoc, detailTableSchemaName);
		}

	}

	/**
	 * Inserts header or detail, branching based on the DSN document
	 *
	 * @param ctx
	 * @param dsn
	 * @return the inserted NateRecord
	 * @throws NwException
	 */
	public NateRecord insert(NwContext ctx, LogicBlockDSNDocument dsn) throws NwException {

		// Same branching as the String overload, with the kind, document and table taken from the
		// DSN document.
		if (dsn.getHdStructureHeaderOrDetail()
				.equalsIgnoreCase("H")) {

			return insertHeader(ctx, dsn.getDataDocument());
		} else {
			return insertDetail(ctx, dsn.getDataDocument(), dsn.getTableSchema());
		}

	}
	/**
	 * Inserts a header on this HDStructure
	 *
	 * @param ctx
	 * @param newHeaderDoc
	 * @return the header NateRecord
	 * @throws NwException
	 */

	public NateRecord insertHeader(NwContext ctx, Document newHeaderDoc) throws NwException {
		// EXISTING structures may not get a new header. Every other type replaces
		// originalHeaderDoc with the new document before any record is built.
		if (this.hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_EXISTING)) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.CANNOT_INSERT_HEADER_TO_EXISTING_HD_STRUCT,
					this.hdStructureName);
		}
		this.originalHeaderDoc = newHeaderDoc;
		if (isNateManaged()) {
			// The record is cleared so that getNateRecord rebuilds it from the new header instead
			// of reusing an earlier record.
			this.hdNateRecord = null;
			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}
			NateService hdNateService = NateService.getService();

			this.hdNateRecord.setDataDocument(newHeaderDoc);
			InsertOperation insertOperation = hdNateService.createInsertOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = insertOperation.execute();
			// Values returned by the insert are copied back into the caller's document when one
			// was given.
			if (newHeaderDoc != null) {
				newHeaderDoc.putAll(this.hdNateRecord.getDataDocument());
			}
			return hdNateRecord;
		} else {
			// Temp path: no service call. The header is marked INSERT and becomes the working
			// record's data, built with the stored context rather than ctx.
			if (this.originalHeaderDoc == null) {
				this.originalHeaderDoc = new Document();
			}
			this.originalHeaderDoc.put("nwLineDisposition", "INSERT");
			getNateRecord(this.hdStructureCtx);
			this.hdNateRecord.setDataDocument(newHeaderDoc);
			return this.hdNateRecord;
		}
	}

	/**
	 * Inserts a detail record
	 *
	 * @param ctx
	 * @param detailDoc
	 * @param detailTableSchemaName
	 * @return the inserted detail NateRecord
	 * @throws NwException
	 */

	public NateRecord insertDetail(NwContext ctx, Document detailDoc, String detailTableSchemaName)
			throws NwException {
		// The detail is written at once through an update of the header that carries a single
		// INSERTED child. Returned values are copied into detailDoc, and the table's children are
		// then cleared.
		if (isNateManaged()) {

			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}
			NateService hdNateService = NateService.getService();

			NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName).dataDocument(detailDoc)
					.disposition(NateDisposition.INSERTED).build();
			hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);

			UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord);
			this.hdNateRecord = updateOperation.execute();
			NateRecord updatedDetail = this.hdNateRecord.getChildren().get(detailTableSchemaName).get(0);

			if (detailDoc != null) {
				detailDoc.putAll(updatedDetail.getDataDocument());
			}

			this.hdNateRecord.removeChildren(detailTableSchemaName);

			return updatedDetail;
		} else {
			// Temp path: the line is marked INSERT, added to the table's temp list, and returned
			// as an unsaved INSERTED record.
			if (detailDoc == null) {
				detailDoc = new Document();
			}
			detailDoc.remove("nwNateDisposition");
			detailDoc.put("nwLineDisposition", "INSERT");
			tempHD.getDetailDocs(detailTableSchemaName).add(detailDoc);
			return new NateRecord.Builder().table(detailTableSchemaName).dataDocument(detailDoc)
					.disposition(NateDisposition.INSERTED).build();

		}

	}

	/**
	 * This has no temp branch and always goes through NateService. An empty iterable still runs an
	 * update with no new children.
	 */
	public void insertDetails(NwContext ctx, String detailTableSchemaName, Iterable<Document> detailDocs)
			throws NwException {

		getNateRecord(ctx);
		if (this.hdNateRecord == null) {
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
		}
		NateService hdNateService = NateService.getService();

		for (Document detailDoc : detailDocs) {
			NateRecord detailNateDoc = new NateRecord.Builder().table(detailTableSchemaName).dataDocument(detailDoc)
					.disposition(NateDisposition.INSERTED).build();
			hdNateRecord.addChild(detailTableSchemaName, detailNateDoc);
		}

		UpdateOperation updateOperation = hdNateService.createUpdateOperation(ctx, this.hdNateRecord);
		this.hdNateRecord = updateOperation.execute();
		this.hdNateRecord.removeChildren(detailTableSchemaName);
	}

	/**
	 * Nate: children of the header are fetched by the header's nwId and table, filtered by
	 * dispositions when that set is non-empty, and paged by fetchLimit. Temp: the in-memory list
	 * is sorted and limited, and it rejects filters and disposition sets.
	 */
	@LogicBlocks
	public ResultSet getDetails(NwContext ctx, String detailTableSchemaName, List<String> sortParams, Document filterDoc,
			List<String> fields) throws NwException {
		if (isNateManaged()) {
			FetchOperation fetchOperation;
			getNateRecord(ctx);
			if (this.hdNateRecord == null) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NO_HD_NATE_RECORD);
			}
			NateService hdNateService = NateService.getService();
			if (dispositions == null || dispositions.isEmpty()) {
				fetchOperation = hdNateService.createChildFetchOperation(ctx, this.hdNateRecord.getNwId(),
						detailTableSchemaName, sortParams, null, filterDoc, fields, this.fetchLimit,
						this.hdNateRecord.getTable());
			} else {
				fetchOperation = hdNateService.createChildFetchOperation(ctx, this.hdNateRecord.getNwId(),
						detailTableSchemaName, sortParams, dispositions, filterDoc, fields, this.fetchLimit,
						this.hdNateRecord.getTable());
			}
			return fetchOperation.execute();
		} else {
			if (filterDoc != null && !filterDoc.isEmpty()) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.FILTER_ON_HD_BUILT_OVER_TEMP_TABLES);
			}
			if (CollectionUtils.isNotEmpty(dispositions)) {
				throw new NwSysLBRunTimeHDStructureException(
						NwSysLBRunTimeHDStructureException.ErrorCode.NON_DEFAULT_DISPOSITION_ON_TEMP_HD);
			}

			return this.tempHD.getDetailDocs(detailTableSchemaName).fetchOperation(sortParams, this.fetchLimit);
		}

	}

	/**
	 * Only temp structures keep deleted lines in memory; for Nate-managed structures this does
	 * nothing.
	 */
	@LogicBlocks
	public void removeDeletedDetails(String detailTableSchemaName) {
		if (!isNateManaged()) {
			this.tempHD.getDetailDocs(detailTableSchemaName).removeDeletedRecords();
		}

	}

	/**
	 * Get a Header or Detail based on tableName, and a nwId
	 *
	 * @param ctx
	 * @param tableName
	 * @param nwId
	 * @param fields
	 * @return the matching records, empty when nwId is null
	 * @throws NwException
	 */
	@LogicBlocks
	public @NonNull ResultSet getSingleDetail(@NonNull NwContext ctx, @NonNull String tableName, @Nullable String nwId,
			List<String> fields) throws NwException {
		// A null nwId returns an empty result without using the service or tempHD.
		if (nwId == null) {
			return new EmptyResultSetImpl();
		}
		if (isNateManaged()) {
			NateService hdNateService = NateService.getService();
			FetchOperation fetchOperation = hdNateService.createChildIdentityFetchOperation(ctx, tableName, nwId,
					fields, this.hdNateRecord.getTable());

			return fetchOperation.execute(true);
		} else {
			// Temp structures look the id up in the named table's in-memory list.
			LogicBlockTempDocumentList tdl = this.tempHD.getDetailDocs(tableName);
			return tdl.fetchIdentityOperation(nwId);
		}
	}

	/**
	 * Build the Nate Record if not built yet and modifications or reads are allowed
	 *
	 * @param ctx
	 * @throws NwException
	 */
	private void getNateRecord(NwContext ctx) throws NwException {
		// The record is built only when none exists and an AllowMods or AllowRead lookup on the
		// context yields true. Otherwise hdNateRecord stays as it is, which may be null.
		if ((ctx.getProperty(Boolean.class, "AllowMods", true) || ctx.getProperty(Boolean.class, "AllowRead", true))
				&& this.hdNateRecord == null) {
			buildHDNateRecord(ctx);
		}
	}

	/*
	 * Getters and Setters
	 */
	/**
	 * get isNateManaged
	 *
	 * @return true if the structure is managed by Nate
	 */
	public boolean isNateManaged() {
		// Compared ignoring case, so "nate" also counts as Nate-managed.
		return this.hdStructureManageType.equalsIgnoreCase(HD_STRUCTURE_MANAGE_TYPE_NATE);
	}

	/** Get HD structure Name
	 * @return the hdStructureName
	 */
	public String getHdStructureName() {
		return hdStructureName;
	}

	/**
	 * @param hdStructureName
	 *            sets the hdStructureName
	 */
	public void setHdStructureName(String hdStructureName) {
		this.hdStructureName = hdStructureName;
	}

	/**
	 * Get the modified header document
	 * @return headerDoc
	 */
	public Document getHeaderDoc() throws NwException {
		// Returns the working record's document, which after updateHeader or insertHeader can
		// differ from originalHeaderDoc. The stored context is used rather than a caller's.
		getNateRecord(this.hdStructureCtx);
		return this.hdNateRecord.getDataDocument();
	}

	/**
	 * Get the original header document
	 * @return originalHeaderDoc
	 */
	public Document getOriginalHeaderDoc() {
		return originalHeaderDoc;
	}

	/**
	 * @return the hdTableSchemaName
	 */
	public String getHdTableSchemaName() {
		return hdTableSchemaName;
	}

	/**
	 * Get HeaderTableSchemaName
	 * @return the headerTableSchemaName
	 */
	public String getHeaderTableSchemaName() {
		return headerTableSchemaName;
	}

	/**
	 *
	 * @return the hdNateRecord
	 */
	public NateRecord getHeaderNateRecord() throws NwException {
		// Builds the record on first call, using the structure's own context.
		getNateRecord(this.hdStructureCtx);
		return this.hdNateRecord;
	}

	/**
	 * @return the uniqueId
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * @param uniqueId
	 *            the uniqueId to set
	 */
	private void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * @return the hdStructureCtx
	 */
	public NwContext getHdStructureCtx() {
		return hdStructureCtx;
	}

	/**
	 * @return the hdStructureManageType
	 */
	public String getHdStructureManageType() {
		return hdStructureManageType;
	}

	/**
	 * @return the hdStructureType
	 */
	public String getHdStructureType() {
		return hdStructureType;
	}

	/**
	 * @param hdStructureType
	 *            the hdStructureType to set
	 */
	public void setHdStructureType(String hdStructureType) throws NwSysLBRunTimeHDStructureException {
		// verify type:
		if (!hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_NEW)
				&& !hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_EXISTING)
				&& !hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_DYNAMIC)
				&& !hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_TEMP)) {
			// Reached when the value matches none of NEW, EXISTING, DYNAMIC or TEMP, ignoring
			// case; the type field then keeps its previous value.
			throw new NwSysLBRunTimeHDStructureException(
					NwSysLBRunTimeHDStructureException.ErrorCode.INVALID_HD_STRUCTURE_TYPE, hdStructureType,
					this.hdStructureName);
		}
		this.hdStructureType = hdStructureType;
		// TEMP moves the structure to temp-table management. An existing tempHD, such as one from
		// the temp-table constructor, is kept with its details.
		if (this.hdStructureType.equalsIgnoreCase(HD_STRUCTURE_TYPE_TEMP)) {
			this.hdStructureManageType = HD_STRUCTURE_MANAGE_TYPE_TT;
			if (tempHD == null) {
				this.tempHD = new LogicBlockTempHeaderDetail(this.hdTableSchemaName, this.headerTableSchemaName, null);
			}
		}
	}

	/**
	 * Get HeaderDSNName
	 * @return the headerDSNName
	 */
	public String getHeaderDSNName() {
		return headerDSNName;
	}

	/**
	 * Set HeaderDSNName
	 * @param headerDSNName
	 *            the headerDSNName to set
	 */
	public void setHeaderDSNName(String headerDSNName) {
		this.headerDSNName = headerDSNName;
	}

	/**
	 * Removes the structure-type and unique-id keys when a type is present and is not TT. For
	 * example, "NATE" drops both keys, while "tt" or a missing type leaves the payload unchanged.
	 */
	public static void sanitizeForNewTxnCall(NwContext nwCtx, Document payloadDoc) {
		String lbDriverHDStructureTypeKey = "LBDriverHDStructureType";
		if (payloadDoc.getString(lbDriverHDStructureTypeKey) != null && !payloadDoc.getString(lbDriverHDStructureTypeKey)
				.equalsIgnoreCase(LogicBlockHDStructure.HD_STRUCTURE_MANAGE_TYPE_TT)) {
			payloadDoc.remove(lbDriverHDStructureTypeKey);
			payloadDoc.remove("LBDriverHDStructureUniqueId");
		}

	}

	@LogicBlocks
	public void setDispositions(@NonNull Collection<String> dispositions) {
		// Each call replaces the previous set. The labels must match exactly, and unknown labels
		// are ignored. For example, ["Changed","Removed"] gives {UPDATED, DELETED}, and an empty
		// input gives an empty set, which getDetails treats as no filter.
		this.dispositions = new HashSet<>();
		if (dispositions.contains("Changed")) {
			this.dispositions.add(NateDisposition.UPDATED);
		}

		if (dispositions.contains("Unchanged")) {
			this.dispositions.add(NateDisposition.PRISTINE);
		}

		if (dispositions.contains("Created")) {
			this.dispositions.add(NateDisposition.INSERTED);
		}

		if (dispositions.contains("Removed")) {
			this.dispositions.add(NateDisposition.DELETED);
		}
	}

	@LogicBlocks
	public void setFetchLimit(int fetchLimit) {

		// -1 means no limit. Any other value, for example 50, becomes {limit: 50, offset: 0}, so
		// each fetch starts at the first record.
		this.fetchLimit = fetchLimit == -1 ? null : new Document("limit", fetchLimit).append("offset", 0);
	}

	/**
	 * Result for getSingleDetail when nwId is null: it has no records, its count is 0, next throws
	 * NoSuchElementException, and close has nothing to release.
	 */
	private static class EmptyResultSetImpl implements ResultSet {
		@Override
		public @NonNull boolean hasNext() {
			return false;
		}

		@Override
		public @Nullable NateRecord next() {
			throw new NoSuchElementException("Error attempting to fetch next on an empty dataset!");
		}

		@Override
		public @NonNull long getTotalRecordCount() {
			return 0;
		}

		@Override
		public boolean getExceededMaxRecordCount() {
			return false;
		}

		@Override
		public void close() throws NwException {
			// Nothing to do here
		}
	}
}
