package net.sysaza.globalization;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.translate.AmazonTranslate;
import com.amazonaws.services.translate.AmazonTranslateClient;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TranslationServiceImpl implements TranslationService {

    // Name Constants
    private static final String NW_LANGUAGE_CODE = "NextworldLanguageCode";
    private static final String LANGUAGE_REF = "LanguageCrossReference";
    private static final String AWS_LANGUAGE_CODE = "AWSLanguage";

    // Variables
    private String sourceLanguage;
    private String targetLanguage;
    private String nextworldTargetLang;
    private AmazonTranslate translate;
    /**
     * One request object is reused for every call, and getTranslation changes only its text. An
     * instance therefore must not be shared across concurrent translations.
     */
    private TranslateTextRequest request;
    /** AWS code of each row source language met by autoTranslate, null when it has none. */
    private final Map<String, String> awsSourceLanguages = new HashMap<>();

    // Static Variables
    private static final Map.Entry<String, BdmType> LANG_CROSS_REF_TABLE_ENTRY = Map.entry(LANGUAGE_REF, BdmType.CLOUDADMIN);
    private static final Map<String, NwDataFieldType> LANG_CROSS_REF_FIELD_TYPE_MAP = Map.of(NW_LANGUAGE_CODE, NwDataFieldType.TEXT);


    static TranslationServiceImpl getInstance(String awsSourceLanguage, String awsTargetLanguage) throws NwException {
        return new TranslationServiceImpl(awsSourceLanguage, awsTargetLanguage);
    }

    static TranslationServiceImpl getInstance(@NonNull NwContext nwCtx, @NonNull String nextworldTargetLanguage) throws NwException {
        return new TranslationServiceImpl(nwCtx, nextworldTargetLanguage);
    }

    private TranslationServiceImpl(String awsSourceLanguage, String awsTargetLanguage) throws NwException {
        sourceLanguage = awsSourceLanguage;
        targetLanguage = awsTargetLanguage;

        // Both codes are checked before the client is built, so no AWS client is created for an
        // unusable pair.
        if (StringUtils.isAnyEmpty(sourceLanguage, targetLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.NO_SOURCE_OR_TARG_AWS_LANG);
        }
        setUpAWSTranslationService();
    }

    private TranslationServiceImpl(@NonNull NwContext nwCtx, @NonNull String nextworldTargetLanguage) throws NwException {
        // Must be set before allowedToAutoTranslate, which compares this field with the tenant
        // default language tag.
        nextworldTargetLang = nextworldTargetLanguage;

        // Check that the tenant has the translation service enabled and if the target language is not the source language
        if (allowedToAutoTranslate(nwCtx)) {
            // Languages must be resolved before setUpAWSTranslationService, which copies them into
            // the shared request.
            setUpLanguages(nextworldTargetLanguage);
            setUpAWSTranslationService();
        } else {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.TENANT_CANNOT_AUTOTRANSLATE, nwCtx.getTenant());
        }
    }

    /**
     * Set up source and target language to translate between
     *
     * @throws NwException when no source or target AWS language can be determined.
     */
    private void setUpLanguages(String nextworldTargetLanguage) throws NwException {
        // The source is en-US, the source language of metadata rows; autoTranslate sends each row
        // in its own source language.
        String nextworldSourceLanguage = "en-US";

        if (StringUtils.isAnyEmpty(nextworldSourceLanguage, nextworldTargetLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.NO_SOURCE_OR_TARG_AWS_LANG);
        }

        // Retrieve AWS languages
        Map<String, String> awsLangs = getAWSLanguageCode(List.of(nextworldSourceLanguage, nextworldTargetLanguage));

        // Get source and target language
        sourceLanguage = awsLangs.get(nextworldSourceLanguage) != null ? awsLangs.get(nextworldSourceLanguage) : validateAndGetAwsLang(nextworldSourceLanguage);
        // A tag missing from the cross reference falls back to the AWSLanguages lookup, which
        // returns the tag itself when it is listed and null otherwise.
        targetLanguage = awsLangs.get(nextworldTargetLanguage) != null ? awsLangs.get(nextworldTargetLanguage) : validateAndGetAwsLang(nextworldTargetLanguage);

        // A tag found in neither place leaves its code null, and construction fails here.
        if (StringUtils.isAnyEmpty(sourceLanguage, targetLanguage)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.NO_SOURCE_OR_TARG_AWS_LANG);
        }
    }

    /**
     * Set up the configuration to use the translation service version the AWS Translation Engine
     *
     * @throws NwException if AWS translation engine exception occurs
     */
    void setUpAWSTranslationService() throws NwException {
        // Credentials and region come from the zone server of type Translation.
        CloudServers svr = CloudServers.createSvrDetails(NwSystemContext.getSysCtx().getZoneData().
                getServerByType("Translation"));

        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(svr.getAuthKey(),
                    svr.getAuthSecret());
            translate = AmazonTranslateClient.builder().
                    withCredentials(new AWSStaticCredentialsProvider(awsCreds)).
                    withRegion(svr.getS3Region()).build();
        } catch (Exception e) {
            // Any builder or credential failure is logged and rethrown as one launch error code.
            NwServerLogger.error(() -> "Translation engine error: " + e.getMessage(), e);
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.UNABLE_LAUNCH_TRANS_ENG);
        }

        // The placeholder text is replaced on each getTranslation call. Source and target codes
        // are fixed here for the life of the instance.
        request = new TranslateTextRequest().withText("none").
                withSourceLanguageCode(sourceLanguage).
                withTargetLanguageCode(targetLanguage);
    }


    @Override
    public @NonNull List<TranslationDefinition> autoTranslate(@NonNull NwContext nwCtx, boolean excludeImported, @NonNull String family) throws NwException {
        List<TranslationDefinition> translations = new ArrayList<>();
        // Selects dirty records of this tenant, family and target language whose status is not
        // EXPORTED.
        Document filterCriteria = new Document("nwTenantStripe", nwCtx.getTenant())
                .append("SystemGroup", family)
                .append("TranslationLanguage", nextworldTargetLang)
                .append("TranslationDirty", true)
                .append("TranslationStatus", new Document("$ne", GlobalizationUtils.TranslationStatus.EXPORTED.getValue()));

        if (excludeImported) {
            // This put replaces the EXPORTED condition, so with excludeImported set, EXPORTED
            // records are no longer filtered out.
            filterCriteria.put("TranslationStatus", new Document("$ne", GlobalizationUtils.TranslationStatus.IMPORTED.getValue()));
        }

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE)) {
            new NwDbQueryStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY_NO_SPARSE).
                    setFilterCriteria(filterCriteria).
                    setStreamMode(true).
                    setFieldTypeMap(TranslationDefinition.FIELD_TYPE_MAP).
                    build().
                    executeForEach(conn, doc -> translations.add(autoTranslate(doc)));
        }

        // Records are only changed in memory; nothing is written back here.
        return translations;
    }

    /**
     * Auto translate a specific translation record and return the object
     *
     * @param translationDoc from which the translation needs to be automated
     * @return new object holding the new translation
     * @throws NwException if unexpected issue occurs
     */
    TranslationDefinition autoTranslate(@NonNull Document translationDoc) throws NwException {
        TranslationDefinition translationRecord = NwDataUtils.documentToObject(TranslationDefinition.class, translationDoc);
        // The text is sent in the row's own source language: en-US for metadata, the tenant default
        // language for lookup descriptions. A row whose language has no AWS code is not translated.
        String rowSourceLanguage = getAwsSourceLanguage(translationRecord.getSourceLanguage());
        if (rowSourceLanguage == null) {
            return translationRecord;
        }
        request.setSourceLanguageCode(rowSourceLanguage);
        // A null result, from empty input or an engine error, leaves the record unchanged.
        String translation = getTranslation(translationRecord.getSourceValue());
        updateTranslationRecord(translationRecord, translation);
        return translationRecord;
    }

    private @Nullable String getAwsSourceLanguage(String nextworldSourceLanguage) throws NwException {
        if (StringUtils.isEmpty(nextworldSourceLanguage)) {
            return sourceLanguage;
        }
        if (!awsSourceLanguages.containsKey(nextworldSourceLanguage)) {
            String awsLang = getAWSLanguageCode(List.of(nextworldSourceLanguage)).get(nextworldSourceLanguage);
            awsSourceLanguages.put(nextworldSourceLanguage, awsLang != null ? awsLang : validateAndGetAwsLang(nextworldSourceLanguage));
        }
        return awsSourceLanguages.get(nextworldSourceLanguage);
    }

    @Override
    public String getTranslation(String sourceValue) {
        // Returns null without calling the engine for null or empty text.
        if (StringUtils.isEmpty(sourceValue)) {
            NwServerLogger.warning(() -> "No source value to auto translate. Value is null / empty.");
            return null;
        }

        try {
            request.setText(sourceValue);
            TranslateTextResult result = translate.translateText(request);
            return result.getTranslatedText();
        } catch (Exception e) {
            NwServerLogger.error(() -> "Translation engine error: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public String getSourceLanguage() {
        return sourceLanguage;
    }

    @Override
    public String getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * Determine whether the passed in language is supported by the translation engine.
     *
     * @param lang to determine if supported by the translation engine
     * @return the language if supported and null otherwise
     */
    @Nullable String validateAndGetAwsLang(String lang) throws NwException {
        Document languageDoc = LookupProcessor.getLookup(NwSystemContext.getSysCtx(), "AWSLanguages", lang);
        // Returns the input tag unchanged rather than a mapped code.
        return languageDoc == null ? null : lang;
    }

    /**
     * Get the AWS language code for a NextWorld language code. The calling function should check if a result exists.
     * If there is no result, the validateAndGetAwsLang function should be called with the original Nextworld Language.
     *
     * @param nwLanguages to be translated to AWS languages
     * @return map from each NextWorld language found in the cross reference to its AWS language
     */
    static Map<String, String> getAWSLanguageCode(List<String> nwLanguages) throws NwException {
        Map<String, String> awsLanguages = new HashMap<>();
        // Builds an $in filter that fetches all requested tags in one query. Tags with no cross
        // reference row are simply absent from the map.
        Document filterCriteria = new Document(NW_LANGUAGE_CODE, new Document("$in", nwLanguages));

        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), LANG_CROSS_REF_TABLE_ENTRY.getValue());
             NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(), LANG_CROSS_REF_TABLE_ENTRY).
                     setFieldTypeMap(LANG_CROSS_REF_FIELD_TYPE_MAP).
                     setFilterCriteria(filterCriteria).
                     setStreamMode(true).build().execute(conn)) {

            while(results.hasNext()) {
                Document langDoc = results.next();
                // A duplicate Nextworld code keeps the last row read.
                awsLanguages.put(langDoc.getString(NW_LANGUAGE_CODE), langDoc.getString(AWS_LANGUAGE_CODE));
            }
        }
        return awsLanguages;
    }

    /**
     * Retrieve the information required to determine whether the tenant and the locale are set up in such a way that
     * the tenant would be allowed to auto translations with the NextWorld locale supplied.
     *
     * @param nwCtx which would be used to determine whether the tenant has the capability to translate
     * @return whether a tenant is allowed to auto translate the passed in NextWorld langauge tag
     * @throws NwException if unexpected error occurs
     */
    boolean allowedToAutoTranslate(@NonNull NwContext nwCtx) throws NwException {
        Document tenantRecord = GlobalizationUtils.fetchTenantLocalizationConfig(nwCtx);
        // A missing localization config, or a missing flag, counts as disabled.
        boolean tenantAble = tenantRecord != null && tenantRecord.getBoolean("EnableAutoTranslation", false);
        // Translating into the tenant default language is refused, because that text is the source
        // already.
        boolean autoTranslationRequired = !StringUtils.equals(nextworldTargetLang, nwCtx.getTenantData().getDefaultLanguageTag());

        return tenantAble && autoTranslationRequired;
    }

    /**
     * Update the passed in translation record to reflect the new translation. If no new translation the value will
     * remain unchanged. If the value is updated then the translation value and status will be updated.
     * @param translationRecord to be updated with new translation
     * @param translationValue to be used for the translation record
     */
    private static void updateTranslationRecord(@NonNull TranslationDefinition translationRecord, @Nullable String translationValue) {
        // Null or empty results leave the value, status and dirty flag untouched, so the record is
        // selected again on the next run.
        if (StringUtils.isNotEmpty(translationValue)) {
            translationRecord.setTranslationValue(translationValue);
            translationRecord.setStatus(GlobalizationUtils.TranslationStatus.AUTO_TRANSLATION.getValue());
            translationRecord.setDirty(false);
        }
    }
}
