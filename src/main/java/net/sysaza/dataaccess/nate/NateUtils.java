/*
 * Static helpers for the NATE layer, which keeps pending copies of records in a container
 * alongside the live rows. They read records and subtable rows from either the context's pending
 * container or the live rows, write pending subtable rows with computed dispositions and register
 * each one with the container, run action logic blocks, and copy shared header fields into detail
 * rows. Rows marked DELETED are stored in an obscured form: obscureDataDocument builds it when
 * markers are written, and getRecord and getChildRecords reverse it with unobscureDataDocument
 * when reading. All state is reached through the NwContext, mainly its current NATE id, its
 * container, and its error and UI-hint documents.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.ProcessLogicBlockRequestException;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.logicblocks.utilities.LogicBlockUtilities;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Holds static helpers only; the private constructor below keeps the class from being
 * instantiated.
 */
class NateUtils {

    /**
     * Field type map for the subtable and child queries, whose filters use nwHeaderId and nwNateId
     * as well as nwId; it marks all three as ID fields for the query builder.
     */
    private static final Map<String, NwDataFieldType> NATE_FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.ID,
            "nwHeaderId", NwDataFieldType.ID,
            "nwNateId", NwDataFieldType.ID
    );

    /**
     * Field type map for the single-record lookups, which filter on nwId alone.
     */
    private static final Map<String, NwDataFieldType> NWID_FIELD_TYPE_MAP = Map.of(
            "nwId", NwDataFieldType.ID
    );

    private static final String LOGIC_BLOCK_CALL_ERROR_MESSAGE = "Logic block call error: ";

    private NateUtils() {

    }

    /**
     * Returns true if the table is a logic-block table itself, or if it is a header-detail table
     * whose header is a logic block and at least one of the header's detail tables is one. For
     * example, an LB header with details A (plain) and B (LB) gives true, but an LB header with no
     * details gives false, because detailLbTable starts as false. The loop does not stop early, so
     * a processor is created for every detail table.
     */
    static boolean isLogicBlockTable(NwContext ctx, BdmProcessor bdm) throws NwException {

        boolean result = false;

		if (bdm.isLogicBlock()) {
			result = true;
		}
		else if (bdm.getHeaderDetail()) {

            // A detail table is judged by its header and the header's full detail list, not by its
            // own flag.
            BdmProcessor headerBdm = BdmProcessor.createBdmProcessor(ctx, bdm.getHeaderSchema());

            boolean detailLbTable = false;
            for (String detailTable : headerBdm.getDetailSchemaList()) {
                BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(ctx, detailTable);
                detailLbTable |= detailBdm.isLogicBlock();
            }

            result = headerBdm.isLogicBlock() && detailLbTable;
		}
		return result;
	}

    /**
     * Runs the logic block that tableBdm maps to for the given action, using the record's data,
     * base version and table as input, and returns a new PRISTINE record built from the block's
     * output data. Errors thrown by the block are converted to NwException. A checked NwException
     * has its messages moved into the context's error document before it is rethrown.
     */
    static NateRecord callActionLogicBlock(NwContext nwCtx, BdmProcessor tableBdm, NateRecord nateRecord, ProcessLogicBlockRequest.LogicBlockAction action) throws NwException {

        String lbMode = action.getLbMode();
        String logicBlockName = ProcessLogicBlockRequest.getLogicBlockName(action, tableBdm);

        Locale locale = nwCtx.getLocale();
        LogicBlockOutput lbOutput;
        InsertActionListener insertListener = null;

        try {

            // Only an INSERT registers a listener. For the length of the call, it captures nwId,
            // nwCreatedDate and nwLastModifiedDate from any insert into this record's table, and
            // those values are merged into the output further down.
            if (action == ProcessLogicBlockRequest.LogicBlockAction.INSERT) {
                insertListener = new InsertActionListener(nateRecord.getTable());
                NateServiceImpl.getService().addDataChangeListener(nwCtx, insertListener);
            }

            LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                    .setInputRecordData(nateRecord.getDataDocument())
                    .setInputRecordVersion(nateRecord.getBaseVersion())
                    .setInputRecordSchemaName(nateRecord.getTable())
                    .build();
            LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder()
                    .setLbMode(lbMode)
                    .setLogicBlockName(logicBlockName)
                    .setIsHD(tableBdm.getHeaderDetail())
                    .setThrowErrorsAsException(true)
                    .build();
            nwCtx.setObject(logicBlockName);
            lbOutput = LogicBlockService.getService().execute(nwCtx, lbInput, lbsOptions);
            // Messages from a successful run are appended to the context's existing error and
            // UI-hint documents, not replacing them.
            nwCtx.getErrorDoc().addAll(lbOutput.getErrorMessages());
            nwCtx.getUiHintsDoc().addAll(lbOutput.getUiHints());

        } catch (NwException ex) {

            // The messages are rendered in the caller's locale into the context's error document
            // and then cleared from the exception, so the rethrown exception no longer carries
            // them. The log entry uses the default locale instead.
            nwCtx.getErrorDoc().addAll(ex.getMessageList(locale));
            ex.clearMessageList();
            NwServerLogger.info(() -> LOGIC_BLOCK_CALL_ERROR_MESSAGE + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            throw ex;

        } catch (NwRuntimeException ex) {
            // Runtime exceptions are converted without logging. Any other exception is logged and
            // wrapped as LOGIC_BLOCK_CALL_FAILED, naming the block.
            throw NwException.checkException(ex);
        } catch (Exception ex) {
            NwServerLogger.info(() -> LOGIC_BLOCK_CALL_ERROR_MESSAGE + ex.getMessage(), ex);
            throw NwException.checkException(ex, ProcessLogicBlockRequestException.ErrorCode.LOGIC_BLOCK_CALL_FAILED, new String[]{logicBlockName});
        } finally {
            // This runs on every path, success or failure, so a failed call never leaves the
            // insert listener registered on the service.
            if (insertListener != null) {
                NateServiceImpl.getService().removeDataChangeListener(nwCtx, insertListener);
            }
        }

        NateRecord.Builder builder = new NateRecord.Builder();
		Document dataDoc = lbOutput.getOutputRecordData();
		if (insertListener != null) {
		    // Captured values overwrite the same keys in the output. If several inserts into the
		    // table were seen, the last one's values are kept, because the listener's map
		    // overwrites on each put. If no insert was seen, the map is empty and nothing changes.
		    dataDoc.putAll(insertListener.values);
        }

		builder
                .table(nateRecord.getTable())
                .dataDocument(dataDoc)
                .disposition(NateDisposition.PRISTINE);

        // The base version and id are set only when the output carries non-empty values. Otherwise
        // the builder is left without them.
        String version = dataDoc.getString("nwLastModifiedDate");
        if (!StringUtils.isEmpty(version)) {
		    builder.baseVersion(version);
        }

        String nwId = dataDoc.getString("nwId");
        if (!StringUtils.isEmpty(nwId)) {
            builder.nwId(nwId);
        }

        // Container bookkeeping fields are removed from dataDoc, the same document handed to the
        // builder above. This happens after the version and id were read and before build() is
        // called.
        dataDoc.remove("nwBaseVersion");
		dataDoc.remove("nwNateId");
		dataDoc.remove("nwNateDisposition");

		return builder.build();
    }

    /**
     * Copy common header fields to detail row if:
     * 1) detail row has no data value and allowChanges=true
     * or
     * 2) allowChanges=false
     */
    static void setCommonFields(NateRecord detail, NateRecord header, List<Document> common) {
        // An entry missing either field name is skipped. When both values are null nothing is
        // written. With AllowChanges false, the header value is copied even if it is null. For
        // example, header Cust=null and detail Cust="X" leaves the detail Cust as null. With
        // AllowChanges true, header "A" fills a detail value of "" but leaves a detail value of
        // "B" as it is.
        for (Document entry : common) {

            String detailField = entry.getString("DetailItem");
            String headerField = entry.getString("HeaderItem");
            Object headerValue = header.getDataDocument().get(headerField);
            Object detailValue = detail.getDataDocument().get(detailField);
            if (StringUtils.isAnyEmpty(detailField, headerField)) {
                continue;
            }

            if (headerValue != null || detailValue != null) {
                if (!entry.getBoolean("AllowChanges", false)) {
                    detail.dataDocumentPut(detailField, headerValue);
                }
                else if (detailValue == null || StringUtils.isEmpty(detailValue.toString())) {
                    detail.dataDocumentPut(detailField, headerValue);
                }
            }
        }
    }

    /**
     * Builds a document, keyed by detail field name, holding the non-null header values for
     * entries whose AllowChanges is false or absent. Entries that allow changes are never
     * included, unlike in setCommonFields, where they fill empty detail values.
     */
    static Document getCommonFieldValues(NateRecord header, List<Document> common) {
        Document result = new Document();
        for (Document entry : common) {

            String detailField = entry.getString("DetailItem");
            String headerField = entry.getString("HeaderItem");
            Object headerValue = header.getDataDocument().get(headerField);
            if (StringUtils.isAnyEmpty(detailField, headerField)) {
                continue;
            }

            if (headerValue != null) {
                if (!entry.getBoolean("AllowChanges", false)) {
                    result.put(detailField, headerValue);
                }
            }
        }
        return result;
    }

    /**
     * Reads one record by nwId. Header-detail tables are queried through their header schema, but
     * the returned record is labelled with tableBdm's own name. Read-restricted fields are
     * stripped from the data.
     */
    static NateRecord getRecord(NwContext ctx, BdmProcessor tableBdm, String nwId, boolean isTemplate) throws NwException {

        String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();

        // If the record is pending in the context's container, that container's NATE id is used.
        // Otherwise the live id is used.
        String containerToUse = NateContainerImpl.isRecordPending(ctx, realTableName, nwId) ? ctx.getNateId() : NateRecordType.LIVE_NATE_ID;

        NwDbQueryStatementLowLevelBuilder queryBuilder = new NwDbQueryStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(realTableName, tableBdm.getBdmType()))
                .setFilterCriteria(new Document("nwId", nwId))
                .setFieldTypeMap(NWID_FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

        if (isTemplate) {
            queryBuilder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
        }

        // The Switcher is opened first and closed last in this try-with-resources, so the
        // connection and the query are both created and used while it is in effect.
        try (
                NateContainerImpl.Switcher switcher = new NateContainerImpl.Switcher(ctx, containerToUse);
                NwDbConnection conn = NwDbConnection.getConnection(ctx, tableBdm.getBdmType(), ctx.getZoneData());
                NwDbQueryResultSet query = queryBuilder.build().execute(conn))
        {
			NateDisposition disposition;
			String baseVersion;
			Document dataDoc;

			// A missing row is logged with the NATE id, table, nwId and application before
			// NATE_RECORD_NOT_FOUND is thrown.
			if (!query.hasNext()) {
				String msg = String.format("NATE record not found; nateId=%s, realTableName=%s, nwId=%s, Application=%s", ctx.getNateId(), realTableName, nwId, ctx.getApplication());
				NwException exp = new NwSysNateException(NwSysNateException.ErrorCode.NATE_RECORD_NOT_FOUND, ctx.getNateId(), realTableName, nwId, ctx.getApplication());
				NwServerLogger.error(msg, exp);
				throw exp;
			}

			dataDoc = query.next();
			// Inside a NATE container the base version is the row's nwBaseVersion, and outside one
			// it is nwLastModifiedDate. This choice depends on the context, unlike in
			// getChildRecords, where it depends on the row's disposition.
			if (ctx.hasNateContainer()) {
                baseVersion = dataDoc.getString("nwBaseVersion");
            } else {
                baseVersion = dataDoc.getString("nwLastModifiedDate");
            }

			// An empty disposition marks a plain live row and is treated as PRISTINE, as in
			// getChildRecords. valueOf throws if the disposition field is unknown.
			String dispositionString = dataDoc.getString("nwNateDisposition");
			disposition = StringUtils.isEmpty(dispositionString)
					? NateDisposition.PRISTINE
					: NateDisposition.valueOf(dispositionString);

			// A DELETED row keeps its user fields nested under nwObscuredData. A deleted row
			// without that key is treated as malformed and rejected. Otherwise the fields are
			// lifted back to the top level before the row is used.
			if (disposition == NateDisposition.DELETED) {
                if (!dataDoc.containsKey("nwObscuredData")) {
				    NwServerLogger.error(String.format("Missing obscured data key, table=%s, nwId=%s", realTableName,nwId));
                    throw new NwSysNateException(NwSysNateException.ErrorCode.MALFORMED_DELETION_DETECTED);
                }
				dataDoc = unobscureDataDocument(dataDoc);
			}

            // The nwId is taken from the full document, and only the record's data uses the
            // stripped copy.
            Document strippedDoc = SecurityUtilities.stripReadRestrictedFields(ctx, realTableName, dataDoc);

            NateRecord.Builder builder = new NateRecord.Builder()
                    .nwId(dataDoc.getString("nwId"))
                    .dataDocument(strippedDoc)
                    .disposition(disposition)
                    .baseVersion(baseVersion)
                    .table(tableBdm.getbdmName());

            // These two fields are removed after the document is handed to the builder, but before
            // build() is called.
            strippedDoc.remove("nwNateId");
            strippedDoc.remove("nwNatePendingTime");
			return builder.build();
		}
	}

	/**
	 * Returns the rows of the child table whose nwHeaderId is headerId and whose nwId is in
	 * childNwIds, in the order the query streams them. Ids with no matching row are simply absent
	 * from the list. This query neither switches container nor strips read-restricted fields,
	 * unlike getRecord.
	 */
	static List<NateRecord> getChildRecords(NwContext ctx, BdmProcessor childTableBdm, String headerId, List<String> childNwIds)
			throws NwException {

	    List<NateRecord> result = new ArrayList<>();

        Document filter = new Document("$and", Arrays.asList(
                new Document("nwHeaderId", headerId),
                new Document("nwId", new Document("$in", childNwIds))));

        try (
                NwDbConnection conn = NwDbConnection.getConnection(ctx, childTableBdm.getBdmType(), ctx.getZoneData());
                NwDbQueryResultSet detailQuery = new NwDbQueryStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(childTableBdm.getbdmName(), childTableBdm.getBdmType()))
                        .setStreamMode(true)
                        .setFilterCriteria(filter)
                        .setFieldTypeMap(NATE_FIELD_TYPE_MAP)
                        .build()
                        .execute(conn))
        {
            while (detailQuery.hasNext()) {

                Document detailDataDoc = detailQuery.next();
                String dispositionString = detailDataDoc.getString("nwNateDisposition");
                NateDisposition disposition = (StringUtils.isEmpty(dispositionString))
                        ? NateDisposition.PRISTINE
                        : NateDisposition.valueOf(dispositionString);

                if (disposition == NateDisposition.DELETED) {
                    if (!detailDataDoc.containsKey("nwObscuredData")) {
                        NwServerLogger.error(String.format("Missing obscured data key, table=%s, nwId=%s", childTableBdm.getbdmName(), detailDataDoc.getString("nwId")));
                        throw new NwSysNateException(NwSysNateException.ErrorCode.MALFORMED_DELETION_DETECTED);
                    }
                    detailDataDoc = unobscureDataDocument(detailDataDoc);
                }

                // PRISTINE rows take their version from nwLastModifiedDate, and rows with any
                // other disposition take it from nwBaseVersion.
                String baseVersion = (disposition == NateDisposition.PRISTINE)
                        ? detailDataDoc.getString("nwLastModifiedDate")
                        : detailDataDoc.getString("nwBaseVersion");

                detailDataDoc.remove("nwNateId");
                detailDataDoc.remove("nwNatePendingTime");

                NateRecord detailNate = new NateRecord.Builder()
                        .table(childTableBdm.getbdmName())
                        .nwId(detailDataDoc.getString("nwId"))
                        .dataDocument(detailDataDoc)
                        .disposition(disposition)
                        .baseVersion(baseVersion)
                        .build();

                result.add(detailNate);
            }
        }

	    return result;
	}

	/**
	 * Keeps the fields whose names start with "nw" or "znw" at the top level and moves every other
	 * field under nwObscuredData. For example, {nwId:"7", znwX:1, Name:"A", Qty:2} becomes
	 * {nwId:"7", znwX:1, nwObscuredData:{Name:"A", Qty:2}}. The key is added even when no user
	 * fields exist, so the readers' containsKey checks pass for any row written through here.
	 */
	static Document obscureDataDocument(Document docIn) {
		Document docOut = new Document();
		Document innerDoc = new Document();

		for (Map.Entry<String, Object> entry : docIn.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("nw") || key.startsWith("znw")) {
				docOut.put(key, entry.getValue());
			} else {
				innerDoc.put(key, entry.getValue());
			}
		}
		docOut.put("nwObscuredData", innerDoc);
		return docOut;
	}

	/**
	 * Reverses obscureDataDocument on a new Document built from docIn. If a nested field has the
	 * same name as a top-level field, the nested value wins. A null or missing nwObscuredData just
	 * results in the key being dropped.
	 */
	static Document unobscureDataDocument(Document docIn) {
		Document obscuredData = docIn.getDocument("nwObscuredData");
		Document docOut = new Document(docIn);
		docOut.remove("nwObscuredData");
		if (obscuredData != null) {
			docOut.putAll(obscuredData);
		}
		return docOut;
	}

	/**
	 * Fetches one row by nwId and, for each main-list subtable that already has a key in that row,
	 * replaces the value with a list of the live subtable rows whose nwHeaderId is this nwId.
	 * Subtables absent from the row are left out. The list order follows a HashMap and is not
	 * defined.
	 */
	static Document fetchLiveRecord(NwContext nwCtx, String tableName, String nwId, BdmProcessor tableBdm, boolean useParentId, boolean isTemplate) throws NwException {

        NwDbQueryStatementLowLevelBuilder builder = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(tableName, tableBdm.getBdmType()))
                .setFilterCriteria(new Document("nwId", nwId))
                .setFieldTypeMap(NWID_FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

        // With useParentId true, neither the live-only restriction nor the template record type is
        // applied.
        if (!useParentId) {
            builder.setLiveRecordsOnly(true);

            if (isTemplate) {
                builder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
            }
        }

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData())) {

            Document result = null;

            // query the table
            try (NwDbQueryResultSet dbQuery = builder.build().execute(connection)) {
                if (dbQuery.hasNext()) {
                    result = dbQuery.next();
                }
            } catch (NwSysNateException ex) {
                // Only an NwSysNateException is rewrapped as TABLE_QUERY_ERROR, and other
                // exceptions pass through unchanged. Finding no row raises RECORD_QUERY_ERROR
                // below.
                throw new NwSysNateException(ex, true, NwSysNateException.ErrorCode.TABLE_QUERY_ERROR, tableName);
            }

            if (result == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_QUERY_ERROR, tableName, nwId);
            }

            // get any subtables
            for (String subtable : tableBdm.getMainList()) {
                if (!result.containsKey(subtable)) {
                    continue;
                }
                BdmProcessor subtableBdm = BdmProcessor.createBdmProcessor(nwCtx, subtable);
                Map<String, Document> subtableRecordMap = getLiveSubTableRecords(nwCtx, connection, subtable, subtableBdm, nwId);
                result.put(subtable, new ArrayList<Document>(subtableRecordMap.values()));
            }

            return result;
        }
	}

    /**
     * Performs the same single-row lookup as fetchLiveRecord, but without the live-only
     * restriction and without subtable expansion. The row is returned with read-restricted fields
     * stripped for tableName.
     */
    static Document fetchDocument(NwContext nwCtx, String tableName, String nwId, BdmProcessor tableBdm, boolean isTemplateMode) throws NwException {

        NwDbQueryStatementLowLevelBuilder builder = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(tableName, tableBdm.getBdmType()))
                .setFilterCriteria(new Document("nwId", nwId))
                .setFieldTypeMap(NWID_FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

        if (isTemplateMode) {
            builder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
        }

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData())) {

            Document result = null;

            try (NwDbQueryResultSet dbQuery = builder.build().execute(connection)) {
                if (dbQuery.hasNext()) {
                    result = dbQuery.next();
                }
            } catch (NwSysNateException ex) {
                throw new NwSysNateException(ex, true, NwSysNateException.ErrorCode.TABLE_QUERY_ERROR, tableName);
            }

            if (result == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_QUERY_ERROR, tableName, nwId);
            }

            return SecurityUtilities.stripReadRestrictedFields(nwCtx, tableName, result);
        }
    }

	static boolean isLogicBlockRunning(NwContext ctx) {
	    return LogicBlockUtilities.isLogicBlockRunning(ctx);
	}

	/**
	 * Walks the call stack in the order getStack returns it and returns the name of the first
	 * entry whose block type is VALID. It returns null when the stack is empty or no VALID entry
	 * exists. Entries with blank names are skipped. A name with no metadata raises
	 * LB_CALL_STACK_ACCESS_ERROR, even if a later entry would have matched.
	 */
	static String isValidationLogicBlockRunning(NwContext ctx) throws NwSysNateException {

	    String result = null;
        LogicBlockCallStack stack = ctx.getLBContext().getLogicBlockCallStack();
        if (stack.isEmpty()) {
            return result;
        }

        for (LogicBlockCallStack.StackEntry entry : stack.getStack()) {
            String lbName = entry.getName();
            if (StringUtils.isEmpty(lbName)) {
                continue;
            }

            MetadataFetchingService metadataService = MetadataService.getFetchingService();
            LogicBlock logicBlock = (LogicBlock) metadataService.findObjectByName(ctx, LogicBlock.class, lbName);
            if (logicBlock == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.LB_CALL_STACK_ACCESS_ERROR);
            }

            if (logicBlock.getBlockType() == LogicBlockType.VALID) {
                result = lbName;
                break;
            }
        }

        return result;
    }

	/**
	 * Registered only for the length of one INSERT logic-block call. It keeps the id and dates of
	 * insert notifications for targetTable, matched case-sensitively, and callActionLogicBlock
	 * reads values directly. Each matching insert overwrites the previous values.
	 */
	private static class InsertActionListener implements DataChangeListener {

	    private final String targetTable;
	    private final Map<String, String> values = new HashMap<>();

	    InsertActionListener(String t) {
	        targetTable = t;
        }

        @Override
        public void notify(NwContext ctx, DataChangeListener.DataChangeType type, NateRecord record) {

            if (type == DataChangeListener.DataChangeType.INSERT) {
                if (record.getTable().equals(targetTable)) {
                    Document docData = record.getDataDocument();
                    values.put("nwId", docData.getString("nwId"));
                    values.put("nwCreatedDate", docData.getString("nwCreatedDate"));
                    values.put("nwLastModifiedDate", docData.getString("nwLastModifiedDate"));
                }
            }
        }
    }

	/**
	 * Clears the ids, NATE markers and audit fields from the parent document's own subtable rows
	 * in place, so that updatePendingSubTableRecords sees each row as having no nwId and
	 * classifies it as INSERTED. It then delegates with no subtables skipped.
	 */
	static void insertPendingSubTableRecords(NwContext ctx, NwDbConnection conn, BdmProcessor subTableParentBdm, String parentNwId, Document parentDoc) throws NwException {

        if (subTableParentBdm.getHasMainList()) {
        	// Since these new/added subtable records are being created in NATE,
            // should not use values stored in parent record, only use fields that can be set by user.
            for (String subTable : subTableParentBdm.getMainList()) {
                List<Document> subDocs = (List<Document>)parentDoc.get(subTable);
                if (Objects.nonNull(subDocs)) {
                    for (Document subRecord : subDocs) {
                        subRecord.remove("nwId");
                        subRecord.remove("nwHeaderId");
                        subRecord.remove("nwNateDisposition");
                        subRecord.remove("nwNateId");
                        subRecord.remove("nwCreatedDate");
                        subRecord.remove("nwCreatedByUser");
                        subRecord.remove("nwLastModifiedDate");
                        subRecord.remove("nwLastModifiedByUser");
                        subRecord.remove("nateDisposition");

                    }
                }
            }
        }

        updatePendingSubTableRecords(ctx, conn, subTableParentBdm, parentNwId, parentDoc, Collections.emptyList());
    }

	static void updatePendingSubTableRecords(NwContext ctx, NwDbConnection conn, BdmProcessor tableBdm, String parentNwId, Document parentDoc, List<String> subTablesToSkip)
			throws NwException {

        // For each main-list subtable that is not skipped and is present in parentDoc, this
        // replaces the container's pending rows for the parent with freshly classified ones. A row
        // with no nwId becomes INSERTED, a row matching a live row becomes UPDATED, and each live
        // row left unmatched gets a DELETED marker. For example, live rows {a, b} and saved rows
        // [{nwId:a}, {no id}] give: a UPDATED, one INSERTED, b DELETED.
        if (tableBdm.getHasMainList()) {

            NateContainerImpl container = NateContainerImpl.getContainer(ctx);
            NateQuerySupportImpl querySupport = container.getQuerySupport();

            for (String subTable : tableBdm.getMainList()) {

                if (subTablesToSkip.contains(subTable) || !parentDoc.containsKey(subTable)) {
                    continue;
                }

                BdmProcessor subTableBdm = BdmProcessor.createBdmProcessor(ctx, subTable);
				// The old pending rows for this parent are deleted before the new ones are
				// written, so saving again replaces them rather than adding to them.
				removePendingSubTableRecords(ctx, conn, subTable, subTableBdm, parentNwId);
                List<Document> subTableDocs = SubTableMainExpansion.saveSubTable(tableBdm, ctx, subTable, parentDoc, true, false, false, false);

                // liveDocs serves as the set of still-unmatched live rows: each UPDATED match
                // removes its entry, and whatever remains at the end is marked DELETED.
                Map<String, Document> liveDocs = getLiveSubTableRecords(ctx, conn, subTable, subTableBdm, parentNwId);

                for (Document subDoc : subTableDocs) {

                    String subNwId = subDoc.getString("nwId");
                    NateDisposition subDisposition;

                    if (StringUtils.isEmpty(subNwId)) {
                        subDisposition = NateDisposition.INSERTED;
                    } else if (liveDocs.containsKey(subNwId)) {
                        subDisposition = NateDisposition.UPDATED;
                        liveDocs.remove(subNwId);
                    } else {
						// TODO - should we not remove nwId and also do INSERTED?
                        String dispoString = subDoc.getString("nwNateDisposition");
						// A row with an unknown nwId is kept only if it is already marked
						// INSERTED. For the IntegrationsErrorLog subtable, matched
						// case-insensitively, an unknown row is dropped silently instead of
						// raising UNKNOWN_SUBTABLE_RECORD.
						if (StringUtils.isEmpty(dispoString) || !dispoString.equals(NateDisposition.INSERTED.toString())) {
							if (!subTable.equalsIgnoreCase("IntegrationsErrorLog")) {
								NwSysNateException ex =  new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_SUBTABLE_RECORD, subTable, subNwId);
								NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
								throw ex;
							}
							continue;
						}
						subDisposition = NateDisposition.INSERTED;
                    }

                    // set the computed disposition and link to the parent record
                    subDoc.put("nwNateDisposition", subDisposition.toString());
                    subDoc.put("nwHeaderId", parentNwId);

                    // The override insert NATE id stays set until the finally block below clears
                    // it, even if the insert throws.
                    querySupport.setOverrideInsertNateId(ctx.getNateId());

					// The insert receives its own copy of subDoc. For a row with no id, subNwId is
					// empty here, and the id assigned by the insert is read back from the result
					// afterwards.
					NwDbInsertStatement insert = new NwDbInsertStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(subTable, subTableBdm.getBdmType()), new Document(subDoc))
                            .setPreserveModificationInfo(true)
                            .setNwId(subNwId)
                            .build();

					// remove subtable entry from previous pending rows (may be empty)
					NateContainerImpl.getContainer(ctx).removeFromPreviousPendingRows(subTable, subNwId);
					NwDbInsertResult insertResult;
					try {
						insertResult = insert.execute(conn);
                    } finally {
                        querySupport.setOverrideInsertNateId(null);
                    }

					// subDoc is updated with the id and dates that came back from the insert. The
					// new nwLastModifiedDate also becomes the base version registered with the
					// container.
					subNwId = insertResult.getNwId();
					subDoc.put("nwId", subNwId);
					subDoc.put("nwCreatedDate", insertResult.getNwCreatedDate());
					subDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());

                    RecordSummary recSummary = new RecordSummary()
                            .setDisposition(subDisposition)
                            .setValidated(true)
                            .setIsSubTable(true)
                            .setHeaderNwId(parentNwId)
                            .setBaseVersion(insertResult.getNwLastModifiedDate());

					container.recordOperation(ctx, subNwId, subTable, recSummary);
                }

                // Each live row missing from the saved list gets a marker holding only nwId, its
                // disposition and nwHeaderId. Once obscured, it carries an empty nwObscuredData.
                for (String subNwId : liveDocs.keySet()) {

                    Document subDoc = new Document("nwId", subNwId);
                    subDoc.put("nwNateDisposition", NateDisposition.DELETED.toString());
                    subDoc.put("nwHeaderId", parentNwId);

					new NwDbInsertStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(subTable, subTableBdm.getBdmType()), obscureDataDocument(subDoc))
							.setNwId(subNwId)
							.build()
							.execute(conn);

                    container.recordOperation(ctx, subNwId, subTable, new RecordSummary()
						.setDisposition(NateDisposition.DELETED)
						.setValidated(true)
						.setIsSubTable(true)
						.setHeaderNwId(parentNwId));
                }
            }
        }
    }

    /**
     * Returns the container's stored profile for the record, or builds a new one from the table
     * and id when none is stored. A newly built profile is not stored back in the container.
     */
    static SecurityProfile getSecurityProfile(NateContainerImpl container, String tableName, String nwId) throws NwException {

        SecurityProfile profile = container.getRecordSecurityProfile(tableName, nwId);
        if (profile == null) {
            profile = SecurityProfile.buildSecurityProfile(tableName, nwId);
        }

        return profile;
    }

	/**
	 * Used when the parent is deleted. It fetches the live subtable rows, removes this container's
	 * pending rows, and writes an obscured DELETED marker for each live row, then registers it
	 * with the container. Rows that exist only as pending inserts get no marker; they are just
	 * removed.
	 */
	static void deletePendingSubTableRecord(NwContext ctx, NwDbConnection conn, BdmProcessor tableBdm, NateRecord parentRec) throws NwException {

        if (tableBdm.getHasMainList()) {
            // for all subTables
            // remove pending records
            // build deleted versions of live records and put in DB, then record in NATE

            NateContainerImpl container = NateContainerImpl.getContainer(ctx);

            for (String subTable : tableBdm.getMainList()) {

                BdmProcessor subTableBdm = BdmProcessor.createBdmProcessor(ctx, subTable);
                Map<String, Document> liveRecs = getLiveSubTableRecords(ctx, conn, subTable, subTableBdm, parentRec.getNwId());

                removePendingSubTableRecords(ctx, conn, subTable, subTableBdm, parentRec.getNwId());

                for (String subNwId : liveRecs.keySet()) {

                    Document subDoc = buildPendingSubDoc(parentRec, subTable, liveRecs, subNwId);

                    new NwDbInsertStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(subTable, subTableBdm.getBdmType()), obscureDataDocument(subDoc))
							.setNwId(subNwId)
							.build()
							.execute(conn);

                    container.recordOperation(ctx, subNwId, subTable, new RecordSummary()
						.setDisposition(NateDisposition.DELETED)
						.setValidated(true)
						.setIsSubTable(true)
						.setHeaderNwId(parentRec.getNwId()));
                }
            }
        }
    }

    /**
     * Finds the row with this nwId in the parent's embedded subtable list, matched
     * case-insensitively, falling back to the live row, and marks the found document DELETED in
     * place. The fallback relies on subNwId being a key of liveRecs, which the caller guarantees
     * by iterating that map's keys.
     */
    @SuppressWarnings("unchecked")
    private static Document buildPendingSubDoc(NateRecord parentRec, String subTable, Map<String, Document> liveRecs, String subNwId) {

        Document subDoc = null;

        List<Document> pendingRecs = parentRec.getDataDocument().getDocumentList(subTable);

        boolean foundIt = false;
        if (pendingRecs != null) {
            for (Document rec : pendingRecs) {
                if (StringUtils.equalsIgnoreCase(rec.getString("nwId"), subNwId)) {
                    subDoc = rec;
                    foundIt = true;
                    subDoc.put("nwNateDisposition", NateDisposition.DELETED.toString());
                    break;
                }
            }
        }

        if (!foundIt) {
            subDoc = liveRecs.get(subNwId);
            subDoc.put("nwNateDisposition", NateDisposition.DELETED.toString());
        }

        return subDoc;
    }

	/**
	 * Removes this container's pending rows and pending-subtable tracking for the parent in every
	 * main-list subtable, without writing any DELETED markers.
	 */
	static void removePendingSubTables(NwContext ctx, NwDbConnection conn, BdmProcessor tableBdm, String parentNwId)
            throws NwException {

        if (tableBdm.getHasMainList()) {

            NateContainerImpl container = NateContainerImpl.getContainer(ctx);

            for (String subTable : tableBdm.getMainList()) {
                BdmProcessor subTableBdm = BdmProcessor.createBdmProcessor(ctx, subTable);
                removePendingSubTableRecords(ctx, conn, subTable, subTableBdm, parentNwId);
				container.removeFromPendingSubTable(parentNwId, subTable);
            }
        }
    }

    /**
     * Deletes only the rows of this subtable that belong to both the context's NATE id and this
     * parent, with NATE processing skipped on the statement. Rows held by other containers are not
     * touched. The parent's pending-subtable tracking in the container is then cleared.
     */
    static private void removePendingSubTableRecords(NwContext ctx, NwDbConnection conn, String subTable, BdmProcessor subTableBdm, String parentNwId)
			throws NwException {

        Document filter1 = new Document("nwNateId", ctx.getNateId());
        Document filter2 = new Document("nwHeaderId", parentNwId);
        Document filter = new Document("$and", Arrays.asList(filter1, filter2));

		new NwDbDeleteStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(subTable, subTableBdm.getBdmType()))
				.setSkipNateProcessing(true)
				.setFilterCriteriaAndFieldTypeMap(filter, NATE_FIELD_TYPE_MAP)
				.build()
				.execute(conn);

		NateContainerImpl.getContainer(ctx).removeFromPendingSubTable(parentNwId, subTable);
    }

	/**
	 * Maps nwId to row for the live rows whose nwHeaderId is parentNwId. The template record type
	 * is used when the context's container is in template mode. If two rows share an nwId, the
	 * later one overwrites the earlier. The HashMap leaves the iteration order undefined, so
	 * callers that loop over the keys see no fixed order.
	 */
	public static Map<String, Document> getLiveSubTableRecords(NwContext ctx, NwDbConnection conn, String subTable, BdmProcessor subTableBdm, String parentNwId)
			throws NwException {

	    Map<String, Document> result = new HashMap<>();
		NateRecordType.NateRecordTypeId nateId;
		if (ctx.hasNateContainer() && NateService.getService().getContainer(ctx).isTemplateMode()) {
			nateId = NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID;
		} else {
			nateId = NateRecordType.NateRecordTypeId.LIVE_NATE_ID;
		}

        try (NwDbQueryResultSet nwQuery = new NwDbQueryStatementLowLevelBuilder(ctx, new AbstractMap.SimpleEntry<>(subTable, subTableBdm.getBdmType()))
                .setFieldTypeMap(NATE_FIELD_TYPE_MAP)
                .setFilterCriteria(new Document("nwHeaderId", parentNwId))
                .setStreamMode(true)
                .setNateRecordTypeId(nateId)
                .setLiveRecordsOnly(true)
                .build()
                .execute(conn))
        {
            while (nwQuery.hasNext()) {
                Document subDoc = nwQuery.next();
                result.put(subDoc.getString("nwId"), subDoc);
            }
        }

        return result;
    }

	/**
	 * For every embedded subtable row, a row marked INSERTED loses its nwId. Every row is then
	 * given the requested disposition and loses nwNateId and nwBaseVersion. For example,
	 * {nwId:"9", nwNateDisposition:"INSERTED"} with "PRISTINE" becomes
	 * {nwNateDisposition:"PRISTINE"}. A row with an empty disposition keeps its nwId, and an
	 * unrecognised disposition string makes valueOf throw.
	 */
	static void cleanSubTableRecords(BdmProcessor tableBdm, Document parentDoc, String disposition) {

        if (tableBdm.getHasMainList()) {

            for (String subTable : tableBdm.getMainList()) {

                List <Document> subTableList = parentDoc.getDocumentList(subTable);

                if (CollectionUtils.isNotEmpty(subTableList)) {

                    for (Document subDoc : subTableList) {
						String dispoString = subDoc.getString("nwNateDisposition");
						if (!StringUtils.isEmpty(dispoString)) {
							NateDisposition dispo = NateDisposition.valueOf(dispoString);
							if (dispo == NateDisposition.INSERTED) {
								subDoc.remove("nwId");
							}
						}
						subDoc.put("nwNateDisposition", disposition);
                        subDoc.remove("nwNateId");
                        subDoc.remove("nwBaseVersion");
                    }
                }
            }
        }
    }

    /**
     * Returns the zones assigned to this server's configured id, leaving out zones flagged to skip
     * automatic processing and zones the status cache reports as paused. The result is
     * unmodifiable.
     */
    static List<String> getAutoProcessServerZones() throws NwException {

        List<String> result = new ArrayList<>();

        CloudServers thisServer = CloudServers.createSvrDetails(ConfigProperties.getServerId());
        CloudTenants sysTenant = NwSystemContext.getSysCtx().getTenantData();
        List<String> zoneNames = thisServer.getServerZones();
        for (String zone : zoneNames) {
            CloudZones cz = sysTenant.getZoneData(zone, true);
            if (!cz.isSkipAuto() && !ZoneStatusCacheManager.isZonePaused(zone)) {
                result.add(zone);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Checks for valid baseVersion format.
     *
     * @return true if the version can be parsed into ISO format
     */
    static boolean isValidBaseVersion(String version) {

        // Any exception from the conversion counts as invalid, and so does a conversion that
        // returns an empty string.
        boolean result = true;

        try {
            String isoDate = NwDateUtils.toISODateTime(version);
            if (StringUtils.isEmpty(isoDate)) {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

	/**
	 * Checks the given container, then, if it is nested, switches to its parent container and
	 * repeats the check there. The walk ends when a container reports the record pending or when a
	 * container is not nested. For example, with C nested in B nested in A and the record pending
	 * only in A, the result is true after checking C, B and A. Each Switcher stays open until the
	 * recursion below it returns.
	 */
	static boolean isRecordPendingInNestedHierarchy(NwContext nwCtx, NateContainerImpl container, NateRecord rec) throws NwException {

        if (container.isRecordPending(nwCtx, rec)) {
            return true;
        }

        if (container.isNestedContainer()) {
            try (NateContainerImpl.Switcher switcher = new NateContainerImpl.Switcher(nwCtx, container.getNestedContainerParentId())) {
                NateContainer parent = NateService.getService().getContainer(nwCtx);
                return isRecordPendingInNestedHierarchy(nwCtx, (NateContainerImpl)parent, rec);
            }
        }

        return false;
    }
}
