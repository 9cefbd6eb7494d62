/*
 * Persists a list held under one key of a parent document as separate rows of a sub table. Each
 * row is linked to the parent through nwHeaderId and ordered by InternalSeq. Saving first streams
 * the stored rows for the parent and deletes those whose nwId is not in the incoming list. It then
 * copies header fields into each entry and either updates it by nwId or inserts it. Template
 * documents take a parallel path of low-level statements tagged with the template record type. Row
 * security is off for the whole save and full-access update is on for deletes, both restored from
 * their prior values in finally blocks.
 */
package net.sysaza.dataaccess;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Support for sub table main documents.
 */
public class SubTableMainExpansion {
    /**
     * Lookup names whose LookupKeys lists may exceed the 700-entry limit; the exemption applies
     * only when the parent holds both LookupKeys and LookupName.
     */
    protected static final List<String> SPECIAL_LOOKUPS = Arrays.asList("CalendarRRDefinitionYearDayNumbers", "CalendarRRDefinitionNumberedWeekDays", "LanguageTags");
    /**
     * Types of the fields the delete queries filter on, handed to the query builder with each
     * filter.
     */
    private static final Map<String, NwDataFieldType> subtableFieldTypeMap = Map.of("nwTenantStripe", NwDataFieldType.TEXT, "nwHeaderId", NwDataFieldType.ID, "LookupName", NwDataFieldType.TEXT);

    private SubTableMainExpansion() {
        // This is a utility class.
    }

    /**
     * An empty keep set makes every row whose nwHeaderId matches the parent a candidate for
     * deletion. The result telling whether rows existed is discarded.
     */
    public static void clearSubTable(NwContext nwCtx, String listName, String parentNwId, BdmType type) throws NwException
    {
        deleteSubtableEntries(nwCtx, type, listName, parentNwId, null, new HashSet<>(), false);
    }

    /**
     * Same as the overload above, with skipNate passed through to each delete.
     */
    public static void clearSubTable(NwContext nwCtx, String listName, String parentNwId, BdmType type, boolean skipNate) throws NwException
    {
        deleteSubtableEntries(nwCtx, type, listName, parentNwId, null, new HashSet<>(), skipNate);
    }

    /**
     * Defaults to update-or-insert mode with nate processing, writing to the database as a
     * non-template.
     */
    public static void saveSubTable(BdmProcessor bdm, NwContext nwCtx, String listName, Document parentDoc) throws NwException
    {
        saveSubTable(bdm, nwCtx, listName, parentDoc, false, false);
    }

    public static void saveSubTable(BdmProcessor bdm, NwContext nwCtx, String listName, Document parentDoc, boolean skipNate) throws NwException
    {
        saveSubTable(bdm, nwCtx, listName, parentDoc, false, skipNate);
    }

    public static void saveSubTable(BdmProcessor bdm, NwContext nwCtx, String listName, Document parentDoc, boolean insertMode, boolean skipNate) throws NwException
    {
        saveSubTable(bdm, nwCtx, listName, parentDoc, insertMode, skipNate, true, false);
    }

    /**
     * Entries are modified in place and returned in list order. With writeToDb false they are only
     * enriched in memory, and nothing is deleted or written. The database is also left untouched
     * when the parent lacks the subtableName key, whereas a present but empty list deletes every
     * stored row.
     */
    public static List<Document> saveSubTable(BdmProcessor bdm, NwContext nwCtx, String subtableName, Document parentDoc, boolean insertMode, boolean skipNate, boolean writeToDb, boolean isTemplate) throws NwException
    {
        List<Document> subtableDocs = parentDoc.getDocumentList(subtableName);
        String parentNwId = parentDoc.getString("nwId");
        // Saved so the finally block restores the caller's row-security setting even when an
        // exception is thrown.
        boolean priorValue = nwCtx.isSkipRowSecurity();
        try
        {
            nwCtx.setSkipRowSecurity(true);
            // Sub tables are limited in size, except for the lookups listed in SPECIAL_LOOKUPS.
            boolean isLookup = parentDoc.containsKey("LookupKeys") && parentDoc.containsKey("LookupName");
            boolean ignoreLimit = isLookup && SPECIAL_LOOKUPS.contains(parentDoc.getString("LookupName"));
            String altKey = null;
            // For LookupKeys the delete also matches rows by LookupName, so stored keys of the
            // same lookup are found even if their nwHeaderId differs from this parent's nwId.
            if (StringUtils.equals(subtableName, "LookupKeys"))
            {
                altKey = parentDoc.getString("LookupName");
            }
            if (subtableDocs == null)
                subtableDocs = new ArrayList<>();
            // The check is strict: 700 entries pass and 701 throw SUBTABLE_TOO_LARGE, before any
            // row is deleted or written.
            if (!ignoreLimit && subtableDocs.size() > 700)
            {
                NwServerLogger.info(() -> "Sub table main too large: " + subtableName + " Parent Doc: " + parentDoc);
                throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.SUBTABLE_TOO_LARGE, String.valueOf(700), subtableName, parentDoc.toString());
            }
            // Entries with an nwId mark the stored rows to keep. Entries without one are new and
            // protect no stored row.
            Set<String> nwIdList = new HashSet<>();
            for (Document entry : subtableDocs)
            {
                String nwId = entry.getString("nwId");
                if (!StringUtils.isEmpty(nwId))
                    nwIdList.add(nwId);
            }
            boolean isEmpty = false;
            if (writeToDb && parentDoc.containsKey(subtableName))
            {
                // isEmpty is true when no stored row matched the parent. The writes below then
                // insert every entry, even those that carry an nwId.
                isEmpty = isTemplate ? deleteTemplateSubtableEntries(nwCtx, bdm.getBdmType(), subtableName, parentNwId, nwIdList) : deleteSubtableEntries(nwCtx, bdm.getBdmType(), subtableName, parentNwId, altKey, nwIdList, skipNate);
            }
            // subList field copy logic
            List<Document> commonFieldsDocs = new ArrayList<>();
            // Only mappings whose SubList names this subtable are applied to its entries.
            List<Document> subtableCommonFields = bdm.getSubListMap();
            if (subtableCommonFields != null)
            {
                for (Document commonFieldDoc : subtableCommonFields)
                {
                    if (StringUtils.equals(commonFieldDoc.getString("SubList"), subtableName))
                        commonFieldsDocs.add(commonFieldDoc);
                }
            }
            int cnt = 0;
            List<Document> results = new ArrayList<>(subtableDocs.size());
            List<String> primaryFields = bdm.getPrimaryIndexList();
            for (Document subtableDoc : subtableDocs)
            {
                // Zero-based position in the incoming list, so the stored rows keep the list's
                // order.
                subtableDoc.put("InternalSeq", cnt);
                // Link the entry to its parent document.
                subtableDoc.put("nwHeaderId", parentDoc.getString("nwId"));
                // copy common fields related to the sub fields
                if (subtableCommonFields != null)
                {
                    for (Document commonFieldDoc : commonFieldsDocs)
                    {
                        String headerField = commonFieldDoc.getString("HeaderItem");
                        String detailField = commonFieldDoc.getString("DetailItem");
                        boolean allowChanges = commonFieldDoc.getBoolean("AllowChanges", false);
                        // Without AllowChanges the header value always overwrites the entry's
                        // field. With it, the header value only fills a field that is missing or
                        // null. Example: the header has Currency EUR and the entry has USD; the
                        // entry gets EUR when AllowChanges is false and keeps USD when true.
                        if (!allowChanges)
                        {
                            subtableDoc.put(detailField, parentDoc.get(headerField));
                        }
                        else
                        {
                            Object value = subtableDoc.get(detailField);
                            if (value == null)
                            {
                                subtableDoc.put(detailField, parentDoc.get(headerField));
                            }
                        }
                    }
                }
                else if (primaryFields != null)
                {
                    // Primary index fields are copied only when the processor has no sub-list
                    // mapping at all; a mapping list with no entry for this subtable copies
                    // neither kind. A primary field missing from the parent is logged and skipped.
                    for (String field : primaryFields)
                    {
                        if (parentDoc.get(field) != null)
                        {
                            subtableDoc.put(field, parentDoc.get(field));
                        }
                        else
                        {
                            NwServerLogger.error("Missing primary field on schema expansion: " + field);
                        }
                    }
                }
                // Update the sub table document or push it
                String nwId = subtableDoc.getString("nwId");
                // Writes use the same condition as the delete step, so an entry is written only
                // after stale rows for the parent were removed.
                if (writeToDb && parentDoc.containsKey(subtableName))
                {
                    if (isTemplate)
                    {
                        writeTemplateSubtableDoc(nwCtx, subtableName, subtableDoc, nwId, bdm.getBdmType(), insertMode, isEmpty);
                    }
                    else
                    {
                        writeSubtableDoc(nwCtx, subtableName, subtableDoc, nwId, insertMode, isEmpty, skipNate);
                    }
                }
                results.add(subtableDoc);
                cnt++;
            }
            return results;
        }
        finally
        {
            nwCtx.setSkipRowSecurity(priorValue);
        }
    }

    /**
     * Updates by nwId only when the entry has an id, insert mode is off and stored rows existed;
     * otherwise it inserts, and updates skip strip mode. Example: an entry with nwId a1 is
     * inserted, not updated, when isEmpty is true.
     */
    private static void writeSubtableDoc(NwContext nwCtx, String subtableName, Document subtableDoc, String nwId, boolean insertMode, boolean isEmpty, boolean skipNate) throws NwException
    {
        if (!StringUtils.isEmpty(nwId) && !insertMode && !isEmpty)
        {
            NwUpdate updReq = new NwUpdate(nwCtx, subtableName, new QueryGenerator(nwCtx, new Document("nwId", nwId), null, null, 0, 0), subtableDoc);
            updReq.setSkipStripMode(true);
            updReq.setSkipNateProcessing(skipNate);
            updReq.update();
        }
        else
        {
            NwInsert insertR = new NwInsert(nwCtx, subtableName, subtableDoc, null);
            insertR.setSkipNateProcessing(skipNate);
            insertR.insert();
        }
    }

    /**
     * Template counterpart of writeSubtableDoc with the same update-or-insert rule. It opens its
     * own connection for each entry and tags the statement with the template record type; the
     * affected row count is only traced.
     */
    private static void writeTemplateSubtableDoc(NwContext nwCtx, String subtableName, Document subtableDoc, String nwId, BdmType bdmType, boolean insertMode, boolean isEmpty) throws NwException
    {
        // Update the sub table document or push it if it doesn't already exist
        if (StringUtils.isNotEmpty(nwId) && !insertMode && !isEmpty)
        {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType))
            {
                NwDbUpdateResult update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(subtableName, bdmType), subtableDoc).setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID).setNwIdFilterCriteria(nwId).build().execute(conn);
                NwServerLogger.trace(() -> String.format("Updated %s subtable record(s) successfully. NwId: %s, subtable: %s", update.getNumberOfRecordsUpdated(), nwId, subtableName));
            }
        }
        else
        {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType))
            {
                NwDbInsertResult insert = new NwDbInsertStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(subtableName, bdmType), subtableDoc).setNateId(NateRecordType.TEMPLATE_NATE_ID).build().execute(conn);
                NwServerLogger.trace(() -> String.format("Inserted %s subtable record(s) successfully. NwId: %s, subtable: %s", insert.getNumberOfRecordsInserted(), nwId, subtableName));
            }
        }
    }

    /**
     * Overload that always runs nate processing on the deletes.
     */
    private static boolean deleteSubtableEntries(NwContext nwCtx, BdmType type, String listName, String parentNwId, String altKey, Set<String> nwIdList) throws NwException
    {
        return deleteSubtableEntries(nwCtx, type, listName, parentNwId, altKey, nwIdList, false);
    }

    /**
     * Returns true when no stored row matched, which leads the save loop to insert every entry.
     */
    private static boolean deleteSubtableEntries(NwContext nwCtx, BdmType type, String listName, String parentNwId, String altKey, Set<String> nwIdList, boolean skipNate) throws NwException
    {
        boolean isEmpty = true;
        Document query = new Document();
        // Tenancy is filtered here through nwTenantStripe, while the builder below is told to skip
        // its own tenancy handling.
        query.put("nwTenantStripe", nwCtx.getTenant());
        if (altKey != null)
        {
            // With an alternate key, a row matches on either its parent id or its LookupName.
            query.put("$or", Arrays.asList(
                    new Document("nwHeaderId", parentNwId),
                    new Document("LookupName", altKey)
            ));
        }
        else
        {
            query.put("nwHeaderId", parentNwId);
        }
        // Rows are streamed, and deletes of stale rows run while the result set is still open.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, type);
             NwDbQueryResultSet nwquery = new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), new AbstractMap.SimpleEntry<>(listName, type))
                     .setSkipTenancy(true)
                     .setStreamMode(true)
                     .setFieldTypeMap(subtableFieldTypeMap)
                     .setFilterCriteria(query)
                     .build()
                     .execute(conn)) {
            while (nwquery.hasNext()) {
                isEmpty = false;
                String existingId = nwquery.next().getString("nwId");
                // Each stale row is deleted through NwDelete, with full-access update enabled just
                // for that call and reset afterwards.
                if (!nwIdList.contains(existingId)) {
                    boolean priorBypassValue = nwCtx.getFullAccessUpdate();
                    try {
                        nwCtx.setFullAccessUpdate(true);
                        NwDelete delete = new NwDelete(nwCtx, listName, existingId, null);
                        delete.setSkipNateProcessing(skipNate);
                        delete.delete();
                    } finally {
                        nwCtx.setFullAccessUpdate(priorBypassValue);
                    }
                }
            }
        }
        return isEmpty;
    }

    /**
     * Template variant of the delete step. It filters only by nwHeaderId and the template record
     * type, with no tenant stripe. Each row whose nwId is not in nwIdList is deleted on the same
     * connection.
     */
    public static boolean deleteTemplateSubtableEntries(NwContext nwCtx, BdmType bdmType, String subtableName, String parentNwId, Collection<String> nwIdList) throws NwException
    {
        boolean isEmpty = true;
        Map.Entry<String, BdmType> map = new AbstractMap.SimpleEntry<>(subtableName, bdmType);
        boolean updateAccess = nwCtx.getFullAccessUpdate();
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType);
             NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(nwCtx, map)
                     .setSkipTenancy(true)
                     .setStreamMode(true)
                     .setFieldTypeMap(subtableFieldTypeMap)
                     .setFilterCriteria(new Document("nwHeaderId", parentNwId))
                     .setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID)
                     .build()
                     .execute(conn)) {
            // Full-access update is turned on only once the query has run; the finally block
            // restores the saved value even if the connection or query fails.
            nwCtx.setFullAccessUpdate(true);
            while (results.hasNext()) {
                isEmpty = false;
                Document liveSubDoc = results.next();
                String existingNwId = liveSubDoc.getString("nwId");
                if (!nwIdList.contains(existingNwId)) {
                    new NwDbDeleteStatementLowLevelBuilder(nwCtx, map).setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID).setNwIdFilterCriteria(existingNwId).build().execute(conn);
                }
            }
        } finally {
            nwCtx.setFullAccessUpdate(updateAccess);
        }
        return isEmpty;
    }
}
