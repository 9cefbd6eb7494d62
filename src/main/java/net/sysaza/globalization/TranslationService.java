package net.sysaza.globalization;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Translation entry points backed by the AWS translation engine.
 */
public interface TranslationService {

    /**
     * Builds a service from AWS language codes used as given. Throws when either code is null or
     * empty, before any client is created.
     */
    public static TranslationService getInstance(String awsSourceLanguage, String awsTargetLanguage) throws NwException {
        return TranslationServiceImpl.getInstance(awsSourceLanguage, awsTargetLanguage);
    }

    /**
     * Builds a service from a Nextworld language tag, mapped to AWS codes through the cross
     * reference. Throws when the tenant may not auto translate into that language.
     */
    public static TranslationService getInstance(@NonNull NwContext nwCtx, @NonNull String nextworldTargetLanguage) throws NwException {
        return TranslationServiceImpl.getInstance(nwCtx, nextworldTargetLanguage);
    }

    /**
     * Iterate through the translations collection and auto translate all records that are dirty and not exported,
     * or not imported if exclude imported has been set to true.
     *
     * @param excludeImported whether to exclude records marked as imported
     * @param family the system group to run auto translate
     * @throws NwException if unexpected error occurs
     */
    public @NonNull List<TranslationDefinition> autoTranslate(@NonNull NwContext nwCtx, boolean excludeImported, @NonNull String family) throws NwException;

    /**
     * For passed in text in the source language, get the translation to the target language set when the service
     * was instantiated.
     *
     * @param sourceValue value to translate
     * @return translation of text to the target language
     */
    public String getTranslation(String sourceValue);

    /**
     * AWS language code used as the source of a request; autoTranslate sends each row in its own
     * source language.
     */
    public String getSourceLanguage();

    public String getTargetLanguage();
}
