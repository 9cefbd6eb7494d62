package net.sysaza.dataaccess.attachment;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.S3Handler;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static helpers for the attachment cross reference records that link an owning record to its
 * attachments. Tenant tables and core tables keep these records in separate tables.
 */
public final class AttachmentCrossReferenceQueries {

    /**
     * Tenant cross reference records live in the main attachments table itself, not in a separate
     * cross reference table.
     */
    static final NwDbTableTypeEntry TENANT_XREF_TABLE_ENTRY = AttachmentConstants.ATTACHMENTS_TABLE_ENTRY;
    static final NwDbTableTypeEntry CORE_XREF_TABLE_ENTRY = new NwDbTableTypeEntry(
            "AttachmentsCrossReferenceCore", BdmType.TENANTCORE);

    /**
     * Tells the query builders how to type filter values on these fields. AttachmentGroupId is
     * typed as an ID, and every other listed field is text. A field used in a filter but missing
     * from this map is not typed by it.
     */
    static final Map<String, NwDataFieldType> XREF_FIELD_TYPE_MAP = Map
            .of("OwningSchema", NwDataFieldType.TEXT, "OwningId", NwDataFieldType.TEXT,
                    "AttachmentName",
                    NwDataFieldType.TEXT, "Status", NwDataFieldType.TEXT, "AttachmentZone",
                    NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT, "AttachmentGroupId",
                    NwDataFieldType.ID, "AttachmentLanguageTag", NwDataFieldType.TEXT, "Zone",
                    NwDataFieldType.TEXT);

    /**
     * Results are ordered by attachment name so that callers get a stable order.
     */
    static final List<String> XREF_SORT = List.of("AttachmentName");

    /**
     * Only the name is projected when counting, because the count check needs no other data.
     */
    static final List<String> COUNT_FIELD_LIST = List.of("AttachmentName");

    private static final String NW_LAST_MODIFIED_DATE = "nwLastModifiedDate";

    /**
     * Whitelist used by buildUpdateDoc. Any other field on the descriptor is dropped from a patch,
     * so ownership, zone, status and group cannot be changed through updateCrossReferenceRecord.
     */
    private static final Set<String> UPDATABLE_FIELDS = Set.of("Description",
            "AttachmentLanguageTag",
            "AttachmentSubType", "AttachmentExternalLink", "AttachmentMimeType");

    private AttachmentCrossReferenceQueries() {
    }

    /**
     * Looks up the cross reference table from the owning table, then fetches by nwId. Throws
     * NwAttachmentException if the table type does not allow attachments.
     */
    static @Nullable Document fetchDocByNwId(
            NwContext nwCtx, String table, String nwId) {
        final var xrefTableEntry = getXRefEntryForSchema(nwCtx, table);
        return fetchDocByNwId(nwCtx, xrefTableEntry, nwId);
    }

    private static @Nullable Document fetchDocByNwId(
            NwContext nwCtx, Map.Entry<String, BdmType> xrefTableEntry, String nwId) {
        try {
            return new NwDbQueryStatementLowLevelBuilder(nwCtx, xrefTableEntry)
                    .setNwIdFilterCriteria(nwId)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .findFirst()
                    .orElse(null);
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }
    }

    /**
     * convenience method to build and execute a query to get the first cross reference for an
     * existing attachment.
     *
     * @param nwCtx the context to use for the query
     * @param table the table of the owning record
     * @param owningId the id of the owning record
     * @param name the name of the attachment
     * @return the document for the attachment OR null if an attachment with that name doesn't
     *         exist
     * @throws NwAttachmentException if an {@link NwException} is thrown
     */
    public static @Nullable Document fetchCrossRefDoc(@NonNull NwContext nwCtx, @NonNull String table,
            @NonNull String owningId, @Nullable String name) {
        // Records marked DeleteMark never match. A null or empty name gives the first live
        // attachment of the owning record.
        final var filter = buildFilterDocForFetch(table, owningId, name);
        final var entry = getXRefEntryForSchema(nwCtx, table);
        // This must run after the table entry is known, because it adds or removes the zone
        // depending on which cross reference table is used.
        modifyFilterForEntry(nwCtx, entry, filter);
        try {
            return new NwDbQueryStatementLowLevelBuilder(nwCtx, entry)
                    .setFieldTypeMap(XREF_FIELD_TYPE_MAP)
                    .setFilterCriteria(filter)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .findFirst()
                    .orElse(null);
        } catch (NwException e) {
            throw new NwAttachmentException(e);
        }
    }

    /**
     * Fails with MAX_ATTACHMENTS when the owning record already has maxAllowed or more live
     * attachments. For example, with maxAllowed 5 and 5 existing attachments the add is refused,
     * while 4 existing attachments let it pass. The check relies on the total record count, not on
     * the page size of maxAllowed.
     */
    static void verifyAddAttachment(NwContext nwCtx, String owningTable, String owningId,
            int maxAllowed) {
        final var filter = buildFilterDocForFetch(owningTable, owningId, null);
        final var xrefTableEntry = getXRefEntryForSchema(nwCtx, owningTable);
        modifyFilterForEntry(nwCtx, xrefTableEntry, filter);
        try {
            new NwDbQueryStatementLowLevelBuilder(nwCtx, xrefTableEntry)
                    .setFields(COUNT_FIELD_LIST)
                    .setFieldTypeMap(XREF_FIELD_TYPE_MAP)
                    .setFilterCriteria(filter)
                    .setPaging(new Paging(maxAllowed, 0))
                    .setStreamMode(true)
                    .build()
                    .execute(resultSet -> {
                        if (resultSet.getTotalRecordCount() >= maxAllowed) {
                            throw new NwAttachmentException(
                                    ErrorCode.MAX_ATTACHMENTS);
                        }
                    });
        } catch (NwException e) {
            throw new NwAttachmentException(e);
        }
    }

    /**
     * convenience method to build and execute a query to get all the cross reference records for
     * the provided schema and record.
     *
     * @param nwCtx the context to use for the query
     * @param owningTable the called schema of the owning record
     * @param owningId the id of the owning record
     * @return a list of the attachment cross reference documents
     * @throws NwAttachmentException if an {@link NwException} is thrown
     */
    static List<Document> fetchCrossRefDocs(
            NwContext nwCtx, String owningTable, String owningId) {
        // The filter is built without an attachment name, so every live attachment of the record
        // is returned.
        final var filter = buildFilterDocForFetch(owningTable, owningId, null);
        return fetchCrossRefDocs(nwCtx, filter);
    }

    /**
     * The returned filter excludes soft deleted records through $ne DeleteMark. The name is added
     * only when it is non-empty, so null and "" both mean every attachment. The document is
     * mutable, and later steps add to it or remove from it.
     */
    static Document buildFilterDocForFetch(
            @NonNull String owningTable, @NonNull String owningId, @Nullable String name) {
        final var filter = new Document("OwningId", owningId)
                .append("OwningSchema", owningTable)
                .append("Status", new Document("$ne", "DeleteMark"));
        if (!StringUtils.isEmpty(name)) {
            filter.append("AttachmentName", name);
        }
        return filter;
    }

    /**
     * convenience method to build and execute a query to get all the cross reference records for
     * the provided schema and record.
     *
     * @param context the context to use for the query
     * @param filterCriteria for the query
     * @return a list of the attachment cross reference documents
     * @throws NwAttachmentException if an {@link NwException} is thrown
     */
    public static @NonNull List<Document> fetchCrossRefDocs(
            NwBasicContext context, Document filterCriteria) {
        final NwContext nwCtx = NwContext.getNwContext(context);
        // The cross reference table is chosen from the OwningSchema in the filter, so callers must
        // include it.
        final String owningTable = filterCriteria.getString("OwningSchema");
        final var xrefTableEntry = getXRefEntryForSchema(nwCtx, owningTable);
        return fetchCrossRefDocs(nwCtx, filterCriteria, xrefTableEntry);
    }

    /**
     * Takes the table entry explicitly, so records can be read from the source context during a
     * migration without looking up the schema type again.
     */
    static @NonNull List<Document> getCrossRefDocsForMigration(
            NwContext fromCtx,
            Entry<String, BdmType> xrefTableEntry,
            String owningTable, String owningId) {
        final var filterCriteria = buildFilterDocForFetch(owningTable, owningId, null);
        return fetchCrossRefDocs(fromCtx, filterCriteria, xrefTableEntry);
    }

    /**
     * The filter passed in is changed in place by modifyFilterForEntry. All matching rows are
     * streamed into memory, sorted by name.
     */
    private static List<Document> fetchCrossRefDocs(
            NwContext nwCtx, Document filterCriteria, Entry<String, BdmType> xrefTableEntry) {
        modifyFilterForEntry(nwCtx, xrefTableEntry, filterCriteria);
        final List<Document> results = new LinkedList<>();
        try {
            final NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                    xrefTableEntry)
                    .setFieldTypeMap(XREF_FIELD_TYPE_MAP)
                    .setFilterCriteria(filterCriteria)
                    .setSortOrder(XREF_SORT)
                    .setStreamMode(true)
                    .build();
            statement.executeForEach(results::add);
            return results;
        } catch (NwException e) {
            throw new NwAttachmentException(e);
        }
    }

    /**
     * Changes the filter in place. For the tenant cross reference table the current zone is added,
     * but putIfAbsent keeps a zone the caller already set. For the core table any zone is removed,
     * because core records are not filtered by zone. Filters for other table names are left
     * unchanged.
     */
    static void modifyFilterForEntry(
            @NonNull NwContext nwCtx, Entry<String, BdmType> xrefTableEntry,
            @NonNull Document filter) {
        final String xrefTable = xrefTableEntry.getKey();
        if (StringUtils.equals("AttachmentsCrossReference",
                xrefTable)) {
            filter.putIfAbsent("AttachmentZone", nwCtx.getZone());
        } else if (StringUtils.equals("AttachmentsCrossReferenceCore",
                xrefTable)) {
            filter.remove("AttachmentZone");
        }
    }

    /**
     * Soft deletes every cross reference record of one table for the given tenant and zone, then
     * returns how many were marked. Tenancy is skipped, so the explicit nwTenantStripe filter is
     * the only thing limiting the update to that tenant. The attachments table is always used,
     * which means core cross reference records are not touched.
     */
    public static int clearCrossRefForDataCopy(NwDbConnection connection, String table, String tenant, String zone)
            throws NwException {
        final Document updateDoc = new Document("Status", "DeleteMark")
                .append("AttachmentDeleteDate", NwDateUtils.toISOSimpleDateNow());

        final Document filterCriteria = new Document("nwTenantStripe", tenant)
                .append("OwningSchema", table)
                .append("AttachmentZone", zone);

        final NwDbUpdateResult result = new NwDbUpdateStatementLowLevelBuilder(connection.getCtx(),
                AttachmentConstants.ATTACHMENTS_TABLE_ENTRY,
                updateDoc)
                        .setSkipTenancy(true)
                        .setFilterCriteriaAndFieldMap(filterCriteria, XREF_FIELD_TYPE_MAP)
                        .build()
                        .execute(connection);
        return result.getNumberOfRecordsUpdated();
    }

    /**
     * verify and mark any attachment as deleted in the cross reference record
     * 
     * @param nwCtx The NwContext for this request
     * @param owningTable the table of the owning record
     * @param owningId the id of the owning record being deleted
     * @param name the name of the attachment to delete
     * @throws NwAttachmentException if any error occurs
     */
    static void markDeleted(@NonNull NwContext nwCtx, @NonNull String owningTable,
            @Nullable String owningId, @Nullable String name) {
        // in total we need to update/delete the cross reference records and possibly the owning
        // record's attachment group ID, all of which should be done in the same transaction

        // works for delete for entire record as well as marking just a single attachment deleted
        final Document query = new Document("OwningSchema", owningTable)
                .append("Status", "Normal");

        // Without an owning id, the soft delete covers every live attachment of the schema in
        // scope, across all records.
        boolean hasOwningId = StringUtils.isNotEmpty(owningId);
        if (hasOwningId) {
            query.put("OwningId", owningId);
        }

        boolean isSingleAttachment = StringUtils.isNotEmpty(name);
        if (isSingleAttachment) {
            query.put("AttachmentName", name);
        }
        // used to know if we should update the group id on the owning record if needed
        boolean clearAttachmentGroupId = false;

        // get the filter for split collection, if needed
        final Entry<String, BdmType> xrefTableEntry = getXRefEntryForSchema(nwCtx, owningTable);
        // The zone must be added before the query is used, both for the update and for the later
        // check for remaining attachments.
        modifyFilterForEntry(nwCtx, xrefTableEntry, query);

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx,
                xrefTableEntry.getValue())) {
            // skip all security
            final boolean initialFlag = nwCtx.shouldSkipAllSecurity();
            // The security flag is restored in finally, so a failure cannot leave the context in
            // skip-all-security mode. The owning record update further down runs with the caller's
            // original security.
            try {
                nwCtx.setSkipAllSecurity(true);
                // mark the matching cross reference records as deleted
                final Document doc = new Document("Status", "DeleteMark")
                        .append("AttachmentDeleteDate",
                                NwDateUtils.toISOSimpleDateNow());

                // Only records with Status Normal match, so marking an attachment that is already
                // deleted updates nothing and is not an error.
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, xrefTableEntry, doc)
                        .setFilterCriteriaAndFieldMap(query, XREF_FIELD_TYPE_MAP)
                        .build()
                        .execute(connection);

                // now we need to check if we need to clear out the attachment group id on the owning
                // record. When deleting a specific attachment from a specific owning record, this is
                // only done if no other cross reference records remain for the owning record.
                // this must be done after marking the record as deleted above otherwise this search
                // would always find the same record
                if (isSingleAttachment && hasOwningId) {
                    // Removing the name widens the search to any remaining live attachment of the
                    // same owning record. A limit of 1 is enough to tell whether at least one
                    // remains.
                    query.remove("AttachmentName");
                    query.put("Status", "Normal");
                    try (NwFetch fetchO = new NwFetch(nwCtx, xrefTableEntry.getKey())
                            .setQuery(new QueryGenerator(nwCtx, query, null, null, 0, 1))
                            .setAddOrderBy(false)) {
                        if (fetchO.fetch().getRows() == 0) {
                            clearAttachmentGroupId = true;
                        }
                    }
                } else if (hasOwningId) {
                    // we have an id of the owning record so we should definitely clear the
                    // attachment group id from that record
                    clearAttachmentGroupId = true;
                }
            } finally {
                nwCtx.setSkipAllSecurity(initialFlag);
            }

            // Clearing the group id runs on the same connection, so it commits or rolls back
            // together with the soft delete.
            if (clearAttachmentGroupId) {
                // build the update doc to get a null for the AttachmentGroupID
                final Document updateDoc = new Document("AttachmentGroupId",
                        null)
                                .append("nwId", owningId);
                // The last modified info of the owning record is preserved, so removing an
                // attachment does not count as an edit of the business record.
                final BdmProcessor bdm = getBdmProcessor(nwCtx, owningTable);
                new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                        Map.entry(owningTable, bdm.getBdmType()), updateDoc)
                                .setNwIdFilterCriteria(owningId)
                                .setPreserveLastModifiedInfo(true)
                                .build()
                                .execute(connection);
            }

            // finally, commit
            nwCtx.commit();

        } catch (NwException ex) {
            // Any failure rolls back both the soft delete and the group id change. A failed
            // rollback is only logged, and the original exception is the one that is thrown.
            NwServerLogger.error(() -> "Error deleting AttachmentsCrossReference record "
                    + "or updating the owning record, attempting to rollBack", ex);
            // rollback to bring DB state back in alignment
            try {
                nwCtx.rollback("failed to delete attachment");
            } catch (NwException ex2) { // log, then re-throw the original exception
                NwServerLogger.error(
                        () -> "Failed to rollBack, re-throwing original exception "
                                + "that initiated the rollback",
                        ex2);
            }
            throw new NwAttachmentException(ex);
        }
    }

    /**
     * get the entry map of a table for the table type
     *
     * @param nwCtx the context to use for server side querying, if needed for type lookup
     * @param table the schema to get the entry for
     * @return a Map.Entry of the table name as key and table type of value
     * @throws NwAttachmentException if an {@link NwException} is thrown
     */
    static Entry<String, BdmType> getXRefEntryForSchema(NwContext nwCtx, String table) {
        // Unsupported table types fail here before any query runs. Errors from building the
        // processor are wrapped into NwAttachmentException.
        final BdmProcessor bdm;
        try {
            bdm = getBdmProcessor(nwCtx, table);
            if (!bdm.allowsAttachments()) {
                throw new NwAttachmentException(
                        ErrorCode.INVALID_TABLE_TYPE_FOR_ATTACHMENT);
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }
        return getXRefEntryForType(bdm.getBdmType());
    }

    /**
     * get the entry map of a table for the table type
     *
     * @param type type to get the entry for
     * @return a Map.Entry of the table name as key and table type of value
     * @throws NwAttachmentException if the type doesn't support attachments
     */
    static Entry<String, BdmType> getXRefEntryForType(BdmType type) {
        // TENANT uses the attachments table. TENANTCORE, TENANTCOREADMIN and COREADMIN share the
        // core cross reference table. Every other type is rejected.
        switch (type) {
            case TENANT:
                // xref for all tenant records is in a central table
                return TENANT_XREF_TABLE_ENTRY;
            case TENANTCOREADMIN:
            case TENANTCORE:
            case COREADMIN:
                // xref for all tenant core records is in a central table
                return CORE_XREF_TABLE_ENTRY;
            default:
                break;
        }
        throw new NwAttachmentException(ErrorCode.INVALID_TABLE_TYPE_FOR_ATTACHMENT);
    }

    /**
     * <p>
     * Adds the FileSize from the S3 object into the {@code AttachmentFileSize} field if the
     * attachment isn't marked as deleted, isn't an external link and {@code xrefDoc} doesn't
     * already contain that field
     * </p>
     * the xrefDoc will be modified in place and returned. If no fields need to be added, the source
     * doc will be returned
     * 
     * @param nwCtx the context to use for server side querying, if needed for type
     * @param xrefDoc the doc to add the data to
     * @return the xrefDoc with the added info in place, if applicable
     */
    static @Nullable Document addS3DataIfNeeded(NwContext nwCtx, @Nullable final Document xrefDoc) {
        // Never does a lookup for null docs, docs that already have a size, deleted attachments or
        // external links. In each of these cases the same instance is returned unchanged.
        if (xrefDoc == null) {
            // just move along, nothing to update
            return xrefDoc;
        }
        if (xrefDoc.containsKey("AttachmentFileSize")) {
            // already has this field, don't try to add it
            return xrefDoc;
        }

        if (StringUtils.equals("DeleteMark",
                xrefDoc.getString("Status", ""))) {
            // if the attachment is deleted, we can't do anything here
            return xrefDoc;
        }

        if (StringUtils.equals(AttachmentType.EXTERNAL_LINK.getValue(),
                xrefDoc.getString("AttachmentType"))) {
            // if the attachment is an external link, we can't do anything here
            return xrefDoc;
        }

        // should be good to update the doc now
        final String owningTable = xrefDoc.getString("OwningSchema");
        final String owningId = xrefDoc.getString("OwningId");
        final String attachmentName = xrefDoc.getString("AttachmentName");
        try {
            List<Document> s3List = S3Handler.getAttachment(nwCtx, owningTable, owningId,
                    attachmentName);

            // Only the first S3 entry is used. computeIfAbsent keeps an existing Description and
            // fills in only missing fields.
            if (!s3List.isEmpty()) {
                final Document s3Data = s3List.iterator().next();
                xrefDoc.computeIfAbsent("AttachmentFileSize",
                        k -> s3Data.getInteger("Size"));
                xrefDoc.computeIfAbsent("Description",
                        k -> s3Data.getString("Description"));
            }
        } catch (NwException ex) {
            // A failed S3 lookup is not fatal. It is logged at debug level and the document is
            // returned without a size.
            NwServerLogger.debug(
                    () -> "Failed to get S3 info for attachment [" + String.join(",", nwCtx.getZone(),
                            owningTable, owningId, attachmentName) + "]",
                    ex);
        }
        return xrefDoc;
    }

    static void upsertCrossReferenceRecord(NwContext nwCtx, AttachmentDescriptor attachment) {
        final Entry<String, BdmType> entry = getXRefEntryForSchema(nwCtx, attachment.getOwningTable());
        upsertCrossReferenceRecord(nwCtx, attachment, entry);
    }

    static void upsertCrossReferenceRecord(NwContext nwCtx, AttachmentDescriptor attachment,
            Entry<String, BdmType> xrefTableEntry) {
        final String groupId = StringUtils.isNotEmpty(attachment.getGroupId())
                ? attachment.getGroupId()
                : attachment.getOwningId();
        final String owningTable = attachment.getOwningTable();
        final String owningId = attachment.getOwningId();

        // doc ready for querying
        final Document crossRefDoc = buildInsertDoc(nwCtx, attachment);

        // The update-or-insert and the group id update on the owning record share one connection
        // and one commit.
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx,
                xrefTableEntry.getValue())) {
            // If this is a subsequent retry to copy attachments we don't want to create another
            // cross-ref record. We can determine if we've already created the cross-ref record
            // by querying on zone, group and attachment name (user and owning id can be
            // different.)
            final Document query = new Document();
            query.put("AttachmentZone", nwCtx.getZone());
            query.put("AttachmentGroupId", groupId);
            query.put("AttachmentName", attachment.getAttachmentName());

            final boolean initialFlag = nwCtx.shouldSkipAllSecurity();
            try {
                nwCtx.setSkipAllSecurity(true);
                // do an update first, but if nothing is found, do an insert instead
                NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                        xrefTableEntry, crossRefDoc)
                                .setFilterCriteriaAndFieldMap(query, XREF_FIELD_TYPE_MAP)
                                .build()
                                .execute(connection);
                // If no record was updated, the insert creates one. In both branches the resulting
                // nwLastModifiedDate is written onto crossRefDoc for the caller.
                if (updateResult.getNumberOfRecordsUpdated() == 0) {
                    NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx,
                            xrefTableEntry, crossRefDoc).build()
                                    .execute(connection);
                    // set nwLastModifiedDate from the resulting insert, so it
                    // comes back to the caller
                    crossRefDoc.put(NW_LAST_MODIFIED_DATE, insertResult.getNwLastModifiedDate());
                } else {
                    // an existing record was updated, take its modified date
                    crossRefDoc.put(NW_LAST_MODIFIED_DATE,
                            updateResult.getNwLastModifiedDate());
                }
            } finally {
                nwCtx.setSkipAllSecurity(initialFlag);
            }

            // try and update the group id on this object
            final Document updateDoc = new Document("AttachmentGroupId",
                    groupId)
                            .append("nwId", owningId);

            // This bypasses stripe mode, customization and triggers, and keeps the last modified
            // info of the owning record. Only the group id link is meant to change.
            NwUpdate updReq = new NwUpdate(nwCtx, owningTable,
                    new QueryGenerator(nwCtx, new Document("nwId", owningId), null, null, 0, 0),
                    updateDoc);
            updReq.setSkipStripMode(true);
            updReq.setInternalHardCopy(true);
            updReq.setSkipCustomization(true);
            updReq.setPreserveLastModifiedInfo(true);
            updReq.setExecuteTriggers(false);
            updReq.update();

            // If no owning record matched owningId, the new cross reference record is rolled back,
            // so no record is left pointing at a record that does not exist.
            if (updReq.getUpdatedRows() == 0) {
                NwSysDataAccessException ex = new NwSysDataAccessException(
                        ErrorCode.ATTACHING_TO_BAD_RECORD, owningId, owningTable);
                nwCtx.rollback("no AttachmentGroupId updated on business record");
                throw ex;
            }

            nwCtx.commit();

        } catch (NwException ex) {
            // Any failure rolls back the whole upsert. A failed rollback is only logged, and the
            // original exception is wrapped and thrown.
            NwServerLogger.error(() -> "Error upserting AttachmentsCrossReference record "
                    + "or updating the owning record, attempting to rollBack", ex);
            // rollback to bring DB state back in alignment. shouldn't throw, but guard anyway
            try {
                nwCtx.rollback("failed to upsert attachment");
            } catch (NwException ex2) { // log, then re-throw the original exception
                NwServerLogger.error(
                        () -> "Failed to rollBack, re-throwing original exception "
                                + "that initiated the rollback",
                        ex2);
            }
            throw new NwAttachmentException(ex);
        }
    }

    /**
     * The group id falls back to the owning id when none is supplied. For example, owning id "A1"
     * with an empty group id gives AttachmentGroupId "A1". The zone, user and lifecycle come from
     * the context, Status starts as Normal, and AttachDate is the current time.
     */
    static @NonNull Document buildInsertDoc(NwContext nwCtx, AttachmentDescriptor attachment) {
        // either the supplied group id, or the owning id if none is supplied
        final String groupId = StringUtils.isNotEmpty(attachment.getGroupId())
                ? attachment.getGroupId()
                : attachment.getOwningId();

        final Document crossRefDoc = new Document();
        crossRefDoc.put("AttachmentGroupId", groupId);
        crossRefDoc.put("AttachmentName", attachment.getAttachmentName());

        crossRefDoc.put("OwningSchema", attachment.getOwningTable());
        crossRefDoc.put("OwningId", attachment.getOwningId());
        crossRefDoc.put("User", nwCtx.getUser());
        crossRefDoc.put("AttachmentZone", nwCtx.getZone());
        crossRefDoc.put("Lifecycle", nwCtx.getLifecycle());
        crossRefDoc.put("AttachDate",
                NwDateUtils.toISODateTime(new Date()));
        crossRefDoc.put("Status", "Normal");

        crossRefDoc.put("Description", attachment.getDescription());
        crossRefDoc.put("AttachmentFileSize", attachment.getFileSize());

        crossRefDoc.put("AttachmentLanguageTag", attachment.getLanguageTag());

        crossRefDoc.put("AttachmentType", attachment.getAttachmentType().getValue());
        crossRefDoc.put("AttachmentSubType", attachment.getAttachmentSubType());
        crossRefDoc.put("AttachmentExternalLink", attachment.getExternalLink());
        crossRefDoc.put("AttachmentMimeType", attachment.getMimeType());
        return crossRefDoc;
    }

    static void updateCrossReferenceRecord(NwContext nwCtx, AttachmentDescriptor attachment) {
        // A missing table, owning id or name fails with NullPointerException before any database
        // work is done.
        final String owningTable = Objects.requireNonNull(attachment.getOwningTable(),
                "Must provide an owningTable table");
        final String owningId = Objects.requireNonNull(attachment.getOwningId(),
                "Must provide an owningId");
        final String attachmentName = Objects.requireNonNull(attachment.getAttachmentName(),
                "Must provide a name");
        // Soft deleted records are excluded, so only a live attachment can be patched.
        final Document filter = buildFilterDocForFetch(
                owningTable, owningId, attachmentName);
        final Entry<String, BdmType> tableEntry = getXRefEntryForSchema(nwCtx, owningTable);
        // put in the zone if needed.
        modifyFilterForEntry(nwCtx, tableEntry, filter);

        // build the patch doc from the attachment
        final Document patchDoc = buildUpdateDoc(attachment);

        final boolean initialFlag = nwCtx.shouldSkipAllSecurity();
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx,
                tableEntry.getValue())) {
            nwCtx.setSkipAllSecurity(true);
            final NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(
                    nwCtx, tableEntry,
                    patchDoc)
                            .setFilterCriteriaAndFieldMap(filter, XREF_FIELD_TYPE_MAP)
                            .build()
                            .execute(connection);
            // Updating no record counts as a failure. It is raised as NO_RECORDS_UPDATED with the
            // attachment name.
            if (updateResult.getNumberOfRecordsUpdated() == 0) {
                NwServerLogger.debug(() -> "Updated 0 records, no matching cross reference records found: "
                        + attachment.toLogString());
                throw new NwAttachmentException(AttachmentErrorCode.NO_RECORDS_UPDATED, attachmentName);
            }
            nwCtx.commit();
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Error upserting AttachmentsCrossReference record "
                    + "or updating the owning record, attempting to rollBack", ex);
            // rollback to bring DB state back in alignment. shouldn't throw, but guard anyway
            try {
                nwCtx.rollback("failed to upsert attachment");
            } catch (NwException ex2) { // log, then re-throw the original exception
                NwServerLogger.error(
                        () -> "Failed to rollBack, re-throwing original exception "
                                + "that initiated the rollback",
                        ex2);
            }
            throw new NwAttachmentException(ex);
        } finally {
            // The security flag is restored after the connection is closed, whether the update
            // succeeded or failed.
            nwCtx.setSkipAllSecurity(initialFlag);
        }
    }

    /**
     * retainAll on the key set removes fields from the document itself. The patch then holds only
     * the fields in UPDATABLE_FIELDS that the builder produced.
     */
    static @NonNull Document buildUpdateDoc(
            AttachmentDescriptor attachment) {
        final Document patch = new AttachmentCrossReference.Builder(attachment)
                .build().toDoc();
        // remove everything we can't change
        patch.keySet().retainAll(UPDATABLE_FIELDS);
        return patch;
    }

    /**
     * <p>
     * Utility method for creating the correct BdmProcessor instance
     * </p>
     *
     * @throws NwException if the BdmProcessor can't be created
     */
    static @NonNull BdmProcessor getBdmProcessor(NwContext nwCtx, String table)
            throws NwException {
        return BdmProcessor.createBdmProcessor(nwCtx, table, true);
    }
}
