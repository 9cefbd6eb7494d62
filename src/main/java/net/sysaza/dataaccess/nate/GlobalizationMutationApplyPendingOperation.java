/*
 * Moves the staged translation rows tied to one base-table record into the live translation table
 * and keeps the base record document in step with them. The Builder asks the pending container
 * which translation ids belong to the given base nwId, splitting them into mutated and deleted
 * sets. It then loads the matching pending rows, grouping each TranslationId into one parent row
 * (the context language) and child rows (other languages), and loads the live rows of translatable
 * fields that have no pending change. The built operation shapes the base document at the
 * pre-trigger, pre-mutate and post-mutate stages, and executeTranslationTableMutation writes each
 * group by its disposition. executeTranslationTableMutation expects the document to hold the
 * translation ids that buildPreMutateDataDoc writes, and insert and update store a new base
 * version on the shared parent field.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Holds one base record's pending translation groups plus the live entries of its untouched
 * translatable fields; instances come only from Builder.build.
 */
class GlobalizationMutationApplyPendingOperation implements GlobalizationMutationOperation {
    /**
     * Field types for the untouched-field query, which filters on TranslationId and
     * TranslationLanguage.
     */
    public static final Map<String, NwDataFieldType> TRANSLATION_ID_LANG_FIELD_TYPE_MAP = Map.of("TranslationId", NwDataFieldType.ID, "TranslationLanguage", NwDataFieldType.TEXT);
    private static final Map<String, NwDataFieldType> TRANSLATION_ID_FIELD_TYPE_MAP = Map.of("TranslationId", NwDataFieldType.ID);
    /**
     * Deleted pending rows keep their fields under nwObscuredData, so their TranslationId is
     * matched through this prefixed key.
     */
    private static final Map<String, NwDataFieldType> OBSCURED_TRANSLATION_ID_FIELD_TYPE_MAP = Map.of("$ex_nwObscuredData:TranslationId", NwDataFieldType.ID);
    /**
     * Types for the update filter; nwLastModifiedDate is typed as DATETIME so the parent row's
     * base-version match compares as a date-time.
     */
    private static final Map<String, NwDataFieldType> NWID_LAST_MODIFIED_DATE_FIELD_TYPE_MAP = Map.of("nwId", NwDataFieldType.ID, "nwLastModifiedDate", NwDataFieldType.DATETIME);
    /**
     * Mutated groups come first, followed by deleted groups, in the order that build appends them.
     */
    private final List<PendingTranslationRecords> pendingTranslationRecordsList;
    /**
     * Live context-language rows for translatable fields whose base value is non-empty and that
     * have no pending group.
     */
    private final List<UntouchedTranslatableField> untouchedTranslationRecords;
    /**
     * Switches the delete and update statements to the template nate id and is passed through to
     * GlobalizationUtils.insertRecord.
     */
    private final boolean isTemplateMode;
    
    private GlobalizationMutationApplyPendingOperation(List<PendingTranslationRecords> pendingTranslationRecordsList, List<UntouchedTranslatableField> untouchedTranslationRecords, boolean isTemplateMode) {
        this.pendingTranslationRecordsList = pendingTranslationRecordsList;
        this.untouchedTranslationRecords = untouchedTranslationRecords;
        this.isTemplateMode = isTemplateMode;
    }
    
    /*
        BdmProcessor bdmProcessor should be the bdm of the base table
     */
    @Override
    public void buildPreTriggerMutateDataDoc(Document dataDoc, BdmProcessor bdm) throws NwException {
        // The base table's dictionary must already have an item for every pending base field; the
        // entry is validated before it replaces the field value.
        Objects.requireNonNull(dataDoc, "dataDoc is null in buildPreTriggerMutateDataDoc");
        for (PendingTranslationRecords pendingTranslationRecords : pendingTranslationRecordsList) {
            Document translatableTextDoc = pendingTranslationRecords.buildTranslatableTextDataDocEntry();
            //Should have been created when creating bdm for the base table
            DataDictBuilder ddBuilder = bdm.getDictItems().get(pendingTranslationRecords.getBaseTableField());
            // Validation sees both the single translatable-text entry and the whole data document,
            // so cross-field checks can use other base values.
            ddBuilder.getValidator().validateSecondary(ddBuilder, translatableTextDoc, dataDoc);
            dataDoc.put(pendingTranslationRecords.getBaseTableField(), translatableTextDoc);
        }
        // Untouched fields also get their full document form, so trigger code sees every
        // translatable field expanded, not only the changed ones.
        for (UntouchedTranslatableField translatableField : untouchedTranslationRecords) {
            dataDoc.put(translatableField.getField(), translatableField.getAsDocument());
        }
    }
    
    @Override
    public void buildPreMutateDataDoc(Document dataDoc) {
        Objects.requireNonNull(dataDoc, "dataDoc is null in buildPreMutateDataDoc");
        for (PendingTranslationRecords pendingTranslationRecords : pendingTranslationRecordsList) {
            // Disposition is compared as a string with the enum's toString, so the stored value
            // must match it exactly, case included.
            if (StringUtils.equals(pendingTranslationRecords.getDisposition(), NateDisposition.DELETED.toString())) {
                //Deleted translations leave an explicit null in the base table field
                dataDoc.put(pendingTranslationRecords.getBaseTableField(), null);
            } else {
                // Before the base write, each translatable field holds only the parent field's
                // translation id, not the text document from the trigger stage.
                dataDoc.put(pendingTranslationRecords.getBaseTableField(), pendingTranslationRecords.getParentRecordField().getTranslationId());
            }
        }
        // Untouched fields are reduced to their translation id in the same way.
        untouchedTranslationRecords.forEach(translatableField -> dataDoc.put(translatableField.getField(), translatableField.getTranslationId()));
        
    }
    
    @Override
    public void buildPostMutateDataDoc(Document dataDoc) throws NwSysBusinessDataGlobalizationException, NwSysDataUtilsException {
        Objects.requireNonNull(dataDoc, "dataDoc is null in buildPostMutateDataDoc");
        for (PendingTranslationRecords pendingTranslationRecords : pendingTranslationRecordsList) {
            // Unlike the pre-mutate stage, which stores an explicit null, here a deleted field is
            // dropped from the document entirely.
            if (StringUtils.equals(pendingTranslationRecords.getDisposition(), NateDisposition.DELETED.toString())) {
                //Remove field entirely
                dataDoc.remove(pendingTranslationRecords.getBaseTableField());
            } else {
                // The post-mutation entry is built after insert or update have stored the parent's
                // new base version, when execution ran first.
                dataDoc.put(pendingTranslationRecords.getBaseTableField(), pendingTranslationRecords.buildTranslatableTextDataDocEntryPostMutation());
            }
        }
        for (UntouchedTranslatableField translatableField : untouchedTranslationRecords) {
            dataDoc.put(translatableField.getField(), translatableField.getAsDocument());
        }
    }
    
    @Override
    public void executeTranslationTableMutation(NwContext ctx, Document dataDoc, BdmProcessor baseTableBdm, Collection<String> restrictedFields) throws NwException {
        Objects.requireNonNull(ctx, "ctx is null in executeTranslationTableMutation");
        Objects.requireNonNull(dataDoc, "dataDoc is null in executeTranslationTableMutation");
        
        // Each group is checked and applied in turn, so an exception partway through leaves
        // earlier groups already written.
        for (PendingTranslationRecords pendingTranslationRecords : pendingTranslationRecordsList) {
            //Unless deleted, the base table field must reference the pending translation id
            if (!StringUtils.equals(dataDoc.getString(pendingTranslationRecords.getBaseTableField()), pendingTranslationRecords.getTranslationId()) &&
                !StringUtils.equalsAnyIgnoreCase(pendingTranslationRecords.getDisposition(), NateDisposition.DELETED.toString())) {
                throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_IDS_DO_NOT_MATCH);
            }
            // UPDATED, INSERTED and DELETED each have their own path; any other disposition string
            // throws INVALID_DISPOSITION.
            if (StringUtils.equals(pendingTranslationRecords.getDisposition(), NateDisposition.UPDATED.toString())) {
                updateTranslationRecords(ctx, pendingTranslationRecords, baseTableBdm);
            } else if (StringUtils.equals(pendingTranslationRecords.getDisposition(), NateDisposition.INSERTED.toString())) {
                insertTranslationRecords(ctx, pendingTranslationRecords, baseTableBdm);
            } else if (StringUtils.equals(pendingTranslationRecords.getDisposition(), NateDisposition.DELETED.toString())) {
                // The live rows are deleted first, then every pending row of the group is cleared,
                // children before the parent.
                deleteTranslationRecords(ctx, pendingTranslationRecords, baseTableBdm);
                removeAllPendingTranslationRecords(ctx, pendingTranslationRecords, baseTableBdm);
            } else {
                throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_DISPOSITION);
            }
        }
    }
    
    /**
     * Clears a deleted group from pending by nwId alone; the child nwIds come from the unobscured
     * rows built in fetchDeletedPendingRecords.
     */
    private static void removeAllPendingTranslationRecords(NwContext ctx, PendingTranslationRecords pendingTranslationRecords, BdmProcessor baseTableBdm) throws NwException {
        for (Document pendingRecord : pendingTranslationRecords.getChildRecordList()) {
            removeRecordFromPending(ctx, pendingRecord.getString("nwId"), baseTableBdm);
        }
        removeRecordFromPending(ctx, pendingTranslationRecords.getParentRecordField().getNwId(), baseTableBdm);
    }
    
    private void deleteTranslationRecords(NwContext ctx, PendingTranslationRecords pendingTranslationRecords, BdmProcessor baseTableBdm) throws NwException {
        // One statement filtered on TranslationId removes the live rows of every language sharing
        // that id.
        NwDbDeleteStatementLowLevelBuilder builder = new NwDbDeleteStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm)).
            setFilterCriteriaAndFieldTypeMap(new Document("TranslationId", pendingTranslationRecords.getTranslationId()), Map.of("TranslationId", NwDataFieldType.ID));
        if (isTemplateMode) {
            builder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
        }
        
        // The connection is opened on the translation table's type and closed by
        // try-with-resources after the single delete runs.
        try (NwDbConnection connection = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm))) {
            builder.build().execute(connection);
        }
    }
    
    /**
     * Child rows are inserted before the parent; only the parent's insert result is kept, and its
     * last-modified date becomes the parent field's new base version.
     */
    private void insertTranslationRecords(NwContext ctx, PendingTranslationRecords pendingTranslationRecords, BdmProcessor baseTableBdm) throws NwException {
        for (Document pendingTranslationRecord : pendingTranslationRecords.getChildRecordList()) {
            // Pending markers are stripped in place, so the group's documents stay in their live
            // shape afterwards.
            preparePendingRecordForLive(pendingTranslationRecord);
            GlobalizationUtils.insertRecord(ctx, pendingTranslationRecord, true, baseTableBdm, isTemplateMode);
        }
        Document parentRecordDoc = pendingTranslationRecords.getParentRecordDoc();
        preparePendingRecordForLive(parentRecordDoc);
        NwDbInsertResult insertResult = GlobalizationUtils.insertRecord(ctx, parentRecordDoc, true, baseTableBdm, isTemplateMode);
        pendingTranslationRecords.getParentRecordField().setBaseVersion(insertResult.getNwLastModifiedDate());
    }
    
    /**
     * Marks the row PRISTINE and drops nwBaseVersion and nwNateId, the pending bookkeeping fields,
     * before the row is written live; the caller's document is changed in place.
     */
    private static void preparePendingRecordForLive(Document pendingRecord) {
        pendingRecord.put("nwNateDisposition", NateDisposition.PRISTINE.toString());
        pendingRecord.remove("nwBaseVersion");
        pendingRecord.remove("nwNateId");
    }
    
    /**
     * Builds a NateRecord with the translation table name, the nwId and an empty data document,
     * which is all this removal passes to the container.
     */
    private static void removeRecordFromPending(NwContext ctx, String nwId, BdmProcessor baseTableBdm) throws NwException {
        String tenantTranslationTableString = GlobalizationUtils.getTranslationTableString(baseTableBdm);
        NateRecord nateRec = new NateRecord.Builder()
            .table(tenantTranslationTableString)
            .dataDocument(new Document())
            .nwId(nwId).
                build();
        
        // A separate BdmProcessor is created for the translation table, because the one passed in
        // describes the base table.
        BdmProcessor translationTableBdm = BdmProcessor.createBdmProcessor(ctx, tenantTranslationTableString);
        NateContainerImpl.removeFromPending(ctx, translationTableBdm, tenantTranslationTableString, nateRec);
    }
    
    /**
     * Children are matched by nwId alone; the parent is also matched by its base version, so a
     * parent row changed since it was staged updates nothing and raises BASE_VERSION_CONFLICT.
     */
    private void updateTranslationRecords(NwContext ctx, PendingTranslationRecords pendingTranslationRecords, BdmProcessor baseTableBdm) throws NwException {
        for (Document pendingTranslationRecord : pendingTranslationRecords.getChildRecordList()) {
            String childRecordNwId = pendingTranslationRecord.getString("nwId");
            // An empty child nwId aborts the whole update, though children earlier in the list
            // have already been written and removed from pending.
            if (StringUtils.isEmpty(childRecordNwId)) {
                throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_CHILD_RECORD);
            }
            Document filterCriteria = new Document("nwId", childRecordNwId);
            updateRecord(ctx, pendingTranslationRecord, childRecordNwId, filterCriteria, baseTableBdm);
        }
        // The base version is converted to SQL date-time and then to ISO text with microseconds,
        // so it compares against nwLastModifiedDate at that precision.
        Document filterCriteria = new Document("nwId", pendingTranslationRecords.getParentRecordField().getNwId()).
            append("nwLastModifiedDate", NwDateUtils.toISODateTimeMicro(NwDateUtils.toSQLDateTime(pendingTranslationRecords.getParentRecordField().getBaseVersion())));
        NwDbUpdateResult updateResult = updateRecord(ctx, pendingTranslationRecords.getParentRecordDoc(), pendingTranslationRecords.getParentRecordField().getNwId(), filterCriteria, baseTableBdm);
        // The new last-modified date replaces the base version, so the post-mutate entry reflects
        // the row just written.
        pendingTranslationRecords.getParentRecordField().setBaseVersion(updateResult.getNwLastModifiedDate());
    }
    
    /**
     * Patch mode writes only the fields present in updateDoc, after the pending markers are
     * removed from it.
     */
    private NwDbUpdateResult updateRecord(NwContext ctx, Document updateDoc, String nwId, Document filterCriteria, BdmProcessor baseTableBdm) throws NwException {
        preparePendingRecordForLive(updateDoc);
        NwDbUpdateStatementLowLevelBuilder builder = new NwDbUpdateStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), updateDoc).
            setPatchMode(true).
            setFilterCriteriaAndFieldMap(filterCriteria, NWID_LAST_MODIFIED_DATE_FIELD_TYPE_MAP);
        
        if (isTemplateMode) {
            builder.setNateId(NateRecordType.TEMPLATE_NATE_ID);
        }
        
        try (NwDbConnection connection = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm))) {
            NwDbUpdateResult updateResult = builder.build().execute(connection);
            // Exactly one row must change: zero (stale base version or a missing row) or more than
            // one both raise BASE_VERSION_CONFLICT, and the row then stays pending.
            if (updateResult.getNumberOfRecordsUpdated() != 1) {
                throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.BASE_VERSION_CONFLICT);
            }
            // Only after a confirmed single-row update is the row cleared from pending, carrying
            // the written document as its data.
            String tenantTranslationTableString = GlobalizationUtils.getTranslationTableString(baseTableBdm);
            NateRecord nateRec = new NateRecord.Builder()
                .table(tenantTranslationTableString)
                .dataDocument(updateDoc)
                .nwId(nwId).
                    build();
            
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, tenantTranslationTableString);
            NateContainerImpl.removeFromPending(ctx, bdm, tenantTranslationTableString, nateRec);
            return updateResult;
        }
    }
    
    /**
     * Collects the base record's nwId, base table processor, base data document and template flag;
     * baseTableBdm and dataDoc must be set before build because the fetch steps read them.
     */
    public static class Builder {
        private String baseTableNwId;
        private BdmProcessor baseTableBdm;
        private Document dataDoc;
        private boolean isTemplate;
        
        public Builder setBaseTableNwId(String baseTableNwId) {
            this.baseTableNwId = baseTableNwId;
            return this;
        }
        
        public Builder setBaseTableBdm(BdmProcessor baseTableBdm) {
            this.baseTableBdm = baseTableBdm;
            return this;
        }
        
        public Builder setDataDoc(Document dataDoc) {
            this.dataDoc = dataDoc;
            return this;
        }
        
        public Builder setIsTemplate(boolean isTemplate) {
            this.isTemplate = isTemplate;
            return this;
        }
        
        /**
         * Fails on a missing context or an empty base nwId before any lookup, then loads ids,
         * mutated groups, deleted groups and untouched fields, in that order.
         */
        public GlobalizationMutationApplyPendingOperation build(NwContext nwCtx) throws NwException {
            Objects.requireNonNull(nwCtx, "Error Context is null in GlobalizationMutationApplyPendingOperation.Builder");
            if (StringUtils.isEmpty(baseTableNwId)) {
                throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_APPLY_TO_LIVE_BUILDER);
            }
            PendingTranslationIds translationIds = getPendingTranslationIds(nwCtx, baseTableNwId, baseTableBdm);
            List<PendingTranslationRecords> pendingTranslationRecordsList = fetchMutationPendingRecords(nwCtx, translationIds.getMutationTranslationIdSet(), baseTableBdm);
            // Deleted groups are appended after mutated ones, so executeTranslationTableMutation
            // handles deletions last.
            pendingTranslationRecordsList.addAll(fetchDeletedPendingRecords(nwCtx, translationIds.getDeletedTranslationIdSet(), baseTableBdm));
            // This runs after both pending lists are complete, because a field counts as untouched
            // only if no group, mutated or deleted, names it.
            List<UntouchedTranslatableField> untouchedTranslationRecords = fetchUntouchedTranslationRecords(nwCtx, pendingTranslationRecordsList);
            return new GlobalizationMutationApplyPendingOperation(pendingTranslationRecordsList, untouchedTranslationRecords, isTemplate);
        }
        
        /**
         * Example: translatable fields Name and Description, where Name has a pending group and
         * Description holds "T7"; the query asks for TranslationId in ["T7"] in the context
         * language and maps each row found.
         */
        private List<UntouchedTranslatableField> fetchUntouchedTranslationRecords(NwContext nwCtx, List<PendingTranslationRecords> pendingTranslationRecordsList) throws NwException {
            List<UntouchedTranslatableField> result = new ArrayList<>();
            List<String> translationIds = new ArrayList<>();
            
            for (String translatableTextField : baseTableBdm.getTranslatableFieldNames()) {
                // Fields with an empty or absent value in the base document have no translation to
                // load and are skipped.
                if (!pendingTranslationRecordsListContainField(pendingTranslationRecordsList, translatableTextField) && !StringUtils.isEmpty(dataDoc.getString(translatableTextField))) {
                    translationIds.add(dataDoc.getString(translatableTextField));
                }
            }
            
            // Returning early avoids sending a query with an empty $in list.
            if (translationIds.isEmpty()) {
                return result; //No untouched records
            }
            
            Document filterCriteria = new Document();
            filterCriteria.put("TranslationId", new Document("$in", translationIds));
            // Only the context-language row is fetched, so each untouched field maps to at most
            // one row when each id has one row per language.
            filterCriteria.put("TranslationLanguage", nwCtx.getLanguageTag());
            
            try (
                NwDbConnection connection = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm));
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm)).
                    setFilterCriteria(filterCriteria).
                    setFieldTypeMap(TRANSLATION_ID_LANG_FIELD_TYPE_MAP).
                    setStreamMode(true).
                    build().execute(connection)) {
                while (resultSet.hasNext()) {
                    Document translationRecord = resultSet.next();
                    // Each row is mapped onto UntouchedTranslatableField through NwDataUtils,
                    // which can throw a data-utils exception for rows that do not map.
                    UntouchedTranslatableField translatableField = NwDataUtils.documentToObject(UntouchedTranslatableField.class, translationRecord);
                    result.add(translatableField);
                }
            }
            
            return result;
        }
        
        /**
         * Linear scan over the groups; true as soon as one group's base field equals the given
         * name.
         */
        private static boolean pendingTranslationRecordsListContainField(List<PendingTranslationRecords> pendingTranslationRecordsList, String translatableTextField) {
            for (PendingTranslationRecords pendingTranslationRecords : pendingTranslationRecordsList) {
                if (StringUtils.equals(pendingTranslationRecords.getBaseTableField(), translatableTextField)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Reads the pending summaries of this base table's translation table and keeps only
         * translation-table summaries whose base nwId matches the record being applied.
         */
        private static PendingTranslationIds getPendingTranslationIds(NwContext ctx, String baseTableNwId, BdmProcessor baseTableBdm) throws NwException {
            NateContainerImpl container = NateContainerImpl.getContainer(ctx);
            TableSummary translationTableSummary = container.getPendingTable(GlobalizationUtils.getTranslationTableString(baseTableBdm));
            Collection<RecordSummary> recordSummaryCollection = translationTableSummary.getRecordSummaries();
            Set<String> mutationTranslationIdSet = new HashSet<>();
            Set<String> deletedTranslationIdSet = new HashSet<>();
            for (RecordSummary recordSummary : recordSummaryCollection) {
                if (recordSummary.isTranslationTable() && StringUtils.equals(recordSummary.getBaseTableNwId(), baseTableNwId)) {
                    // A DELETED summary sends its id to the deleted set and any other disposition
                    // sends it to the mutation set; sets collapse the several language rows that
                    // share one id.
                    if (recordSummary.getDisposition() == NateDisposition.DELETED) {
                        deletedTranslationIdSet.add(recordSummary.getTranslationId());
                    } else {
                        mutationTranslationIdSet.add(recordSummary.getTranslationId());
                    }
                }
            }
            
            return new PendingTranslationIds(mutationTranslationIdSet, deletedTranslationIdSet);
        }
        
        /**
         * Streams the pending rows whose TranslationId is in the set and groups them by that id;
         * the returned list is in HashMap order, which is unspecified.
         */
        private static List<PendingTranslationRecords> fetchMutationPendingRecords(NwContext ctx, Set<String> translationIdSet, BdmProcessor baseTableBdm) throws NwException {
            Map<String, PendingTranslationRecords> translationRecordsMap = new HashMap<>(); //Key will be translation id to organize by
            
            try (
                NwDbConnection connection = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm), ctx.getZoneData());
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm)).
                    setStreamMode(true).
                    setFilterCriteria(new Document("TranslationId", new Document("$in", new ArrayList<>(translationIdSet)))).
                    setFieldTypeMap(TRANSLATION_ID_FIELD_TYPE_MAP).
                    build().execute(connection)) {
                while (resultSet.hasNext()) {
                    Document record = resultSet.next();
                    // The first row seen for an id creates its group; later rows with that id join
                    // it as parent or child.
                    if (translationRecordsMap.containsKey(record.getString("TranslationId"))) {
                        buildTranslationRecords(ctx, record.getString("TranslationLanguage"), translationRecordsMap.get(record.getString("TranslationId")), record);
                    } else {
                        PendingTranslationRecords translationRecords = new PendingTranslationRecords();
                        buildTranslationRecords(ctx, record.getString("TranslationLanguage"), translationRecords, record);
                        translationRecordsMap.put(record.getString("TranslationId"), translationRecords);
                    }
                }
            }
            
            return new ArrayList<>(translationRecordsMap.values());
        }
        
        /**
         * Deleted rows are fetched only while the container's include-deleted flag is on; the
         * earlier value is restored in finally, even when the query throws.
         */
        private static List<PendingTranslationRecords> fetchDeletedPendingRecords(NwContext ctx, Set<String> translationIdSet, BdmProcessor baseTableBdm) throws NwException {
            Map<String, PendingTranslationRecords> translationRecordsMap = new HashMap<>(); //Key will be translation id to organize by
            
            NateContainerImpl container = NateContainerImpl.getContainer(ctx);
            boolean includeDeletedRecord = container.isIncludeDeletedRecordsInFetch();
            try {
                container.setIncludeDeletedRecordsInFetch(true);
                try (
                    NwDbConnection connection = NwDbConnection.getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm), ctx.getZoneData());
                    NwDbQueryResultSet resultSet =
                        new NwDbQueryStatementLowLevelBuilder(ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm)).
                            setStreamMode(true).
                            setFilterCriteria(new Document("$ex_nwObscuredData:TranslationId", new Document("$in", new ArrayList<>(translationIdSet)))).
                            setFieldTypeMap(OBSCURED_TRANSLATION_ID_FIELD_TYPE_MAP).
                            build().execute(connection)) {
                    while (resultSet.hasNext()) {
                        Document record = resultSet.next();
                        // Deleted rows are read from their nwObscuredData document, so the
                        // translation id and language come from the unobscured copy.
                        Document unObscuredData = unObscureData(record);
                        String translationId = unObscuredData.getString("TranslationId");
                        String recordLanguage = unObscuredData.getString("TranslationLanguage");
                        if (translationRecordsMap.containsKey(translationId)) {
                            buildTranslationRecords(ctx, recordLanguage, translationRecordsMap.get(translationId), unObscuredData);
                        } else {
                            PendingTranslationRecords translationRecords = new PendingTranslationRecords();
                            buildTranslationRecords(ctx, recordLanguage, translationRecords, unObscuredData);
                            translationRecordsMap.put(translationId, translationRecords);
                        }
                    }
                }
            } finally {
                container.setIncludeDeletedRecordsInFetch(includeDeletedRecord);
            }
            
            return new ArrayList<>(translationRecordsMap.values());
        }
        
        /**
         * Returns the nwObscuredData document with nwId, nwNateDisposition and nwBaseVersion
         * copied from the outer row, so later steps read one flat record.
         */
        private static Document unObscureData(Document record) {
            Document unObscuredData = record.getDocument("nwObscuredData");
            unObscuredData.put("nwId", record.getString("nwId"));
            unObscuredData.put("nwNateDisposition", record.getString("nwNateDisposition"));
            unObscuredData.put("nwBaseVersion", record.getString("nwBaseVersion"));
            return unObscuredData;
        }
        
        /**
         * A row in the context language becomes the group's parent record; a row in any other
         * language is added to the child list.
         */
        private static void buildTranslationRecords(NwContext ctx, String recordLanguage, PendingTranslationRecords translationRecords, Document record) throws NwSysContextException, NwSysDataUtilsException, NwSysBusinessDataGlobalizationException {
            if (StringUtils.equals(recordLanguage, ctx.getLanguageTag())) { //Parent Record
                translationRecords.setParentRecordDoc(record);
            } else {
                translationRecords.addToChildRecordList(record);
            }
        }
        
        //Set of translation IDs of records which are being mutated or deleted
        private static class PendingTranslationIds {
            final Set<String> mutationTranslationIdSet;
            final Set<String> deletedTranslationIdSet;
            public PendingTranslationIds(Set<String> mutationTranslationIdSet, Set<String> deletedTranslationIdSet) {
                this.mutationTranslationIdSet = mutationTranslationIdSet;
                this.deletedTranslationIdSet = deletedTranslationIdSet;
            }
            
            public Set<String> getMutationTranslationIdSet() {
                return this.mutationTranslationIdSet;
            }
            
            public Set<String> getDeletedTranslationIdSet() {
                return this.deletedTranslationIdSet;
            }
        }
    }
}
