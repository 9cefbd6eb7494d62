/*
 * Reads and writes attachment cross-reference records through NateService, in the table that
 * AttachmentCrossReferenceQueries.getXRefEntryForSchema maps each owning table to. It also keeps
 * the owning business record's AttachmentGroupId in step with those records. Most fetches build a
 * filter document, let modifyFilterForEntry adjust it, and run it through createFetchOperation
 * with the shared sort order. The write paths turn on the context's skip-all-security flag around
 * their writes and restore the flag they found in a finally block. markDeleted and the upsert then
 * call patchBusinessRecord, and every NwException is rethrown wrapped in NwAttachmentException.
 */
package net.sysaza.dataaccess.attachment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The suppressed Sonar rule concerns repeated string literals; field names such as "Status",
 * "Zone" and "OwningSchema" recur here as literals.
 */
@SuppressWarnings("squid:S1192")
class AttachmentCrossReferenceQueriesNate {

    /**
     * Holds only static helpers; the private constructor prevents instances.
     */
    private AttachmentCrossReferenceQueriesNate() {
    }

    /**
     * Looks up one cross reference by its own nwId within the owning table's cross-reference table
     * as a single fetch, and returns an empty Optional when nothing matches; this filter goes to
     * the fetch as built, without modifyFilterForEntry.
     */
    @NonNull
    static Optional<NateRecord> fetchByNwIdNate(
        @NonNull NwContext nwCtx, @NonNull String table, @NonNull String nwId) {

        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(nwCtx, table);

        // The filter matches on OwningSchema of the owning table together with
        // nwId, and a single fetch is used.
        Document filter = new Document("OwningSchema", table)
            .append("nwId", nwId);

        // Try-with-resources closes the result set on every path, including the early return.
        try (ResultSet resultSet = createFetchOperation(nwCtx, entry, filter, true).execute()) {
            if (resultSet.hasNext()) {
                return Optional.of(resultSet.next());
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }

        return Optional.empty();
    }

    /**
     * Returns only the first matching cross reference for the owner and name in XREF_SORT order,
     * or an empty Optional when none match.
     */
    @NonNull
    static Optional<NateRecord> fetchCrossRefNate(@NonNull NwContext nwCtx,
                                                  @NonNull String table, @NonNull String owningId, @Nullable String name) {

        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(nwCtx, table);

        Document filter = AttachmentCrossReferenceQueries.buildFilterDocForFetch(table, owningId, name);
        AttachmentCrossReferenceQueries.modifyFilterForEntry(nwCtx, entry, filter);

        try (ResultSet resultSet = createFetchOperation(nwCtx, entry, filter, false).execute()) {
            if (resultSet.hasNext()) {
                return Optional.of(resultSet.next());
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }

        return Optional.empty();
    }

    /**
     * Counts the owner's cross references and throws MAX_ATTACHMENTS when the count already
     * reaches maxAllowed, e.g. with maxAllowed 10, ten existing records reject the add while nine
     * let it pass. Only COUNT_FIELD_LIST fields are fetched, and setSkipRecordCount(false) asks
     * for the total count the callback compares.
     */
    static void verifyAddAttachment(NwContext nwContext, String owningTable, String owningId, int maxAllowed) {
        Document filter = AttachmentCrossReferenceQueries.buildFilterDocForFetch(owningTable, owningId, null);

        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(nwContext, owningTable);
        AttachmentCrossReferenceQueries.modifyFilterForEntry(nwContext, entry, filter);

        FetchSpecification spec = new FetchSpecification.Builder()
            .setTable(entry.getKey())
            .setFields(AttachmentCrossReferenceQueries.COUNT_FIELD_LIST)
            .setFilterCriteria(filter)
            .setSkipRecordCount(false)
            .setSingleFetch(false)
            .build();

        try {
            NateService.getService().createFetchOperation(nwContext, spec).execute(resultSet -> {
                // A maxAllowed of 0 or less rejects every add, since a total count is never
                // negative.
                if (resultSet.getTotalRecordCount() >= maxAllowed) {
                    throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MAX_ATTACHMENTS);
                }
            });
        } catch (NwException e) {
            throw new NwAttachmentException(e);
        }
    }

    /**
     * Collects every matching cross reference in sort order and returns an empty list when none
     * match; markDeleted uses it to count what remains.
     */
    static @NonNull List<NateRecord> fetchCrossRefsNate(NwContext nwCtx, String table, String owningId) {
        Document filter = AttachmentCrossReferenceQueries.buildFilterDocForFetch(table, owningId, null);

        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(nwCtx, table);
        AttachmentCrossReferenceQueries.modifyFilterForEntry(nwCtx, entry, filter);

        List<NateRecord> results = new LinkedList<>();

        try (ResultSet resultSet = createFetchOperation(nwCtx, entry, filter, false).execute()) {
            while (resultSet.hasNext()) {
                results.add(resultSet.next());
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }

        return results;
    }

    /**
     * Soft-deletes cross references. owningId and name narrow the filter only when non-empty, so
     * an empty owningId targets every Normal record of the table and an empty name every record of
     * the owner. Each record found gets its own update.
     */
    static void markDeleted(@NonNull NwContext nwCtx, @NonNull String table,
                            @NonNull String owningId, @Nullable String name) {

        // Status "Normal" in the filter limits the fetch to records not yet marked.
        Document filter = new Document("OwningSchema", table)
            .append("Status", "Normal");

        boolean hasOwningId = StringUtils.isNotEmpty(owningId);
        if (hasOwningId) {
            filter.put("OwningId", owningId);
        }

        boolean isSingleAttachment = StringUtils.isNotEmpty(name);
        if (isSingleAttachment) {
            filter.append("AttachmentName", name);
        }

        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(nwCtx, table);
        AttachmentCrossReferenceQueries.modifyFilterForEntry(nwCtx, entry, filter);

        boolean clearAttachmentGroupId = false;

        // Captured before the fetch so the finally can restore it; the flag is set only after the
        // result set is opened, so the fetch runs under the caller's security while the updates
        // skip it.
        boolean initialFlag = nwCtx.shouldSkipAllSecurity();
        try (ResultSet resultSet = createFetchOperation(nwCtx, entry, filter, false).execute()) {
            nwCtx.setSkipAllSecurity(true);

            while (resultSet.hasNext()) {
                NateRecord record = resultSet.next();

                Document document = record.getDataDocument();
                String status = document.getString("Status");

                // Records already at DeleteMark are skipped, so a repeated call writes nothing for
                // them.
                if (!StringUtils.equals("DeleteMark", status)) {
                    record.dataDocumentPut("Status", "DeleteMark");
                    record.dataDocumentPut("AttachmentDeleteDate", NwDateUtils.toISOSimpleDateNow());
                    // Zone is nulled only when the key is present, so records without it gain no
                    // Zone key.
                    if (record.dataDocumentContainsKey("Zone")) {
                        record.dataDocumentPut("Zone", null);
                    }

                    NateService.getService().createUpdateOperation(nwCtx, record).execute();
                }
            }

            // After removing one named attachment, the group id is cleared only when the re-fetch
            // finds no cross references left (count 0). Removing all of an owner's attachments
            // clears it directly. Without an owningId there is no single owner to patch, so
            // nothing is cleared.
            if (isSingleAttachment && hasOwningId) {
                int count = fetchCrossRefsNate(nwCtx, table, owningId).size();
                clearAttachmentGroupId = (count == 0);
            } else if (hasOwningId) {
                clearAttachmentGroupId = true;
            }

        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        } finally {
            nwCtx.setSkipAllSecurity(initialFlag);
        }

        // Runs after the finally, under the caller's original security flag; passing null clears
        // AttachmentGroupId.
        if (clearAttachmentGroupId) {
            patchBusinessRecord(nwCtx, table, owningId, null);
        }
    }

    /**
     * Resolves the cross-reference table from the attachment's owning table, then delegates.
     */
    static void upsertCrossReferenceRecordNate(NwContext nwCtx, AttachmentDescriptor attachment) {
        Entry<String, BdmType> entry = AttachmentCrossReferenceQueries.getXRefEntryForSchema(
            nwCtx, attachment.getOwningTable());
        upsertCrossReferenceRecordNate(nwCtx, attachment, entry);
    }

    /**
     * Inserts or replaces the cross reference for owner and name: it fetches any existing record
     * first and builds the full document. With no record it inserts into tableEntry's table;
     * otherwise it replaces the stored data document and updates it.
     */
    static void upsertCrossReferenceRecordNate(NwContext nwCtx, AttachmentDescriptor attachment,
                                               Entry<String, BdmType> tableEntry) {
        String table = attachment.getOwningTable();
        String owningId = attachment.getOwningId();
        String name = attachment.getAttachmentName();

        NateRecord existingRecord = fetchCrossRefNate(nwCtx, table, owningId, name).orElse(null);
        Document doc = AttachmentCrossReferenceQueries.buildInsertDoc(nwCtx, attachment);

        boolean initialFlag = nwCtx.shouldSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);

            if (existingRecord == null) {
                existingRecord = new NateRecord.Builder()
                    .table(tableEntry.getKey())
                    .dataDocument(doc)
                    .build();

                NateService.getService().createInsertOperation(nwCtx, existingRecord).execute();
            } else {
                // The whole data document is replaced by doc, so when the stored record has a Zone
                // key the new document carries Zone explicitly as null.
                if (existingRecord.dataDocumentContainsKey("Zone")) {
                    doc.put("Zone", null);
                }
                existingRecord.setDataDocument(doc);

                NateService.getService().createUpdateOperation(nwCtx, existingRecord).execute();
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        } finally {
            nwCtx.setSkipAllSecurity(initialFlag);
        }

        // Sets the owner's AttachmentGroupId to its owningId; patchBusinessRecord skips the write
        // when it already holds that value.
        patchBusinessRecord(nwCtx, attachment.getOwningTable(), attachment.getOwningId(), attachment.getOwningId());
    }

    /**
     * Changes an existing cross reference only. Each of the three keys must be non-null, else
     * NullPointerException with the given message, and a missing record raises NO_RECORDS_UPDATED
     * with the name. The data document is replaced by the buildUpdateDoc result, and the owner
     * record is not patched.
     */
    static void updateCrossReferenceRecord(NwContext nwCtx, AttachmentDescriptor attachment) {
        String owningTable = Objects.requireNonNull(attachment.getOwningTable(), "Must provide an owningTable table");
        String owningId = Objects.requireNonNull(attachment.getOwningId(), "Must provide an owningId");
        String attachmentName = Objects.requireNonNull(attachment.getAttachmentName(), "Must provide a name");

        NateRecord existingRecord = fetchCrossRefNate(nwCtx, owningTable, owningId, attachmentName)
            .orElseThrow(() -> new NwAttachmentException(AttachmentErrorCode.NO_RECORDS_UPDATED, attachmentName));

        Document patchDoc = AttachmentCrossReferenceQueries.buildUpdateDoc(attachment);

        boolean initialFlag = nwCtx.shouldSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);

            existingRecord.setDataDocument(patchDoc);

            NateService.getService().createUpdateOperation(nwCtx, existingRecord).execute();
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        } finally {
            nwCtx.setSkipAllSecurity(initialFlag);
        }
    }

    /**
     * Every fetch built here sorts by XREF_SORT, so the "first" record callers take is first in
     * that order.
     */
    private static FetchOperation createFetchOperation(NwContext nwContext, Entry<String, BdmType> entry,
                                                       Document filter, boolean singleFetch) {
        FetchSpecification spec = new FetchSpecification.Builder()
            .setTable(entry.getKey())
            .setFilterCriteria(filter)
            .setSortOrder(AttachmentCrossReferenceQueries.XREF_SORT)
            .setSingleFetch(singleFetch)
            .build();

        return NateService.getService().createFetchOperation(nwContext, spec);
    }

    /**
     * Sets attachmentGroupId (null clears it) on the business record found by table and nwId,
     * fetching only the AttachmentGroupId field. A missing record raises ATTACHING_TO_BAD_RECORD.
     * StringUtils.equals is null-safe, so an equal value, including null against null, returns
     * without writing.
     */
    private static void patchBusinessRecord(NwContext nwCtx, String table, String nwId, String attachmentGroupId) {
        NateService nateService = NateService.getService();

        NateRecord businessRecord;
        try (ResultSet results = nateService.createIdentityFetchOperation(nwCtx, table, nwId,
            List.of("AttachmentGroupId")).execute()) {
            if (results.hasNext()) {
                businessRecord = results.next();
            } else {
                throw new NwAttachmentException(
                    NwSysDataAccessException.ErrorCode.ATTACHING_TO_BAD_RECORD, nwId, table);
            }

            Document doc = businessRecord.getDataDocument();

            if (StringUtils.equals(attachmentGroupId, doc.getString("AttachmentGroupId"))) {
                return;
            }
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }

        // The update sits outside the first try, so the result set is closed before writing.
        try {
            businessRecord.dataDocumentPut("AttachmentGroupId", attachmentGroupId);

            UpdateOperation updateOperation = nateService.createUpdateOperation(nwCtx, businessRecord);
            updateOperation.execute();
        } catch (NwException ex) {
            throw new NwAttachmentException(ex);
        }
    }
}
