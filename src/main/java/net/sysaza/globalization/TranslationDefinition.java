package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * I am used to map a row from Translation table.
 *
 */
@NwDataEnabled
public class TranslationDefinition extends NwGenericObject {

    public static final String TABLE_NAME = "Translations";
    public static final BdmType TABLE_CATEGORY = BdmType.TENANTCOREADMIN;
    public static final BdmType TABLE_CATEGORY_NO_SPARSE = BdmType.COREADMIN;
    public static final Map.Entry<String, BdmType> TRANSLATION_TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_CATEGORY);
    public static final Map.Entry<String, BdmType> TRANSLATION_TABLE_ENTRY_NO_SPARSE = Map.entry(TABLE_NAME, TABLE_CATEGORY_NO_SPARSE);
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(TranslationDefinition.class);

    // (Chameleon) Fields
    public static final String SRC_VAL = "SourceValueChameleonDependent";
    public static final String TRANSLATION_VAL = "TranslationValueChameleonDependent";
    public static final String TRANSLATION_ITEM_TYPE = "TranslationItemTypeChameleon";
    public static final String DATA_ITEM_VALUE = "dataItemValue";

    // Other Fields
    public static final String TRANSLATION_STATUS = "TranslationStatus";
    public static final String DIRTY = "TranslationDirty";
    public static final String OBJ_SRC = "ObjectSource";
    public static final String TRANSLATION_IDENTIFIER = "TranslationIdentifier";
    public static final String SRC_LANG = "SourceLanguage";
    public static final String TRANSLATION_LANG = "TranslationLanguage";
    public static final String EXPORTED_DATE = "TranslationLastExportedDate";
    public static final String IMPORTED_DATE = "TranslationLastImportedDate";

    @NwDataField(key = TranslationDefinition.TRANSLATION_STATUS, type = NwDataFieldType.TEXT)
    private String translationStatus;
    @NwDataField(key = "Dirty", type = NwDataFieldType.TEXT)
    private String oldTranslationState;
    @NwDataField(key = "TranslationDirty", type = NwDataFieldType.TRUEFALSE)
    private boolean isDirty;
    @NwDataField(key = TranslationDefinition.TRANSLATION_ITEM_TYPE, type = NwDataFieldType.TEXT)
    private String translationType;
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
    private String family;
    @NwDataField(key = TranslationDefinition.OBJ_SRC, type = NwDataFieldType.TEXT)
    private String objectSource;
    @NwDataField(key = TranslationDefinition.TRANSLATION_IDENTIFIER, type = NwDataFieldType.TEXT)
    private String key;
    @NwDataField(key = TranslationDefinition.SRC_LANG, type = NwDataFieldType.TEXT)
    private String sourceLanguage;
    @NwDataField(key = TranslationDefinition.SRC_VAL, type = NwDataFieldType.OBJECT)
    private NwChameleonObject sourceValue;
    @NwDataField(key = TranslationDefinition.TRANSLATION_LANG, type = NwDataFieldType.TEXT)
    private String translationLanguage;
    @NwDataField(key = TranslationDefinition.TRANSLATION_VAL, type = NwDataFieldType.OBJECT)
    private NwChameleonObject translationValue;
    @NwDataField(key = TranslationDefinition.EXPORTED_DATE, type = NwDataFieldType.DATETIME)
    private String lastExportedDate;
    @NwDataField(key = TranslationDefinition.IMPORTED_DATE, type = NwDataFieldType.DATETIME)
    private String lastImportedDate;
    @NwDataField(key = "TranslationItemType", type = NwDataFieldType.TEXT)
    private String translationTypeLLU;
    @NwDataField(key = "ReloadTimestamp", type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long reloadTimestamp;

    /**
     * Used when data-model needs to be filled from a database result.
     */
    @SuppressWarnings("unused") // Should be kept, used by reflection when data is read from db.
    public TranslationDefinition() {
        // This constructor should not be used for direct object creation.
    }

    private TranslationDefinition(final TranslationBuilder builder) throws NwSysGlobalizationException {
        // Status is the only builder value that is not checked and may be null. Every other value
        // must be non-empty, or the first empty one fails with TRANSLATION_DEF_MISSING_VALUE
        // naming that field.
        this.translationStatus = builder.status;
        if (StringUtils.isEmpty(builder.translationType)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, "TranslationType");
        }
        this.translationType = builder.translationType;
        // The lookup-list copy of the type is kept equal to the chameleon type, so both columns
        // store the same value.
        this.translationTypeLLU = this.translationType;

        if (StringUtils.isEmpty(builder.family)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, "Family");
        }
        this.family = builder.family;

        if (StringUtils.isEmpty(builder.objectSource)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, OBJ_SRC);
        }
        this.objectSource = builder.objectSource;

        if (StringUtils.isEmpty(builder.key)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, TRANSLATION_IDENTIFIER);
        }
        this.key = builder.key;

        if (StringUtils.isEmpty(builder.sourceLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, SRC_LANG);
        }
        this.sourceLanguage = builder.sourceLanguage;

        if (StringUtils.isEmpty(builder.sourceValue)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, SRC_VAL);
        }
        // The builder gets only the raw string. The chameleon name and item type are set from
        // translationType, so translationType must be checked first, which happens above.
        this.sourceValue = new NwChameleonObject(builder.sourceValue);
        this.sourceValue.setDataItemName(builder.translationType);
        this.sourceValue.setDataItemType(determineChameleonType(this.translationType));

        if (StringUtils.isEmpty(builder.translationLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TRANSLATION_DEF_MISSING_VALUE, TRANSLATION_LANG);
        }
        this.translationLanguage = builder.translationLanguage;
    }

    /**
     * HELP_TEXT type is special case, needs to be saved into record as TextEditor. The rest can use plain Text type.
     */
    static DataItemType determineChameleonType(String translationType) {
        // Only an exact match with the HELP_TEXT value gives TextEditor. A null or any other type
        // gives Text.
        return StringUtils.equals(translationType, GlobalizationUtils.TranslationType.HELP_TEXT.getValue()) ? DataItemType.TextEditor : DataItemType.Text;
    }

    /**
     * Save translation to the Translations table
     *
     * @param nwCtx {@link NwContext} instance
     * @return the NW_ID of the Translation record created or updated
     * @throws NwException
     */
    public String save(final NwContext nwCtx) throws NwException {
        // Nate id stays empty when the context has no Nate container, so the finally block then
        // leaves the context untouched.
        String nateId = "";
        if (nwCtx.hasNateContainer()) {
            nateId = nwCtx.getNateId();
            // The lookup and the write both run against the live Nate. The caller's Nate id is put
            // back in the finally block, even when the save throws.
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
        }

        try {
            final TranslationDefinition foundRecord = this.fetchRecordForComparison(nwCtx);
            if (foundRecord == null) {
                // A new row always starts as UNTRANSLATED, with the source value as its
                // translation value and no import or export dates. It is dirty only when the
                // source and target languages differ.
                this.setValues(!StringUtils.equals(this.sourceLanguage, this.translationLanguage), GlobalizationUtils.TranslationStatus.UNTRANSLATED.getValue(), this.sourceValue, null, null);
                insertTranslationRecord(nwCtx);
            } else {
                // Taking over the stored NW_ID makes updateTranslationRecord hit the existing row
                // instead of inserting a duplicate.
                this.setNwId(foundRecord.getNwId());

                // note old records 
                boolean isOldTranslation = false;
                // An old-format row is one with no status, no TranslationItemType value, or the
                // legacy type "Row" or "DataItem". Such a row is always rewritten below, even when
                // its source text is unchanged.
                if (StringUtils.isEmpty(foundRecord.translationStatus) || StringUtils.isEmpty(foundRecord.translationTypeLLU) || StringUtils.equalsAny(foundRecord.getTranslationType(), "Row", "DataItem")) {
                    if (StringUtils.isEmpty(foundRecord.translationStatus)) {
                        // Old rows with no status are given UNTRANSLATED before the untranslated
                        // check runs, so they take the new source value as translation.
                        handleOldTranslationRecords(foundRecord);
                    }
                    isOldTranslation = true;
                }

                // A record is rewritten only when the source text changed or the row is in an old
                // format. If neither holds, nothing is written and the existing NW_ID is still
                // returned.
                if (!StringUtils.equals(this.sourceValue.getValueAsString(), foundRecord.sourceValue.getValueAsString()) || isOldTranslation) {
                    if (isTranslationValueUntranslated(foundRecord)) {
                        // While the stored row counts as untranslated, the new source value
                        // becomes the translation value. Dirty is true only when source and target
                        // languages differ, so an en-to-en row is never flagged.
                        setValues(!StringUtils.equals(this.sourceLanguage, this.translationLanguage), foundRecord.translationStatus, sourceValue, foundRecord.lastImportedDate, foundRecord.lastExportedDate);
                    } else {
                        // A row with a real translation keeps that translation and is marked
                        // dirty, so the changed source is flagged for re-translation. Status and
                        // import/export dates are carried over from the stored row.
                        setValues(true, foundRecord.translationStatus, foundRecord.translationValue, foundRecord.lastImportedDate, foundRecord.lastExportedDate);
                    }
                    updateTranslationRecord(nwCtx);
                }
            }
        } finally {
            // Restores the caller's Nate id. It is skipped when none was saved.
            if (StringUtils.isNotEmpty(nateId)) {
                nwCtx.setNateId(nateId);
            }
        }

        return this.getNwId();
    }

    /**
     * Tries to fetch a record for comparison.
     *
     * @param nwCtx {@link NwContext} instance.
     * @return  {@link TranslationDefinition} instance, or null if not found.
     * @throws NwSysGlobalizationException - query failure.
     */
    @Nullable
    TranslationDefinition fetchRecordForComparison(final NwContext nwCtx) throws NwSysGlobalizationException {
        final Document queryMap = buildQueryMap();
        try (final MetadataQuery query = new MetadataQuery();) {
            // The lookup reads the non-sparse category, while inserts and updates use
            // TABLE_CATEGORY.
            query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), TABLE_NAME, queryMap, null, TABLE_CATEGORY_NO_SPARSE, null, FIELD_TYPE_MAP);

            // Will be used if type filtering doesn't return result
            TranslationDefinition record = null;
            // Only the first two matches are inspected. Because of the "$in" filter in
            // buildQueryMap, up to two rows can exist for one key: one with the legacy type and
            // one with the current type.
            if (query.hasNext()) {
                record = (TranslationDefinition) NwDataUtils.documentToObject(this.getClass(), query.getNextDocument());

                if (query.hasNext()) {
                    final TranslationDefinition anotherRecord = (TranslationDefinition) NwDataUtils.documentToObject(this.getClass(), query.getNextDocument());
                    // If the first record still has the old type value (DataItem or Row) and the second one the current type, prefer the second one; otherwise keep the first record
                    // DataItem can still exist in DB as a non-chameleon type 
                    if (((StringUtils.equals(anotherRecord.getTranslationType(), GlobalizationUtils.TranslationType.DATA_ITEM.getValue())) && (StringUtils.equals(record.getTranslationType(), "DataItem")))
                            || ((StringUtils.equals(anotherRecord.getTranslationType(), GlobalizationUtils.TranslationType.ROW.getValue())) && (StringUtils.equals(record.getTranslationType(), "Row")))) {
                        record = anotherRecord;
                    }
                }
            }
            return record;
        } catch (final NwException ex) {
            // Query failures are rethrown as a globalization DB_QUERY_FAIL error that names the
            // table.
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_QUERY_FAIL, TABLE_NAME);
        }
    }

    /**
     * Builds query map for record fetching.
     */
    private Document buildQueryMap() {
        final Document queryMap = new Document();
        // For rows and data items, we need to search for both types since they could be set incorrectly earlier and old records persist
        if (StringUtils.equals(this.translationType, GlobalizationUtils.TranslationType.DATA_ITEM.getValue())) {
            // Matches both the current DATA_ITEM type value and the legacy "DataItem" string, so
            // rows saved under either spelling are found.
            queryMap.put(TranslationDefinition.TRANSLATION_ITEM_TYPE, new Document("$in", List.of(this.translationType, "DataItem")));
        } else if (StringUtils.equals(this.translationType, GlobalizationUtils.TranslationType.ROW.getValue())) {
            // Same as above for rows: matches the current ROW value and the legacy "Row" string.
            queryMap.put(TranslationDefinition.TRANSLATION_ITEM_TYPE, new Document("$in", List.of(this.translationType, "Row")));
        } else {
            queryMap.put(TRANSLATION_ITEM_TYPE, this.translationType);
        }
        // Family is not part of the match. Two definitions that differ only in family resolve to
        // the same stored row.
        queryMap.put(OBJ_SRC, this.objectSource);
        queryMap.put(TRANSLATION_IDENTIFIER, this.key);
        queryMap.put(SRC_LANG, this.sourceLanguage);
        queryMap.put(TRANSLATION_LANG, this.translationLanguage);
        return queryMap;
    }

    /**
     * Handle translation records from old versions, which don't have a translation status yet.
     *
     * @param oldRecord - {@code  TranslationDefinition} record form db model from old versions.
     */
    private static void handleOldTranslationRecords(TranslationDefinition oldRecord) {
        oldRecord.translationStatus = GlobalizationUtils.TranslationStatus.UNTRANSLATED.getValue();
        // A status-less legacy row is forced dirty because its translation was never reviewed
        // under the status model.
        oldRecord.isDirty = true;
    }

    private static boolean isTranslationValueUntranslated(@NonNull final TranslationDefinition foundRecord) {
        if (StringUtils.isEmpty(foundRecord.translationStatus)) {
            // A missing status counts as untranslated.
            return true;
        }
        if (StringUtils.equals(foundRecord.translationStatus, GlobalizationUtils.TranslationStatus.UNTRANSLATED.getValue())) {
            return true;
        }
        // Should treat exported as Untranslated if the source and translation values are the same.
        // If they are the same string, the users likely just copied the source value into translation
        // value, consider this as untranslated.
        return StringUtils.equals(foundRecord.translationStatus, GlobalizationUtils.TranslationStatus.EXPORTED.getValue()) && StringUtils.equals(foundRecord.getSourceValue(),
                foundRecord.getTranslationValue());
    }

    /**
     * Sets translation state values on this record.
     *
     * @param dirty            - indicates is translation record in "dirty" state (i.e. its source value has been changed in compare to old object source before reload).
     * @param status           - translation status (Untranslated...etc..)
     * @param translationValue - passed in source or translation value based on translation status, untranslated / exported keeps source value and others has ability to keep the actual translation.
     * @param lastImportedDate - last imported date
     * @param lastExportedDate - last exported date
     */
    public void setValues(final boolean dirty, @NonNull final String status, @NonNull final NwChameleonObject translationValue, @Nullable final String lastImportedDate,
            @Nullable final String lastExportedDate) {
        this.isDirty = dirty;
        this.translationStatus = status;
        this.translationValue = translationValue;
        this.lastImportedDate = lastImportedDate;
        this.lastExportedDate = lastExportedDate;
    }

    private void insertTranslationRecord(final NwContext nwCtx) throws NwException {
        Document insertDoc = toDocument();

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TABLE_CATEGORY)) {
            // The insert result supplies the NW_ID that save returns for a new record.
            NwDbInsertResult result = new NwDbInsertStatementLowLevelBuilder(nwCtx, TRANSLATION_TABLE_ENTRY, insertDoc).build().execute(connection);
            this.setNwId(result.getNwId());
        }
    }

    /**
     * Updates current translation record in the database.
     *
     * @param nwCtx - {@link NwContext} instance.
     * @throws NwException Fails for database query.
     */
    public void updateTranslationRecord(final NwContext nwCtx) throws NwException {
        Document updateDoc = toDocument();

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TABLE_CATEGORY)) {
            NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx, TRANSLATION_TABLE_ENTRY, updateDoc).setNwIdFilterCriteria(this.getNwId()).build().execute(
                    connection);
            // An update that does not hit exactly one row, for example because the NW_ID is stale,
            // is only logged and not thrown.
            if (updateResult.getNumberOfRecordsUpdated() != 1) {
                NwServerLogger.warning(() -> "failed to update translation record");
            }
        }
    }

    /**
     * Converts this object into BSON document.
     *
     * @return Document representation of this instance.
     * @throws NwException Fails for conversion, i.e. invalid input value.
     */
    public Document toDocument() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }

        TranslationDefinition translation = (TranslationDefinition) other;
        if (!StringUtils.equals(this.translationStatus, translation.translationStatus)) {
            return false;
        }
        if (!StringUtils.equals(this.translationType, translation.translationType)) {
            return false;
        }
        if (!StringUtils.equals(this.family, translation.family)) {
            return false;
        }
        if (!StringUtils.equals(this.objectSource, translation.objectSource)) {
            return false;
        }
        if (!StringUtils.equals(this.key, translation.key)) {
            return false;
        }
        if (!StringUtils.equals(this.sourceLanguage, translation.sourceLanguage)) {
            return false;
        }
        // Both source values must be non-null here, or this throws.
        if (!StringUtils.equals(this.sourceValue.getValueAsString(), translation.sourceValue.getValueAsString())) {
            return false;
        }
        if (!StringUtils.equals(this.translationLanguage, translation.translationLanguage)) {
            return false;
        }
        // Dirty is compared one way only: a dirty record does not equal a clean one, but a clean
        // record can equal a dirty one. Because isDirty is also part of hashCode, equal objects
        // can still hash differently.
        if (this.isDirty && !translation.isDirty) {
            return false;
        }
        // Translation values are compared only when both sides have one. If either is null, the
        // other fields decide.
        if ((this.translationValue != null) && (translation.translationValue != null)) {
            return StringUtils.equals(this.translationValue.getValueAsString(), translation.translationValue.getValueAsString());
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the chameleon objects themselves, while equals compares their string values.
        return Objects.hash(this.translationStatus, this.translationType, this.family, this.objectSource, this.key, this.isDirty, this.sourceLanguage, this.sourceValue, this.translationLanguage,
                this.translationValue);
    }

    /**
     * I am returning the status of this instance.
     *
     * @return Status as string
     */
    String getStatus() {
        return this.translationStatus;
    }

    boolean isDirty() {
        return this.isDirty;
    }

    /**
     * I am returning the type of this instance.
     *
     * @return Type as string
     */
    String getTranslationType() {
        return this.translationType;
    }

    String getTranslationTypeLLU() {
        return this.translationTypeLLU;
    }

    /**
     * I am returning the family of this instance.
     *
     * @return Family as string
     */
    String getFamily() {
        return this.family;
    }

    /**
     * I am returning the object source of this instance.
     *
     * @return Object source as string
     */
    String getObjectSource() {
        return this.objectSource;
    }

    /**
     * I am returning the key of this instance.
     *
     * @return Key as string
     */
    String getKey() {
        return this.key;
    }

    /**
     * I am returning the source language of this instance.
     *
     * @return Source language as string
     */
    String getSourceLanguage() {
        return this.sourceLanguage;
    }

    /**
     * I am returning the source value of this instance.
     *
     * @return Source value as string
     */
    String getSourceValue() {
        // Throws if no source value was ever set.
        return this.sourceValue.getValueAsString();
    }

    NwChameleonObject getSourceValueObject() {
        return this.sourceValue;
    }

    /**
     * I am returning the translation language of this instance.
     *
     * @return Translation language as string
     */
    public String getTranslationLanguage() {
        return this.translationLanguage;
    }

    String getTranslationValue() {
        // Throws if no translation value was ever set.
        return this.translationValue.getValueAsString();
    }

    NwChameleonObject getTranslationValueObject() {
        return this.translationValue;
    }

    /**
     * I am returning the last exported date of this instance.
     *
     * @return Last exported date as string
     */
    String getLastExportedDate() {
        return this.lastExportedDate;
    }

    /**
     * I am returning the last imported date of this instance.
     *
     * @return Last imported date as string
     */
    String getLastImportedDate() {
        return this.lastImportedDate;
    }

    /**
     * I am returning the reload timestamp in Java milliseconds representing the object source reload when this translation record was updated.
     *
     * @return {@link Long} instance representing the object source reload when this translation record was updated.
     */
    Long getReloadTimestamp() {
        return reloadTimestamp;
    }

    /**
     * I am setting the value of source value with specified string.
     *
     * @param val - Value to set into Source value.
     */
    void setSourceValue(final String val) {
        // Changes the shared chameleon object in place, so anything holding the same object sees
        // the new value.
        this.sourceValue.setValues(val);
    }

    /**
     * I am setting the status of this object.
     *
     * @param val - Value to set into status
     */
    void setStatus(final String val) {
        this.translationStatus = val;
    }

    /**
     * I am setting value of translation value of this object.
     *
     * @param val - Value to set into translation value
     */
    void setTranslationValue(final String val) {
        // A newly created translation value takes its data item name and type from
        // translationType, as the constructor does for the source value. When the type is empty,
        // these stay unset.
        if (this.translationValue == null) {
            this.translationValue = new NwChameleonObject(val);
            if (!StringUtils.isEmpty(this.translationType)) {
                this.translationValue.setDataItemName(this.translationType);
                this.translationValue.setDataItemType(determineChameleonType(this.translationType));
            }
        } else {
            this.translationValue.setValues(val);
        }
    }

    /**
     * I am setting value of {@code  lastExportedDate} of this object.
     *
     * @param lastExportedDate - Value to set for last exported date.
     */
    void setLastExportedDate(String lastExportedDate) {
        this.lastExportedDate = lastExportedDate;
    }

    /**
     * I am setting value of {@code  lastImportedDate} of this object.
     *
     * @param lastImportedDate - Value to set for last imported date.
     */
    void setLastImportedDate(String lastImportedDate) {
        this.lastImportedDate = lastImportedDate;
    }

    /**
     * I am returning field types map of this instance.
     *
     * @return Map of field-name as key and data_field_type as values
     */
    public static Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    public void setTranslationLanguage(final String lang) {
        this.translationLanguage = lang;
    }

    // setters
    public void setTranslationStatus(String translationStatus) {
        this.translationStatus = translationStatus;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public void setTranslationType(String translationType) {
        this.translationType = translationType;
        // Keeps the lookup-list copy in step, as the constructor does.
        this.translationTypeLLU = translationType;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setObjectSource(String objectSource) {
        this.objectSource = objectSource;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }

    public void setSourceValue(NwChameleonObject sourceValue) {
        this.sourceValue = sourceValue;
    }

    public void setTranslationValue(NwChameleonObject translationValue) {
        this.translationValue = translationValue;
    }

    /**
     * Builder for {@link TranslationDefinition}
     */
    public static class TranslationBuilder {

        private String status;
        private String translationType;
        private String family;
        private String objectSource;
        private String key;
        private String sourceLanguage;
        private String sourceValue;
        private String translationLanguage;

        /**
         * I am used to define status of TranslationDefinition.
         *
         * @param status - for instance {@link GlobalizationUtils.TranslationStatus#UNTRANSLATED}
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder status(final @NonNull String status) {
            this.status = status;
            return this;
        }

        /**
         * I am used to define chameleon type for TranslationDefinition instance.
         *
         * @param type - chameleon type
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder translationType(final @NonNull String type) {
            this.translationType = type;
            return this;
        }

        /**
         * I am used to define system group for TranslationDefinition instance.
         *
         * @param family - system group
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder family(final @NonNull String family) {
            this.family = family;
            return this;
        }

        /**
         * I am used to define object source for TranslationDefinition instance.
         *
         * @param src - object source
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder objectSource(final @NonNull String src) {
            this.objectSource = src;
            return this;
        }

        /**
         * <p>I am used to define Key field in TranslationDefinition instance.</p>
         * <p>Key value is the translation identifier.</p>
         *
         * @param key - key value.
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder key(final @NonNull String key) {
            this.key = key;
            return this;
        }

        /**
         * I am defining source language this TranslationDefinition instance represents.
         *
         * @param srcLang - source language.
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder sourceLanguage(final @NonNull String srcLang) {
            this.sourceLanguage = srcLang;
            return this;
        }

        /**
         * I am defining source value of this TranslationDefinition instance.
         *
         * @param srcVal - source value string.
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder sourceValue(final @NonNull String srcVal) {
            this.sourceValue = srcVal;
            return this;
        }

        /**
         * I am defining translation target language of this TranslationDefinition instance.
         *
         * @param lang - Translation language, for example {@code en-GB}.
         * @return Current {@link TranslationBuilder} instance.
         */
        public TranslationBuilder translationLanguage(final @NonNull String lang) {
            this.translationLanguage = lang;
            return this;
        }

        /**
         * I am used to construct new {@link TranslationDefinition} instance with specified values, previously set in the builder.
         *
         * @return {@link TranslationDefinition} object instance.
         * @throws NwSysGlobalizationException - Exception is thrown if key values doesn't meet requirements, for instance any value is empty.
         */
        public TranslationDefinition build() throws NwSysGlobalizationException {
            return new TranslationDefinition(this);
        }
    }

    /**
     * I am used to fetch Translatable Constants of some particular {@code  Application}, based on {@code  translationIdentifiers}.
     * Missing translations are filled with the source values from the application definition.
     *
     * @param nwCtx - {@link NwContext} instance.
     * @param appName - {@code Application} name which contains the translatable constants.
     * @param translationIdentifiers - {@code  List} of translation identifiers.
     * @param locales - interested target languages.
     * @return {@link TranslatableConstants} object instance.
     */
    public static @NonNull TranslatableConstants fetchTranslatableConstants(@NonNull final NwContext nwCtx, @NonNull final String appName, @NonNull final List<String> translationIdentifiers,
            @NonNull final Iterable<Locale> locales) throws NwException {

        // Set list of locales to List of Strings to add to filter criteria
        final List<String> languages = new ArrayList<>();
        locales.forEach(lang -> {
            // Languages are matched by BCP 47 tag; for example, Locale.UK becomes "en-GB".
            languages.add(lang.toLanguageTag());
        });

        // Set Query filter criteria
        final Document filterCriteria = new Document(TRANSLATION_ITEM_TYPE, GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue());
        filterCriteria.put(TranslationDefinition.OBJ_SRC, appName);
        // An empty identifier or locale list makes the "$in" filter match no rows.
        filterCriteria.put(TranslationDefinition.TRANSLATION_IDENTIFIER, new Document("$in", translationIdentifiers));
        filterCriteria.put(TranslationDefinition.TRANSLATION_LANG, new Document("$in", languages));

        // Query DB to construct return Map
        final TranslatableConstants translatableConstants = fetchTranslatableConstantTranslations(nwCtx, filterCriteria);

        // Find and handle constants/languages with empty values
        handleMissingTranslations(nwCtx, appName, translatableConstants, languages, translationIdentifiers);

        return translatableConstants;
    }

    private static @NonNull TranslatableConstants fetchTranslatableConstantTranslations(@NonNull final NwContext nwCtx, @NonNull final Document filterCriteria) throws NwException {
        final TranslatableConstants translatableConstants = new TranslatableConstants();
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TABLE_CATEGORY);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TRANSLATION_TABLE_ENTRY).setFieldTypeMap(FIELD_TYPE_MAP).setFilterCriteria(filterCriteria)
                        .setStreamMode(true).build().execute(connect)) {
            while (resultSet.hasNext()) {
                final Document doc = resultSet.next();
                // ...if Locale is set in doc
                String language = doc.getString(TRANSLATION_LANG);
                // Rows without a translation language are skipped. A row with no translation value
                // document throws here.
                if (StringUtils.isNotEmpty(language)) {
                    translatableConstants.setTranslationValue(language, doc.getString(TRANSLATION_IDENTIFIER), doc.getDocument(TRANSLATION_VAL).getString(DATA_ITEM_VALUE));
                }
            }
        }
        return translatableConstants;
    }

    private static void handleMissingTranslations(@NonNull final NwContext nwCtx, @NonNull final String appName, @NonNull TranslatableConstants translationsMap,
            @NonNull List<String> locales, @NonNull List<String> translatableConstantIDs) throws NwException {

        final ApplicationDefinition app = ApplicationService.getInstance().loadApplication(nwCtx, appName, null, nwCtx.getLifecycle());

        // If the application cannot be loaded, the missing gaps are left unfilled.
        if (app != null) {
            final TranslatableConstants.TranslationValues translatableConstantMapNoTranslations = new TranslatableConstants.TranslationValues();

            // Get translatable constant Ids from application definition 
            for (final DataMapperObject dmo : app.getDataMapperObjects()) {
                // Only data mapper objects with source type "translatableText" supply fallback
                // source values.
                if ((dmo != null) && StringUtils.equals(dmo.getSourceType(), "translatableText")) {
                    translatableConstantMapNoTranslations.setTranslationValuesById(dmo.getSourceTranslationId(), (String) dmo.getSourceValue());
                }
            }

            for (String locale : locales) {
                // if no translations exist for the language, use the source values
                if ((translationsMap.getTranslationValuesByLang(locale) == null) || (translationsMap.getTranslationValuesByLang(locale).isEmpty())) {
                    // Every language that has no rows at all gets the same fallback instance.
                    translationsMap.setTranslationValuesByLang(locale, translatableConstantMapNoTranslations);
                } else {
                    for (String id : translatableConstantIDs) {
                        // if translation value == null, place source value
                        if (StringUtils.isEmpty(translationsMap.getTranslationValue(locale, id))) {
                            translationsMap.setTranslationValue(locale, id, translatableConstantMapNoTranslations.getTranslationValueById(id));
                        }
                    }
                }
            }
        }
    }
}
