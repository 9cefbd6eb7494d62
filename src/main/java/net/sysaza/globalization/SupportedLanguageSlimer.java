package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block that activates, deactivates or purges a tenant language. It first moves the
 * language's row in the SupportedLanguages subtable through ACTIVE, DEACTIVATED and removed, then
 * copies or deletes that language's translation records in every translatable zone of the tenant.
 */
public class SupportedLanguageSlimer extends LogicBlockBase {
    private static final String STATE = "SupportedLanguageState";
    private static final String ACTIONS = "SupportedLanguageActions";
    private static final String RECORD_NWID = "SupportedLanguagesNwId";
    private static final String TENANT_LOCALIZATION_TABLE = "TenantLocalizationConfig";
    private static final String FOUND_TRANSLATION_VALUE = "FoundTranslationValue";
    private static final NwDbTableTypeEntry SUPPORTED_LANGUAGES_ENTRY = new NwDbTableTypeEntry("SupportedLanguages", BdmType.CLOUDAUTH);

    /**
     * Action codes returned by getActionTypeAndPrepareLanguage. DEACTIVATING changes only the
     * subtable state and leaves translation records in place, so a later activation can reuse
     * their values.
     */
    private static final int ACTIVATING = 0;
    private static final int DEACTIVATING = 1;
    private static final int PURGING = 2;


    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        var inDoc = logicBlockInput.getInputRecordData();
        var newLanguage = inDoc.getString("TenantLanguageTag", "");
        if (StringUtils.isEmpty(newLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_LANGUAGE_TAG);
        }

        var action = inDoc.getString(ACTIONS, "");
        var activating = StringUtils.equals("ACTIVATE", action);
        var nwid = inDoc.getString(RECORD_NWID, "");
        // Only an activation may name a language missing from the subtable; any other action on an
        // unknown tag throws here.
        var configRecord = validateSupportedLanguagesSubtable(getNwContext(), nwid, newLanguage, activating);
        String previousState = getPreviousState(configRecord, newLanguage);

        // The config record is saved here, before any zone is processed. A zone that fails later
        // does not undo the state change; its failure only becomes an error message in the output.
        var actionType = getActionTypeAndPrepareLanguage(getNwContext(), configRecord, newLanguage, action, previousState);

        var zonesInTenant = getNwContext().getTenantData().getTranslatableZoneMap();
        var errors = new ArrayList<FormattedErrorMessage>();

        for (var zoneEntry : zonesInTenant.entrySet()) {
            // Each zone gets its own base-lifecycle context and transaction, so a failure in one
            // zone rolls back only that zone's work and the loop moves on to the next zone.
            try (var zoneCtx = new NwUserContextBuilder(getNwContext().getUser())
                    .setZone(zoneEntry.getKey())
                    .setTenant(getNwContext().getTenant())
                    .setLifecycle("base")
                    .build()
            ) {
                try {
                    if (actionType == ACTIVATING) {
                        for (var entry: net.sysaza.dataaccess.nate.GlobalizationUtils.TRANSLATION_TABLE_ENTRIES) {
                            insertTranslatableTextRecordsIfNotFound(zoneCtx, newLanguage, entry);
                        }
                        insertTranslationWorkbenchRecordsIfNotFound(zoneCtx, newLanguage);
                    } else if (actionType == PURGING) {
                        for (var entry: net.sysaza.dataaccess.nate.GlobalizationUtils.TRANSLATION_TABLE_ENTRIES) {
                            purgeTranslatableTextRecords(zoneCtx, newLanguage, entry);
                        }
                        purgeTranslationWorkbenchRecords(zoneCtx, newLanguage);
                    }
                    // Commits for DEACTIVATING too, even though no zone work was done for that
                    // action.
                    zoneCtx.commit();
                } catch (NwException ex) {
                    zoneCtx.rollback("Error occurred during the Supported Language Slimer - action " +
                            actionType + " in zone " + zoneCtx.getZone());
                    addError(errors, ex, zoneEntry.getKey());
                }
            } catch (NwException ex) {
                addError(errors, ex, zoneEntry.getKey());
            }
        }

        // Per-zone failures are returned as error messages rather than thrown, and the input
        // record is passed through unchanged.
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(inDoc)
                .setErrorMessages(errors)
                .build();
    }

    /**
     * Finds all translation table records whose source language matches their
     * own language and copies them to the specified new language. Values of
     * previously deactivated records for the new language are reused and those
     * records are updated; otherwise a new record is inserted with the source value.
     *
     * @param nwCtx           This is the current zone context object.
     * @throws NwException Throws NwException if an error occurs inserting translation records.
     */
    protected static void insertTranslatableTextRecordsIfNotFound(@NonNull NwContext nwCtx,
                                                                  @NonNull String newLanguageTag,
                                                                  @NonNull NwDbTableTypeEntry entry) throws NwException {
        try (var connect = NwDbConnection.getConnection(nwCtx, entry.getTableType())) {
            // Find the deactivated translation values based on the new language
            var queryDoc = new Document("TranslationLanguage", newLanguageTag);

            // Existing records for the new language are loaded first so that their values take
            // priority over the source text. This is what lets a deactivated language keep its
            // translations when it is activated again.
            var deactivatedTranslationValues = findDeactivatedTranslationRecords(connect, nwCtx, entry, queryDoc);

            // The filter compares two fields of the same row, matching only source-language
            // records, where TranslationSourceLanguage equals TranslationLanguage.
            queryDoc = new Document("TranslationSourceLanguage",
                    new Document("type", "field")
                            .append("value", "TranslationLanguage"));

            try (var queryResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, entry)
                    .setStreamMode(true)
                    .setFilterCriteria(queryDoc)
                    .setFieldTypeMap(Map.of(
                            "TranslationSourceLanguage", NwDataFieldType.TEXT,
                            "TranslationLanguage", NwDataFieldType.TEXT))
                    .build()
                    .execute(connect)) {
                while (queryResult.hasNext()) {
                    var doc = queryResult.next();
                    // The key is a plain concatenation of base table, field and nwId with no
                    // separator, and it must be built the same way as in
                    // findDeactivatedTranslationRecords. For example, "A"+"BC"+"1" and
                    // "AB"+"C"+"1" produce the same key.
                    var translationKey = doc.getString("TranslationBaseTable", "")
                            + doc.getString("TranslationBaseTableField", "")
                            + doc.getString("TranslationBaseTableNwId", "");

                    boolean update = false;
                    String translationVal;

                    if (deactivatedTranslationValues.containsKey(translationKey)) {
                        translationVal = deactivatedTranslationValues.get(translationKey)
                                .getString(FOUND_TRANSLATION_VALUE);
                        update = true;
                    } else {
                        translationVal = "";
                        var srcValCham = doc.getDocument("TranslationSourceValueCham");
                        if (srcValCham != null) {
                            translationVal = srcValCham.getString("dataItemValue", "");
                        }

                        // A source record with no source text is skipped, so no empty translation
                        // is ever created.
                        if (StringUtils.isEmpty(translationVal)) {
                            continue;
                        }
                    }

                    // Create a copy document with the TranslationLanguage updated
                    // to the New Language and the translation value updated to include the
                    // translation source value
                    doc.put("TranslationLanguage", newLanguageTag);
                    // The row is marked dirty whether it is reused or newly inserted.
                    doc.put("TranslationDirty", true);
                    var translationValCham = doc.getDocument("TranslationValueCham");
                    if (translationValCham != null) {
                        translationValCham.put("dataItemValue", translationVal);
                    } else {
                        doc.put("TranslationValueCham",
                                new Document("dataItemValue", translationVal));
                    }

                    // Update the previously deactivated translation record
                    if (update) {
                        // The update goes to the existing row's nwId. The read-back document is
                        // reused as the body, so that body still carries the source row's other
                        // fields.
                        new NwDbUpdateStatementLowLevelBuilder(nwCtx, entry, doc)
                                .setNwIdFilterCriteria(deactivatedTranslationValues.get(translationKey).getString("nwId", ""))
                                .build()
                                .execute(connect);
                        // The key is removed so that a second source row with the same key is
                        // inserted rather than written over the same row again.
                        deactivatedTranslationValues.remove(translationKey);
                    } else {
                        // Insert a new record with the New Language and translation value
                        new NwDbInsertStatementLowLevelBuilder(nwCtx, entry, doc)
                                .build()
                                .execute(connect);
                    }

                }
            }
        }
    }

    /**
     * Reloads the translation workbench records of the active solution families
     * for the specified new language.
     *
     * @param nwCtx           This is the current zone context object.
     * @throws NwException Throws NwException if an error occurs inserting workbench records.
     */
    static void insertTranslationWorkbenchRecordsIfNotFound(@NonNull NwContext nwCtx,
                                                            @NonNull String newLanguageTag) throws NwException {
        // Only the default and active solutions' families are reloaded, so workbench records for
        // inactive solutions are not created for the language.
        var defaultAndEnabledSolutions = SpecializationService.getInstance()
                .getByTenantAndZone(nwCtx)
                .getDefaultAndActiveSolutions(nwCtx);

        var activeFamilies = defaultAndEnabledSolutions.stream().flatMap(
                solution -> solution.getSolutionFamilies().stream()).collect(Collectors.toList());

        var reloadDoc = new Document("TranslationReloadLanguages",
                List.of(new Document("TenantLanguageTag", newLanguageTag)))
                .append("SynFamily", activeFamilies);
        var reload = new ReloadTranslations();
        reload.reload(nwCtx, reloadDoc, false);
    }

    /**
     * Purges all available translation records specific to the specified new
     * language.
     *
     * @param nwCtx           This is the current zone context object.
     * @throws NwException Throws NwException if an error occurs purging translation records.
     */
    protected static void purgeTranslatableTextRecords(@NonNull NwContext nwCtx,
                                                       @NonNull String newLanguage,
                                                       @NonNull NwDbTableTypeEntry entry) throws NwException {
        try (var connect = NwDbConnection.getConnection(nwCtx, entry.getTableType())) {
            // Find all records matching the specified new language
            var queryDoc = new Document("TranslationLanguage", newLanguage);

            // Deletes every row for the language in this table, whatever its source or dirty
            // state.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, entry)
                    .setFilterCriteriaAndFieldTypeMap(queryDoc, Map.of(
                            "TranslationLanguage", NwDataFieldType.TEXT))
                    .build()
                    .execute(connect);
        }
    }

    /**
     * Purges all available Translation Workbench records specific to the specified new
     * language.
     *
     * @param nwCtx           This is the current zone context object.
     * @throws NwException Throws NwException if an error occurs purging translation records.
     */
    protected static void purgeTranslationWorkbenchRecords(@NonNull NwContext nwCtx,
                                                           @NonNull String newLanguage) throws NwException {
        try (var connect = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY)) {
            // Find all records matching the specified language
            var filterCriteria = new Document("TranslationLanguage", newLanguage);

            new NwDbDeleteStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY)
                    .setFilterCriteriaAndFieldTypeMap(filterCriteria,
                            Map.of("TranslationLanguage", NwDataFieldType.TEXT))
                    .build()
                    .execute(connect);
        }
    }

    /**
     * This method fetches the tenant localization config record with the given
     * nwId and checks its supported languages subtable for the new language.
     * If the language is not found and the action is not an activation, an
     * exception is thrown.
     *
     * @param nwCtx           This is the current zone context object.
     * @param nwid            This is the nwId of the tenant localization config record.
     * @param newLanguage     This is the new language tag of the language record.
     * @param activating      Whether the language is being activated.
     * @return Returns the tenant localization config record.
     * @throws NwException Throws a NwException if the language does not exist and is not being activated.
     * */
    protected static NateRecord validateSupportedLanguagesSubtable(@NonNull NwContext nwCtx,
                                                                 @NonNull String nwid,
                                                                 @NonNull String newLanguage,
                                                                 boolean activating) throws NwException {
        var spec = new FetchSpecification.Builder()
                .setFilterCriteria(new Document("nwId", nwid))
                .setTable(TENANT_LOCALIZATION_TABLE)
                .build();
        var record = (NateRecord)NateService.getService()
                .createFetchOperation(nwCtx, spec)
                .findFirst()
                .orElseThrow();
        List<Document> subtable = record.getDataDocument().getDocumentList(SUPPORTED_LANGUAGES_ENTRY.getTableName());
        for (var entry : subtable) {
            if (StringUtils.equals(entry.getString("TenantLanguageTag", ""),
                    newLanguage)) {
                return record;
            }
        }

        // When activating an unknown tag, the record is returned unchanged and the caller adds the
        // row.
        if (!activating) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.LANGUAGE_TAG_NOT_FOUND, newLanguage);
        }

        return record;
    }

    /**
     * This method takes in the current supported languages subtable docs and
     * marks the language specified as deactivated in the supported languages subtable.
     *
     * @param nwCtx           This is the current zone context object.
     * @param newLanguage     This is the new language tag of the language record.
     * @param record          This is the NateRecord of the supported languages subtable.
     * @throws NwException Throws a NwException if an error occurs saving the record.
     */
    protected static void deactivateSupportedLanguage(@NonNull NwContext nwCtx,
                                                      @NonNull String newLanguage,
                                                      @NonNull NateRecord record) throws NwException {
        List<Document> subtable = record.getDataDocument().getDocumentList(SUPPORTED_LANGUAGES_ENTRY.getTableName());
        for (var entry : subtable) {
            if (StringUtils.equals(entry.getString("TenantLanguageTag", ""),
                    newLanguage)) {
                // Only the first row with a matching tag is marked DEACTIVATED.
                entry.put(STATE, "DEACTIVATED");
                break;
            }
        }

        // The update is saved with all security skipped.
        record.dataDocumentPut(SUPPORTED_LANGUAGES_ENTRY.getTableName(), subtable);
        // The earlier skip-security flag is restored in finally, so the shared context is
        // unchanged even if the update throws.
        var previousSecurityState = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            NateService.getService().createUpdateOperation(nwCtx, record).execute();
        } finally {
            nwCtx.setSkipAllSecurity(previousSecurityState);
        }
    }

    /**
     * Builds a map of translation key to record for rows of the queried language that have a
     * non-empty TranslationValueCham value. The value is copied into FoundTranslationValue on each
     * document. Rows with empty values are left out, so they get fresh source text instead.
     */
    private static HashMap<String, Document> findDeactivatedTranslationRecords(@NonNull NwDbConnection connect,
                                                                               @NonNull NwContext nwCtx,
                                                                               @NonNull NwDbTableTypeEntry entry,
                                                                               @NonNull Document qryDoc) throws NwException {
        var deactivatedTranslationValues = new HashMap<String, Document>();
        try (var queryResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, entry)
                .setStreamMode(true)
                .setFilterCriteria(qryDoc)
                .setFieldTypeMap(Map.of("TranslationLanguage", NwDataFieldType.TEXT))
                .build()
                .execute(connect)) {
            while (queryResult.hasNext()) {
                var doc = queryResult.next();
                var translationKey = doc.getString("TranslationBaseTable", "")
                        + doc.getString("TranslationBaseTableField", "")
                        + doc.getString("TranslationBaseTableNwId", "");
                var valueCham = doc.getDocument("TranslationValueCham");
                var value = "";
                if (valueCham != null) {
                    value = valueCham.getString("dataItemValue", "");
                }

                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                doc.put(FOUND_TRANSLATION_VALUE, value);
                deactivatedTranslationValues.put(translationKey, doc);
            }
        }

        return deactivatedTranslationValues;
    }

    /**
     * This method finds the previous state of the specified new lanague.
     *
     * @param record          This is the NateRecord of the localization table record.
     * @param newLanguage     This is the new language tag of the language record.
     * @return Returns the previous state as a String.
     */
    private static String getPreviousState(@NonNull NateRecord record, @NonNull String newLanguage) {
        // An empty string means the tag has no row, which only the ACTIVATE branch accepts.
        String previousState = "";
        List<Document> supportedLanguages = record.getDataDocument().getDocumentList(SUPPORTED_LANGUAGES_ENTRY.getTableName());
        for (var supportedLanguagesRow : supportedLanguages) {
            if (StringUtils.equals(supportedLanguagesRow.getString("TenantLanguageTag", ""), newLanguage)) {
                previousState = supportedLanguagesRow.getString(STATE, "");
                break;
            }
        }

        return previousState;
    }

    /**
     * This method insertst a new record into the supported languages subtable
     * that matches the new language record.
     *
     * @param nwCtx           This is the current zone context object.
     * @param newLanguage     This is the new language of the supported languages record.
     * @param record          This is the NateRecord of the localization table record.
     * @throws NwException Throws a NwException if an exception occurs creating the new subtable record.
     */
    protected static NateRecord insertSupportedLanguageRecord(@NonNull NwContext nwCtx,
                                                            @NonNull NateRecord record,
                                                            @NonNull String newLanguage) throws NwException {
        // The list is copied before adding. Reactivating a DEACTIVATED tag first removes the old
        // row, so getPreviousState reads the new ACTIVE row.
        List<Document> subtable = new ArrayList<>(record.getDataDocument().getDocumentList(SUPPORTED_LANGUAGES_ENTRY.getTableName()));
        subtable.removeIf(entry -> StringUtils.equals(entry.getString("TenantLanguageTag", ""), newLanguage));
        subtable.add(new Document("TenantLanguageTag", newLanguage)
                .append(STATE, "ACTIVE"));

        record.dataDocumentPut(SUPPORTED_LANGUAGES_ENTRY.getTableName(), subtable);
        var previousSecurityState = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            return NateService.getService().createUpdateOperation(nwCtx, record).execute();
        } finally {
            nwCtx.setSkipAllSecurity(previousSecurityState);
        }
    }

    /**
     * This method takes in the current supported languages subtable docs and
     * removes the language specified from the supported languages subtable.
     *
     * @param nwCtx           This is the current zone context object.
     * @param newLanguage     This is the new language of the supported languages record.
     * @param record          This is the NateRecord of the supported languages subtable.
     * @throws NwException Throws a NwException if an exception occurs deleting the new subtable record.
     */
    protected static NateRecord deleteSupportedLanguageRecord(@NonNull NwContext nwCtx,
                                                            @NonNull NateRecord record,
                                                            @NonNull String newLanguage) throws NwException {
        List<Document> subtable = new ArrayList<>(record.getDataDocument().getDocumentList(SUPPORTED_LANGUAGES_ENTRY.getTableName()));
        // Removes every row with the tag, including any duplicate left behind by a reactivation.
        subtable.removeIf(entry ->
                StringUtils.equals(entry
                                .getString("TenantLanguageTag", ""),
                        newLanguage));

        record.dataDocumentPut(SUPPORTED_LANGUAGES_ENTRY.getTableName(), subtable);
        var previousSecurityState = nwCtx.isSkipAllSecurity();
        try {
            nwCtx.setSkipAllSecurity(true);
            return NateService.getService().createUpdateOperation(nwCtx, record).execute();
        } finally {
            nwCtx.setSkipAllSecurity(previousSecurityState);
        }
    }

    /**
     * Allowed transitions: ACTIVATE from any state except ACTIVE; DEACTIVATE only from ACTIVE;
     * PURGE only from DEACTIVATED. Any other action string throws INVALID_LANGUAGE_ACTION. The
     * config record is saved before the action type is returned.
     */
    private static int getActionTypeAndPrepareLanguage(@NonNull NwContext nwCtx,
                                                       @NonNull NateRecord configRecord,
                                                       @NonNull String newLanguage,
                                                       @NonNull String action,
                                                       @NonNull String previousState) throws NwException {
        if (StringUtils.equals("ACTIVATE", action)) {
            if (StringUtils.equals(previousState, "ACTIVE")) {
                throw new NwSysGlobalizationException(
                        NwSysGlobalizationException.ErrorCode.INVALID_LANGUAGE_STATE_TRANSITION, action, previousState);
            }

            insertSupportedLanguageRecord(nwCtx, configRecord, newLanguage);
            return ACTIVATING;
        } else if (StringUtils.equals("DEACTIVATE", action)) {
            if (!StringUtils.equals(previousState, "ACTIVE")) {
                throw new NwSysGlobalizationException(
                        NwSysGlobalizationException.ErrorCode.INVALID_LANGUAGE_STATE_TRANSITION, action, previousState);
            }

            deactivateSupportedLanguage(nwCtx, newLanguage, configRecord);
            return DEACTIVATING;
        } else if (StringUtils.equals("PURGE", action)) {
            if (!StringUtils.equals(previousState, "DEACTIVATED")) {
                throw new NwSysGlobalizationException(
                        NwSysGlobalizationException.ErrorCode.INVALID_LANGUAGE_STATE_TRANSITION, action, previousState);
            }

            deleteSupportedLanguageRecord(nwCtx, configRecord, newLanguage);
            return PURGING;
        }

        throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.INVALID_LANGUAGE_ACTION, action);
    }

    private void addError(@NonNull List<FormattedErrorMessage> errors,
                          @NonNull NwException ex,
                          @NonNull String zone) {
        errors.add(createUserMessage(LBMessageSeverity.ERROR, LBMessageTypes.PROGRESS,
                NwSysGlobalizationException.ErrorCode.SUPPORTED_LANAGUAGE_SLIMER_ERROR,
                null, zone, ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
    }
}
