/*
 * Applies translatable-field changes from a base-table mutation directly to the translation table.
 * The nested Builder supplies DirectToLiveTranslatableField instances and then wraps them, with
 * the template flag, in this operation. Three document hooks rewrite each translatable base-table
 * field in the caller's dataDoc. executeTranslationTableMutation then inserts, deletes, updates or
 * reassigns translation rows for each field, depending on its operation. Updates write every other
 * supported language first and the user's language last, under an nwLastModifiedDate check. The
 * new modified date is stored back into the field's version.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class GlobalizationDirectToLiveMutationOperation
        implements GlobalizationMutationOperation {

    /**
     * When true, every delete and update statement built here is tagged with the template record
     * type id, and the flag is passed on to the insert helpers and to the translation-row lookups.
     */
    private final boolean isTemplateMode;

    /**
     * Filter field types for the delete statement, whose filter holds only TranslationId.
     */
    private static final Map<String, NwDataFieldType> TRANSLATION_ID_MAP =
        Map.of("TranslationId", NwDataFieldType.ID);

    /**
     * Filter field types shared by both update paths: per-language updates filter on
     * TranslationId, TranslationLanguage and optionally nwLastModifiedDate; reassignment filters
     * on nwId and optionally nwLastModifiedDate.
     */
    private static final Map<String, NwDataFieldType>
            TRANSLATION_ID_LANGUAGE_LAST_MODIFIED_DATE =
                    Map.of("TranslationId", NwDataFieldType.ID,
                            "TranslationLanguage", NwDataFieldType.TEXT,
                            "nwLastModifiedDate", NwDataFieldType.TEXT,
                            "nwId", NwDataFieldType.ID);

    /**
     * One entry per translatable field, held by reference. Every hook walks it in order, and the
     * update paths change each entry's version as they go.
     */
    protected List<TranslatableField> translatableFieldList;

    /**
     * Private, so instances come only from Builder.buildGlobalizationMutationOperation.
     */
    private GlobalizationDirectToLiveMutationOperation(
            List<TranslatableField> translatableFieldList,
            boolean isTemplateMode) {
        super();
        this.translatableFieldList = translatableFieldList;
        this.isTemplateMode = isTemplateMode;
    }

    /**
     * Build data document for pre-trigger mutation.
     */
    @Override
    public void buildPreTriggerMutateDataDoc(Document dataDoc, BdmProcessor bdm)
            throws NwException {
        Objects.requireNonNull(dataDoc,
                "dataDoc is null in buildPreTriggerMutateDataDoc");

        // Each field's pre-mutate translation document is validated before it replaces the field
        // in dataDoc. A validation failure throws and leaves that field untouched, but fields
        // earlier in the list have already been replaced.
        for (TranslatableField translatableField : translatableFieldList) {

            Document translatableTextDoc = translatableField.buildPreMutateDataDoc();

            /*
             * Validate the translation chameleon value using the validator
             */
            DataDictBuilder ddBuilder = bdm.getDictItems()
                    .get(translatableField.getTranslationBaseTableField());

            ddBuilder.getValidator().validateSecondary(ddBuilder, translatableTextDoc, dataDoc);

            dataDoc.put(translatableField.getTranslationBaseTableField(),
                    translatableTextDoc);

        }

    }

    /**
     * Build data document for pre mutation.
     */
    @Override
    public void buildPreMutateDataDoc(Document dataDoc) {
        Objects.requireNonNull(dataDoc,
                "dataDoc is null in buildPreMutateDataDoc");

        /*
         * Set Translation field (the actual base table field) to the new translation id for insert or
         * update, and delete the translation field for no change.
         */
        for (TranslatableField translatableField : translatableFieldList) {
            // NO_CHANGE removes the field, so the base row keeps its stored translation id. Any
            // other operation points the base field at the new id. For example, an UPDATE from id
            // A to id B writes B into the field.
            if (translatableField.getOperation() != GlobalizationUtils.GlobalizationOperation.NO_CHANGE) {
                dataDoc.put(translatableField.getTranslationBaseTableField(),
                        translatableField.getNewTranslationId());
            } else {
                dataDoc.remove(translatableField.getTranslationBaseTableField());
            }
        }
    }

    /**
     * Build data document for post mutation.
     */
    @Override
    public void buildPostMutateDataDoc(Document dataDoc)
            throws NwSysBusinessDataGlobalizationException {
        Objects.requireNonNull(dataDoc,
                "dataDoc is null in buildPostMutateDataDoc");

        /*
         * Put the post-mutate translation document in the base table field, or remove the field
         * when the translation value is empty.
         */
        for (TranslatableField translatableField : translatableFieldList) {
            // Read before the put or remove below changes the field. It is true when dataDoc
            // currently holds a non-null value for this field, and that flag is passed into the
            // field's post-mutate document.
            boolean validateVersionEmpty = dataDoc
                    .get(translatableField.getTranslationBaseTableField()) != null;

            // A null or empty translation value removes the field, which matches the UPDATE path
            // deleting the translation rows for an emptied value.
            if (StringUtils.isEmpty(translatableField.getTranslationValue())) {
                dataDoc.remove(translatableField.getTranslationBaseTableField());

            } else {
                dataDoc.put(translatableField.getTranslationBaseTableField(),
                        translatableField.buildPostMutateDataDoc(validateVersionEmpty));
            }
        }
    }

    /**
     * Update translation tables.
     */
    @Override
    public void executeTranslationTableMutation(NwContext ctx, Document dataDoc,
            BdmProcessor baseTableBdm, Collection<String> restrictedFields)
            throws NwException {
        Objects.requireNonNull(ctx,
                "ctx is null in executeTranslationTableMutation");
        Objects.requireNonNull(dataDoc,
                "dataDoc is null in executeTranslationTableMutation");

        /*
         * Update the translation tables.
         */
        for (TranslatableField translatableField : translatableFieldList) {

            // Restricted fields get no translation-table writes at all, even if the document hooks
            // above already rewrote them in dataDoc.
            if (restrictedFields.contains(translatableField.getTranslationBaseTableField())) {
                continue;
            }

            // INSERT and ASSIGNED_INSERT go to static helpers on the interface, with false as the
            // third argument. NO_CHANGE, and any operation not listed here, writes nothing.
            if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.INSERT) {
                GlobalizationMutationOperation.insertTranslationTableRecords(ctx, translatableField, false,
                        baseTableBdm, isTemplateMode);

            } else if (translatableField
                    .getOperation() == GlobalizationUtils.GlobalizationOperation.ASSIGNED_INSERT) {
                GlobalizationMutationOperation.assignInsertTranslationTableRecords(ctx, translatableField, false,
                        baseTableBdm, isTemplateMode);

            } else if (translatableField.getOperation() == GlobalizationUtils.GlobalizationOperation.UPDATE) {
                // An emptied translation (null or "") deletes the rows under the old id instead of
                // storing blank text.
                if (StringUtils.isEmpty(translatableField.getTranslationValue())) {
                    deleteTranslationTableRecordsDirectToLive(ctx, translatableField,
                            baseTableBdm);

                } else {
                    updateTranslationTableRecordsDirectToLive(ctx, translatableField,
                            baseTableBdm);
                }

            } else if (translatableField
                    .getOperation() == GlobalizationUtils.GlobalizationOperation.ASSIGNED_UPDATE) {
                updateTranslationRecordAssignmentDirectToLive(ctx, translatableField,
                        baseTableBdm);

            }
        }
    }

    private void deleteTranslationTableRecordsDirectToLive(NwContext ctx,
            TranslatableField translatableField, BdmProcessor baseTableBdm)
            throws NwException {

        // The filter holds only the old translation id, so the delete removes every row with that
        // id, whatever its language.
        Document filterCriteria =
                new Document("TranslationId",
                        translatableField.getOldTranslationId());

        // The connection is for the translation table type derived from the base table, and
        // try-with-resources closes it after the single statement.
        try (NwDbConnection connection = NwDbConnection
                .getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm))) {

            NwDbDeleteStatementLowLevelBuilder builder =
                    new NwDbDeleteStatementLowLevelBuilder(
                            ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm))
                                    .setFilterCriteriaAndFieldTypeMap(filterCriteria,
                                            TRANSLATION_ID_MAP);

            if (isTemplateMode) {
                builder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
            }

            // The delete result is not inspected, so matching zero rows passes silently here.
            builder.build().execute(connection);

        }
    }

    private void updateTranslationTableRecordsDirectToLive(NwContext ctx,
            TranslatableField translatableField, BdmProcessor baseTableBdm)
            throws NwException {
        /*
         * Update the table using translation id and anything which does not match user language, and then
         * update user language record
         */
        for (String language : ctx.getTenantData()
                .getSupportedLanguageTags()) {

            // StringUtils.equals is null-safe, so a null user language skips nothing here.
            if (StringUtils.equals(language, ctx.getLanguageTag())) {
                continue;
            }

            // Each filter holds the old translation id plus this language, and the update moves
            // the row to the new id.
            Document filterCriteria =
                    new Document("TranslationId",
                            translatableField.getOldTranslationId())
                                    .append("TranslationLanguage", language);
            updateTranslationTableRecord(ctx, translatableField, filterCriteria, false,
                    baseTableBdm);
        }

        /*
         * Update user language record
         */
        Document filterCriteria =
                new Document("TranslationId",
                        translatableField.getOldTranslationId())
                                .append("TranslationLanguage", ctx.getLanguageTag())
                                .append("nwLastModifiedDate",
                                        NwDateUtils.toISODateTimeMicro(
                                                translatableField.getVersion()));
        // This is the only call with isUserLanguage true, so the field's version is refreshed only
        // from the user-language row.
        updateTranslationTableRecord(ctx, translatableField, filterCriteria, true, baseTableBdm);
    }

    private void updateTranslationRecordAssignmentDirectToLive(
            NwContext nwCtx, TranslatableField translatableField,
            BdmProcessor baseTableBdm) throws NwException {
        /*
         * Update the assignment for every other supported language, then for the user language.
         */

        for (String language : nwCtx.getTenantData()
                .getSupportedLanguageTags()) {

            // The user language is skipped here so it can be handled last, with the version check.
            if (StringUtils.equals(language, nwCtx.getLanguageTag())) {
                continue;
            }

            updateTranslationAssignmentRecord(nwCtx, translatableField, language, false,
                    baseTableBdm);
        }

        // The user language comes last and alone gets addLastMod true, so only its row is
        // version-checked and only its new modified date becomes the field's version.
        updateTranslationAssignmentRecord(nwCtx, translatableField, nwCtx.getLanguageTag(),
                true, baseTableBdm);
    }

    private void updateTranslationAssignmentRecord(NwContext nwCtx,
            TranslatableField translatableField, String language,
            boolean addLastMod, BdmProcessor baseTableBdm) throws NwException {
        /*
         * Get the current assigned record
         */
        Document currentTnlFilter =
                new Document("TranslationId",
                        translatableField.getOldTranslationId())
                                .append("TranslationLanguage", language);

        // Reads the row currently assigned under the old translation id for this language; its
        // nwId becomes the update filter.
        Document translationRecord = GlobalizationUtils.getTranslationTableRecord(nwCtx, currentTnlFilter,
                baseTableBdm, isTemplateMode);

        /*
         * The current record must have a nwId
         */
        if (StringUtils.isEmpty(translationRecord.getString("nwId"))) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_IN_INSERT_DOC);
        }

        /*
         * Get the source record to take the language values from
         */
        Document sourceTnlFilter =
                new Document("TranslationId",
                        translatableField.getSourceTranslationId())
                                .append("TranslationLanguage", language);
        // The source row has the same language under the source translation id, and its content is
        // copied into the target.
        Document sourceTranslation = GlobalizationUtils.getTranslationTableRecord(nwCtx, sourceTnlFilter,
                baseTableBdm, isTemplateMode);

        /*
         * Make the update
         */
        Document targetUpdate =
                new Document("TranslationId", translatableField.getNewTranslationId());

        targetUpdate.append("TranslationValueCham",
                sourceTranslation.getDocument("TranslationValueCham"));
        targetUpdate.append("TranslationSourceValueCham",
                sourceTranslation.getDocument("TranslationSourceValueCham"));
        targetUpdate.append("TranslationLanguage",
                sourceTranslation.getString("TranslationLanguage"));
        targetUpdate.append("TranslationSourceLanguage",
                sourceTranslation.getString("TranslationSourceLanguage"));
        targetUpdate.append("TranslationDirty",
                sourceTranslation.getBoolean("TranslationDirty"));

        // The filter matches the one row by nwId; the version condition is added only for the user
        // language.
        Document filterCriteria =
                new Document("nwId", translationRecord.getString("nwId"));

        if (addLastMod) {
            filterCriteria.put("nwLastModifiedDate",
                    NwDateUtils.toISODateTimeMicro(translatableField.getVersion()));
        }

        // Reassignment writes to the translation table derived from baseTableBdm, the table the
        // current row was read from.
        NwDbUpdateStatementLowLevelBuilder builder = new NwDbUpdateStatementLowLevelBuilder(
                nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm), targetUpdate)
                        .setPatchMode(true)
                        .setFilterCriteriaAndFieldMap(filterCriteria,
                                TRANSLATION_ID_LANGUAGE_LAST_MODIFIED_DATE);

        if (isTemplateMode) {
            builder.setNateId(NateRecordType.TEMPLATE_NATE_ID);
        }

        try (NwDbConnection conn = NwDbConnection.getConnection(
                nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm))) {

            NwDbUpdateResult updateResult = builder.build().execute(conn);

            // Exactly one row must change. Zero means the row was modified after the recorded
            // version or no longer matches, and any other count is treated the same way.
            if (updateResult.getNumberOfRecordsUpdated() != 1) {
                throw new NwSysBusinessDataGlobalizationException(
                        NwSysBusinessDataGlobalizationException.ErrorCode.BASE_VERSION_CONFLICT);
            }

            if (addLastMod) {
                // Stores the row's new modified date so a later version check on this field uses
                // the current value.
                translatableField.setVersion(updateResult.getNwLastModifiedDate());
            }

        }

    }

    /**
     * For other languages, TranslationDirty is true and only the source text and source language
     * change, so their own translated value stays. Example: a user in en changes "Color" to
     * "Colour". The en row gets value and source "Colour" with dirty false. The fr row keeps its
     * value, takes source "Colour"/en and becomes dirty.
     */
    private void updateTranslationTableRecord(NwContext ctx,
            TranslatableField translatableField, Document filterCriteria,
            boolean isUserLanguage, BdmProcessor baseTableBdm)
            throws NwException {

        Document updateDoc = new Document();
        updateDoc.put("TranslationDirty",
                Boolean.valueOf(!isUserLanguage));
        // Every language row is moved from the old id in the filter to the new id.
        updateDoc.put("TranslationId", translatableField.getNewTranslationId());

        updateDoc.put("TranslationSourceValueCham",
                GlobalizationUtils.buildTranslationValueChameleonDocument(
                        translatableField));
        updateDoc.put("TranslationSourceLanguage", ctx.getLanguageTag());

        if (isUserLanguage) {
            updateDoc.put("TranslationValueCham",
                    GlobalizationUtils.buildTranslationValueChameleonDocument(
                            translatableField));
        }

        NwDbUpdateStatementLowLevelBuilder builder = new NwDbUpdateStatementLowLevelBuilder(
                ctx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm),
                updateDoc).setPatchMode(true).setFilterCriteriaAndFieldMap(filterCriteria,
                        TRANSLATION_ID_LANGUAGE_LAST_MODIFIED_DATE);

        if (isTemplateMode) {
            builder.setNateId(NateRecordType.TEMPLATE_NATE_ID);
        }

        NwDbUpdateResult updateResult;
        // This connection also carries zone data. It is closed before the result is checked.
        try (NwDbConnection conn =
                NwDbConnection.getConnection(ctx,
                        GlobalizationUtils.getTranslationTableType(baseTableBdm),
                        ctx.getZoneData())) {
            updateResult = builder.build().execute(conn);
        }

        // Unlike the delete, every language's update must hit exactly one row, including the rows
        // updated without a version check.
        if (updateResult.getNumberOfRecordsUpdated() != 1) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.BASE_VERSION_CONFLICT);
        }

        // Only the user-language update refreshes the version, since only that row was filtered on
        // it.
        if (isUserLanguage) {
            translatableField.setVersion(updateResult.getNwLastModifiedDate());
        }
    }

    /**
     * The setters only delegate to the superclass and return this, so chained calls keep the
     * Builder type. The two overridden factories are where this class supplies its own field type
     * and operation.
     */
    public static class Builder extends GlobalizationAbstractBuilder {

        @Override
        public Builder setDataDoc(Document dataDoc) {
            super.setDataDoc(dataDoc);
            return this;
        }

        @Override
        public Builder setNwId(String nwId) {
            super.setNwId(nwId);
            return this;
        }

        @Override
        public Builder setBdm(BdmProcessor bdm) {
            super.setBdm(bdm);
            return this;
        }

        @Override
        public Builder setIsTemplate(boolean isTemplate) {
            super.setIsTemplate(isTemplate);
            return this;
        }

        /**
         * Passes every argument through unchanged and narrows the declared return type to
         * DirectToLiveTranslatableField.
         */
        @Override
        protected DirectToLiveTranslatableField createTranslatableField(String oldTranslationId,
                String newTranslationId, String sourceTranslationId, String translationBaseTable,
                String translationBaseTableNwId, String translationBaseTableField,
                String translationValue, String translationSourceLanguage,
                GlobalizationUtils.GlobalizationOperation operation, String version, DataItemType dataItemType)
                throws NwSysBusinessDataGlobalizationException {
            return new DirectToLiveTranslatableField(oldTranslationId, newTranslationId,
                    sourceTranslationId, translationBaseTable, translationBaseTableNwId,
                    translationBaseTableField, translationValue, translationSourceLanguage,
                    operation, version, dataItemType);
        }

        /**
         * Hands the list to the constructor, which stores the reference without copying it.
         */
        @Override
        protected GlobalizationMutationOperation buildGlobalizationMutationOperation(
                List<TranslatableField> translatableFieldList,
                boolean isTemplateMode) {
            return new GlobalizationDirectToLiveMutationOperation(translatableFieldList,
                    isTemplateMode);
        }

    }

}
