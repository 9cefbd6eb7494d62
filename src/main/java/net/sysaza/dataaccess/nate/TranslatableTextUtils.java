/*
 * Converts between plain strings and BSON documents for translatable text, which hold a value, a
 * translation id, a language and the Changed and Assigned flags. translateIntoTranslatableText
 * wraps an edited string and keeps the id of an existing target document.
 * translateFromTranslatableText returns the stored value when the languages match and otherwise
 * asks findTranslation, which tries three languages in turn. translateBothTranslatableText copies
 * one translatable document onto another. No state is held between calls.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.context.NwBasicContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class TranslatableTextUtils {

    private TranslatableTextUtils() {

    }

    public static Document translateIntoTranslatableText(
            final NwBasicContext nwCtx,
            final Object sourceValueIn,
            final Object targetValueIn,
            final String language) throws NwException {

        // A null source yields null rather than an error, and an empty string does the same at the
        // check below, so both mean no text.
        if (sourceValueIn == null) {
            return null;
        }
        // Only a String is accepted; any other type, such as a Document, fails here and is not
        // converted with toString.
        if (!(sourceValueIn instanceof String)) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_PARAMETER_TYPE);
        }
        final String sourceValue = sourceValueIn.toString();
        if (StringUtils.isEmpty(sourceValue)) {
            return null;
        }
        String language1 = language;
        if (StringUtils.isEmpty(language1)) {
            // Without a language, the default language of the context's tenant is used, whereas
            // translateFromTranslatableText takes its default from the context's tenant data.
            language1 = CloudTenants.createTenants(nwCtx.getTenant()).getDefaultLanguageTag();
        }
        String translationId = null;
        if (targetValueIn != null) {
            // targetValue must be a Document carrying the translation ID
            final Document targetValue;
            if (!(targetValueIn instanceof Document)) {
                throw new NwSysBusinessDataGlobalizationException(
                        NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_PARAMETER_TYPE);
            } else {
                targetValue = (Document) targetValueIn;
            }
            // An empty or absent id becomes null, so a target of {TranslationId: ""} and no target
            // at all both give a null id.
            translationId = StringUtils.isEmpty(targetValue.getString("TranslationId")) ? null :
                    targetValue.getString("TranslationId");
        }

        // For source "Hello", language "fr-FR" and target {TranslationId: "T1"}, the result is
        // {TranslationValue: "Hello", TranslationId: "T1", TranslationLanguage: "fr-FR", Changed:
        // true, Assigned: false}.
        final Document translation = new Document("TranslationValue", sourceValue);
        translation.put("TranslationId", translationId);
        translation.put("TranslationLanguage", language1);
        translation.put("Changed", true);
        translation.put("Assigned", false);
        return translation;
    }

    public static String translateFromTranslatableText(
            final NwContext nwCtx,
            final Object sourceValueIn,
            final String language) throws NwException {

        if (sourceValueIn == null) {
            return null;
        }
        final Document sourceValue;
        if (!(sourceValueIn instanceof Document)) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_PARAMETER_TYPE);
        } else {
            sourceValue = (Document) sourceValueIn;
        }

        // A null input returns null, but a document whose TranslationValue is missing or empty is
        // an error.
        if (StringUtils.isEmpty(sourceValue.getString("TranslationValue"))) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_VALUE_NULL);
        }
        String language1 = language;
        if (StringUtils.isEmpty(language1)) {
            language1 = nwCtx.getTenantData().getDefaultLanguageTag();
        }

        // Languages are compared ignoring case. A stored "en-US" with a requested "EN-us" returns
        // the stored value, while a requested "de-DE" looks up the stored TranslationId instead. A
        // document with no TranslationLanguage compares as "", so any non-empty request goes to
        // the lookup.
        if (!StringUtils.equalsIgnoreCase(language1, sourceValue.getString("TranslationLanguage", ""))) {
            return findTranslation(nwCtx, sourceValue.getString("TranslationId"), language1);
        }
        return sourceValue.getString("TranslationValue");
    }

    public static Document translateBothTranslatableText(
            final Object sourceValueIn,
            final Object targetValueIn) throws NwException {

        // Both source and target values must be Documents
        if (sourceValueIn == null) {
            return null;
        }
        final Document sourceValue;
        if (!(sourceValueIn instanceof Document)) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_PARAMETER_TYPE);
        } else {
            sourceValue = (Document) sourceValueIn;
        }

        if (StringUtils.isEmpty(sourceValue.getString("TranslationValue"))) {
            throw new NwSysBusinessDataGlobalizationException(
                    NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_VALUE_NULL);
        }

        String translationId = null;
        String version = null;
        if (targetValueIn != null) {
            final Document targetValue;
            if (!(targetValueIn instanceof Document)) {
                throw new NwSysBusinessDataGlobalizationException(
                        NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_PARAMETER_TYPE);
            } else {
                targetValue = (Document) targetValueIn;
            }
            // The id and version come from the target, not the source, and empty strings become
            // null; with no target both stay null.
            translationId = StringUtils.isEmpty(targetValue.getString("TranslationId")) ? null :
                    targetValue.getString("TranslationId");
            version = StringUtils.isEmpty(targetValue.getString("version")) ? null :
                    targetValue.getString("version");
        }

        // The value and language come from the source, and the source's own id is kept under
        // TranslationSourceTranslationId. The flags are the reverse of
        // translateIntoTranslatableText: Changed is false and Assigned is true.
        final Document translation = new Document("TranslationValue", sourceValue.getString("TranslationValue"));
        translation.put("TranslationId", translationId);
        translation.put("TranslationLanguage", sourceValue.getString("TranslationLanguage"));
        translation.put("Changed", false);
        translation.put("version", version);
        translation.put("Assigned", true);
        translation.put("TranslationSourceTranslationId", sourceValue.getString("TranslationId"));
        return translation;
    }

    /**
     * Queries the requested language, then the context's language tag, then "en-US", and returns
     * dataItemValue from the TranslationValueCham sub-document of the first hit; if none is found
     * it throws with the id and the requested language in the message.
     */
    private static String findTranslation(
            final NwContext nwCtx,
            final String translationId,
            final String language) throws NwException {

        Document translationDoc = GlobalizationUtils.queryForTranslation(
                nwCtx, translationId, language);
        if (translationDoc != null) {
            return translationDoc.getDocument("TranslationValueCham").getString("dataItemValue");
        }
        translationDoc = GlobalizationUtils.queryForTranslation(
                nwCtx, translationId, nwCtx.getLanguageTag());
        if (translationDoc != null) {
            return translationDoc.getDocument("TranslationValueCham").getString("dataItemValue");
        }
        translationDoc = GlobalizationUtils.queryForTranslation(
                nwCtx, translationId, "en-US");
        if (translationDoc != null) {
            return translationDoc.getDocument("TranslationValueCham").getString("dataItemValue");
        }
        throw new NwSysBusinessDataGlobalizationException(
                NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_RECORD_DOES_NOT_EXIST,
                translationId + " " + language
        );
    }
}
