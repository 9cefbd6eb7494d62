package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TranslationSystemCall implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);

        result.add(MethodType.TRANSLATE);

        return result;
    }

    /**
     * This translation service will perform translation to the specified language from the source language
     * using the Amazon (AWS) translation engine. This function expects two values for both the source and
     * the target language, the AWSSourceLanguage and the AWSTargetLanguage. This is different from other services
     * in NextWorld because the languages needs to be provided rather than the locale you are converting to.
     *
     * @param nwCtx        unused for this function. The execute function requires this to be passed in.
     * @param inDoc        containing the following information:
     *                     AWSSourceLanguage: language to be used as access to the translation service
     *                     AWSTargetLanguage: language to be used as access to the translation service
     *                     SourceValue: value which will be translated using the translation service.
     *                     SourceList (list): entries with a SourceValue each, translated one by one.
     * @return             document with the following information:
     *                     - TargetValue: translated SourceValue for a single translation.
     *                     - TargetList (list): translated entries when a SourceList is passed in.
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // Codes are used as AWS codes with no cross reference lookup, and construction throws if
        // either is missing.
        TranslationService service = TranslationService.getInstance(inDoc.getString("AWSSourceLanguage"),
                inDoc.getString("AWSTargetLanguage"));

        if (!StringUtils.isEmpty(inDoc.getString("SourceValue"))) {
            String text = service.getTranslation(inDoc.getString("SourceValue"));
            // If translation fails or returns empty text, TargetValue falls back to the original
            // SourceValue.
            text = StringUtils.isNoneEmpty(text) ? text : inDoc.getString("SourceValue");
            inDoc.put("TargetValue", text);
        }

        // Each SourceList entry maps to the TargetList entry at the same index.
        List<Document> sourceList = inDoc.getDocumentList("SourceList");
        List<Document> targetList = new ArrayList<>();

        if (sourceList != null) {
            for (Document entry : sourceList) {
                if (!StringUtils.isEmpty(entry.getString("SourceValue"))) {
                    String text = service.getTranslation((entry.getString("SourceValue")));
                    // Unlike the single value, a failed list translation stores null rather than
                    // the source text.
                    targetList.add(new Document("TargetValue", text));
                } else {
                    // Empty inputs add an empty string so that indexes stay aligned.
                    targetList.add(new Document("TargetValue", ""));
                }
            }
            inDoc.put("TargetList", targetList);
        }
        // The input document is returned with results added, not a new document.
        return inDoc;
    }
}
